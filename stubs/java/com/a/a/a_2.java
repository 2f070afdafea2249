// Stand-in for the crash reporting library's crash kit: passed to a.a.a.a.c.a, holds nothing.
package com.a.a;

public class a_2 {
}

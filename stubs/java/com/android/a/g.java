// Stand-in for the in-app billing helper's purchase: its state (0 = purchased).
package com.android.a;

public class g {
    private final int state;

    public g(int state) {
        this.state = state;
    }

    public int c() {
        return state;
    }
}

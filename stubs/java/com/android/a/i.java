// Stand-in for the in-app billing helper's sku details: its price.
package com.android.a;

public class i {
    private final String price;

    public i(String price) {
        this.price = price;
    }

    public String b() {
        return price;
    }
}

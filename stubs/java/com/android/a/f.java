// Stand-in for the in-app billing helper's inventory: sku details and purchases by sku.
package com.android.a;

import java.util.HashMap;
import java.util.Map;

public class f {
    final Map<String, i> details = new HashMap<String, i>();
    final Map<String, g> purchases = new HashMap<String, g>();

    /** The purchase of the sku, or null if it is not owned. */
    public g b(String sku) {
        return purchases.get(sku);
    }

    /** The details (price) of the sku, or null. */
    public i a(String sku) {
        return details.get(sku);
    }
}

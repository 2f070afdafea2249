// Stand-in for the in-app billing helper: setup succeeds, the inventory holds a price and no
// purchase, and a purchase flow fails. Only a test's call to setOwnedForTest makes it report one.
package com.android.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class d {
    private static final String PRICE = "$2.99";

    private static volatile boolean ownedForTest;
    private static volatile boolean setupFailsForTest;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean setupDone;

    public interface b {
        void a(e result);
    }

    public interface c {
        void a(e result, f inventory);
    }

    public interface a_2 {
        void a(e result, g purchase);
    }

    public d(Context context, String key) {
    }

    /** For tests only: makes the next inventory hold the purchase and a purchase flow succeed. */
    public static void setOwnedForTest(boolean owned) {
        ownedForTest = owned;
    }

    /** For tests only: makes setup fail, as on a device without the billing service. */
    public static void setSetupFailsForTest(boolean fails) {
        setupFailsForTest = fails;
    }

    public void a(boolean debugLogging) {
        debug = debugLogging;
    }

    public void a() {
        log("Disposing.");
        setupDone = false;
    }

    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void a(final b listener) {
        setupDone = !setupFailsForTest;
        final e result = setupDone ? new e(0, "Setup successful.") : new e(3, "Billing service unavailable on device.");
        log(result.b());
        handler.post(new Runnable() {
            public void run() {
                listener.a(result);
            }
        });
    }

    public boolean c() {
        return setupDone;
    }

    public void a(boolean querySkuDetails, List<String> moreSkus, final c listener) {
        final f inventory = new f();
        for (String sku : moreSkus) {
            if (querySkuDetails) {
                inventory.details.put(sku, new i(PRICE));
            }
            if (ownedForTest) {
                inventory.purchases.put(sku, new g(0));
            }
        }
        log("Inventory refreshed: " + moreSkus);
        handler.post(new Runnable() {
            public void run() {
                listener.a(new e(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void a(Activity activity, String sku, int requestCode, final a_2 listener, String payload) {
        final boolean owned = ownedForTest;
        log("Purchase flow for " + sku + (owned ? " succeeds." : " fails."));
        handler.post(new Runnable() {
            public void run() {
                if (owned) {
                    listener.a(new e(0, "Success"), new g(0));
                } else {
                    listener.a(new e(6, "Purchase failed"), null);
                }
            }
        });
    }

    private void log(String message) {
        if (debug) {
            Log.d("IabHelper", message);
        }
    }
}

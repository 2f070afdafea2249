/*
 * Keeps one shared billing helper for the single pro item and reconciles the stored premium state
 * with the inventory the helper reports. initHelper creates the helper and starts setup, whose
 * callback queries the inventory; inventoryListener then updates PremiumStatus, the price and any
 * waiting observers. purchase works only after an inventory has loaded, and its result reaches
 * purchaseListener through onActivityResult. setUpFor and releaseForOffer let a screen other than
 * the main one set billing up for an offer and later undo that. Setup, observer, inventory,
 * purchase and offer code all lock on the same interned "Iab" literal, while the price uses the
 * instance's own monitor.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.a.d;
import com.android.a.e;
import com.android.a.f;
import com.android.a.g;
import com.android.a.i;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.preference.PremiumStatus;
import com.mibetia.dict.util.FullVersionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class InAppBilling {

    /**
     * Stays "..." until an inventory lists the pro item and setPrice replaces it.
     */
    private String price = "...";

    private static final String SKU_PRO = "com.mibetia.dict.pro";

    private static InAppBilling instance;

    private final PurchaseNotifier notifier = new PurchaseNotifier();

    /**
     * Becomes true once an inventory query succeeds and gates both purchase and addObserver;
     * destroyHelper leaves it as it is, and releaseForOffer may restore an earlier value.
     */
    private boolean inventoryLoaded;

    private d helper;

    /** Whether the helper was set up by an offer rather than by the main screen. */
    private boolean setUpByOffer;

    /** Whether an inventory had loaded before the offer set the helper up. */
    private boolean loadedBeforeOffer;

    public static InAppBilling getInstance() {
        synchronized ("Iab") {
            if (instance == null) {
                instance = new InAppBilling();
            }
            return instance;
        }
    }

    /**
     * This replaces any existing helper and resets setUpByOffer, so setUpFor has to set that flag
     * after calling this method.
     */
    public void initHelper() {
        String key = StaticContextApplication.getActivityContext().getString(com.mibetia.dict.engrus.free.R.string.xxx1);
        helper = new d(StaticContextApplication.getActivityContext(), key);
        helper.a(true);
        setUpByOffer = false;
        startSetup();
    }

    public void destroyHelper() {
        Log.d("Iab", "Destroying helper.");
        if (helper != null) {
            helper.a();
        }
        // With the field cleared, later setup and purchase callbacks that check it stop early.
        helper = null;
    }

    /**
     * Forwards only request code 100011, the code purchase starts its flow with, and drops the
     * result once the helper has been destroyed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (requestCode == 100011 && helper != null) {
            helper.a(requestCode, resultCode, data);
        }
    }

    /**
     * The setup callback goes on only when result.c() is true and the helper is still present with
     * helper.c() true; it then queries an inventory that includes the pro SKU and hands the answer
     * to inventoryListener. An IllegalStateException thrown here is logged, and nothing else is
     * done.
     */
    private void startSetup() {
        synchronized ("Iab") {
            if(helper != null) {
                try {
                    helper.a(new d.b() {
                        public void a(e result) {
                            if (!result.c()) {
                                // Oh no, there was a problem.
                                Log.e("Iab", "Problem setting up in-app billing: " + result);
                                return;
                            }

                            // Have we been disposed of in the meantime? If so, quit.
                            if (helper == null || !helper.c()) {
                                return;
                            }

                            // IAB is fully set up. Now, let's get an inventory of stuff we own.
                            List<String> additionalSkuList = new ArrayList<String>();
                            additionalSkuList.add(SKU_PRO);
                            helper.a(true, additionalSkuList, inventoryListener);
                        }
                    });
                } catch (IllegalStateException ise) {
                    Log.e("Iab", "startIabSetup", ise);
                }
            }
        }
    }

    /**
     * Observers are kept only while no inventory has loaded; after that, the observer is dropped
     * without being called, which is why setUpFor checks inventoryLoaded before it adds one.
     */
    public void addObserver(Observer observer) {
        synchronized ("Iab") {
            if (!inventoryLoaded) {
                notifier.addObserver(observer);
            }
        }
    }

    public void removeObserver(Observer observer) {
        synchronized ("Iab") {
            notifier.deleteObserver(observer);
        }
    }

    /**
     * On a failed query, observers are notified with null and inventoryLoaded stays false.
     * Otherwise the price is stored, the inventory is marked loaded, and the pro record is
     * compared with the stored premium flags.
     */
    private final d.c inventoryListener
            = new d.c() {
        public void a(e result, f inventory) {
            synchronized ("Iab") {
                if (result.d()) {
                    Log.e("Iab", "Failed to query inventory: " + result);
                    notifier.publish(null);
                    return;
                }

                g proterm = inventory.b(SKU_PRO);
                i item = inventory.a(SKU_PRO);

                PremiumStatus.getInstance().reload();

                if (item != null) {
                    setPrice(item.b());
                }

                // This is set before the branches below, so an observer notified there, such as an
                // offer that calls purchase, already sees the inventory as loaded.
                inventoryLoaded = true;

                // There are four outcomes. A record with c() equal to 0 while already premium
                // marks it verified if needed and notifies observers. That record while not
                // premium sets both flags and calls onPremiumPurchased. No such record while
                // premium clears both flags and calls onPremiumRevoked. No record and not premium
                // only notifies. In the two changing cases, observers are removed without being
                // notified, so an offer waiting in setUpFor does not run.
                if (proterm != null && proterm.c() == 0) {
                    if (PremiumStatus.getInstance().isPremium()) {
                        // user already had the premium purchase
                        if (!PremiumStatus.getInstance().isPremiumVerified()) {
                            PremiumStatus.getInstance().setPremiumVerified(true);
                            FullVersionChecker.onPremiumVerified();
                        }
                        notifier.publish(null);
                    } else {
                        // premium purchase was newly detected
                        PremiumStatus.getInstance().setPremium(true);
                        PremiumStatus.getInstance().setPremiumVerified(true);
                        notifier.deleteObservers();
                        FullVersionChecker.onPremiumPurchased();
                    }
                } else {
                    if (PremiumStatus.getInstance().isPremium()) {
                        // premium was stored locally but the purchase is no longer found
                        PremiumStatus.getInstance().setPremium(false);
                        PremiumStatus.getInstance().setPremiumVerified(false);
                        notifier.deleteObservers();
                        FullVersionChecker.onPremiumRevoked();
                    } else {
                        notifier.publish(null);
                    }
                }

            }
        }
    };

    // Callback for when a purchase is finished
    private final d.a_2 purchaseListener = new d.a_2() {
        // On an error, the result is logged, and a dialog showing result.b() appears only when
        // result.a() is above 1; for example, 1 only logs, while 2 also shows the dialog.
        public void a(e result, g purchase) {
            // if we were disposed of in the meantime, quit.
            if (helper == null) {
                return;
            }

            if (result.d()) {
                Log.e("Iab", "Error purchasing: " + result);
                if (result.a() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StaticContextApplication.getActivityContext());
                    builder.setTitle("Info");
                    builder.setCancelable(false);
                    builder.setMessage(String.format(StaticContextApplication.getActivityContext().getString(R.string.purchase_failed), result.b()));

                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                return;
            }

            // This is the same acceptance test the inventory listener uses: a record whose c()
            // returns 0.
            if (purchase != null && purchase.c() == 0) {

                PremiumStatus.getInstance().reload();
                if (!PremiumStatus.getInstance().isPremium()) {
                    PremiumStatus.getInstance().setPremium(true);
                    FullVersionChecker.onPremiumPurchased();
                }
            }
        }
    };

    /**
     * Does nothing without a helper; before an inventory has loaded it shows the in-progress toast
     * instead of starting the flow. The request code 100011 matches the one onActivityResult
     * forwards.
     */
    public void purchase(Activity activity) {
        synchronized ("Iab") {
            if (helper != null) {
                if (inventoryLoaded) {
                    try {
                        helper.a(activity, SKU_PRO, 100011, purchaseListener, "");
                    } catch (IllegalStateException ise) {
                        Toast.makeText(StaticContextApplication.getAppContext(), "Please restart the app and try again!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(StaticContextApplication.getAppContext(), R.string.inventory_in_progress, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs the offer at once where billing is set up. Only the main screen sets it up, so an offer
     * made elsewhere sets it up here and runs once the inventory has given the price.
     */
    public void setUpFor(final Runnable offer) {
        synchronized ("Iab") {
            if (helper == null) {
                // Java monitors are reentrant, so initHelper and addObserver can take the "Iab"
                // lock again while this method holds it.
                initHelper();
                setUpByOffer = true;
                // Records the loaded state at this moment so that releaseForOffer can put it back.
                loadedBeforeOffer = inventoryLoaded;
                if (!inventoryLoaded) {
                    // The observer runs the offer on the next notification, including the null one
                    // from a failed query, and then removes itself; Observable works from a copy
                    // of its observer list, so removing an observer during the callback is
                    // allowed.
                    addObserver(new Observer() {
                        public void update(Observable observable, Object o) {
                            removeObserver(this);
                            offer.run();
                        }
                    });
                    return;
                }
            }
            offer.run();
        }
    }

    /**
     * Drops billing that an offer set up, when the screen that made the offer goes, so that the
     * main screen's own setup prompts as it would have.
     */
    public void releaseForOffer() {
        synchronized ("Iab") {
            if (setUpByOffer) {
                destroyHelper();
                // Restoring the recorded flag means an inventory that loaded only for the offer no
                // longer counts as loaded.
                inventoryLoaded = loadedBeforeOffer;
                setUpByOffer = false;
            }
        }
    }

    private void setPrice(String price) {
        synchronized (this) {
            this.price = price;
        }
    }

    public String getPrice() {
        synchronized (this) {
            return this.price;
        }
    }

    /**
     * Observable delivers nothing unless setChanged was called, so publish sets it before every
     * notification.
     */
    private class PurchaseNotifier extends Observable {

        public void publish(Object object) {
            setChanged();
            notifyObservers(object);
        }
    }

}

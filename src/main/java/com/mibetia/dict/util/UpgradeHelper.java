/*
 * Shows the purchase offers of the free build and manages one ongoing notification. Each offer
 * waits for InAppBilling to be set up, so the price it shows is known, and then shows a dialog
 * whose buy button starts the purchase. showNotification and hideNotification share one
 * notification id, so the second removes exactly what the first posted. Both volume key hooks
 * report nothing handled.
 */
package com.mibetia.dict.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.mibetia.dict.InAppBilling;
import com.mibetia.dict.ShareTranslateActivity;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;

/**
 * The free build's prompts, each offering the purchase, and the translate-clipboard notification.
 */
public class UpgradeHelper {
    /**
     * Shared by showNotification and hideNotification; posting again with it replaces the earlier
     * notification.
     */
    private static final int CLIPBOARD_NOTIFICATION_ID = 1;
    /**
     * Channel id used on Android O and later.
     */
    private static final String CHANNEL_ID = "clipboard";

    public static void showBuyDialog(Context context) {
        // With a null callback, the other button only closes the dialog.
        showOffer(context, "Do you want to buy the full version for %s?", null);
    }

    public static void showBuyDialogWithCallback(Activity activity, DialogInterface.OnClickListener callback) {
        showOffer(activity, "Do you want to buy the full version for %s?", callback);
    }

    public static void showFavoritesLimit(Activity activity) {
        // This question has no %s. String.format ignores the extra price argument, so the text is
        // shown as it is.
        showOffer(activity, "The free version keeps at most 20 favorites. Buy the full version to keep more!", null);
    }

    public static void showWordTapUpgrade(Activity activity) {
        showOffer(activity, "Looking up a tapped word is part of the full version. Buy it now?", null);
    }

    /**
     * The buy button starts the purchase; the other button closes the dialog and runs the callback.
     * A %s in the question stands for the price, which is known once billing is set up.
     */
    private static void showOffer(final Context context, final String question, final DialogInterface.OnClickListener callback) {
        // The dialog is built inside this Runnable, so getPrice is read only after billing is set
        // up.
        InAppBilling.getInstance().setUpFor(new Runnable() {
            public void run() {
                // The activity may have started finishing while billing was being set up. Showing
                // a dialog on it then would fail, so the offer is dropped.
                if (((Activity) context).isFinishing()) {
                    return;
                }
                // The price fills %s and the full-version features are appended. The dialog cannot
                // be cancelled, so only its two buttons close it.
                new AlertDialog.Builder(context)
                        .setMessage(String.format(question, InAppBilling.getInstance().getPrice())
                                + "\n\nFull version extensions:\n" + context.getString(R.string.full_version_functions))
                        .setCancelable(false)
                        .setPositiveButton(R.string.buy_take_me_there, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                InAppBilling.getInstance().purchase((Activity) context);
                            }
                        })
                        .setNegativeButton(R.string.buy_not_this_time, callback)
                        .show();
            }
        });
    }

    /**
     * Posts the notification that translates the clipboard's text in ShareTranslateActivity.
     */
    public static void showNotification() {
        Context context = StaticContextApplication.getAppContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with an existing id does not change its importance, so calling
            // this on every post is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Clipboard", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        Intent intent = new Intent(context, ShareTranslateActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Ongoing means the user cannot swipe the notification away; hideNotification removes it.
        builder.setSmallIcon(R.drawable.icon_free)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Tap to translate the clipboard")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Posting again with the same id updates the notification in place instead of adding a
        // second one.
        manager.notify(CLIPBOARD_NOTIFICATION_ID, builder.build());
    }

    /** Removes the translate-clipboard notification, when the setting is turned off. */
    public static void hideNotification() {
        // Cancelling an id that is not showing does nothing.
        Context context = StaticContextApplication.getAppContext();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CLIPBOARD_NOTIFICATION_ID);
    }

    /**
     * The volume keys keep their usual meaning: nothing is handled here.
     */
    public static boolean volumeUp(Activity activity) {
        // Always returns false: the key is not handled.
        return false;
    }

    public static boolean volumeDown(Activity activity) {
        // Like volumeUp, always returns false.
        return false;
    }
}

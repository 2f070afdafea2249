/*
 * Drives the free build through Robolectric to check its paid-upgrade paths: the start-up buy
 * prompt and its counter, the offer to remove the free app when the full package is installed,
 * purchase and its verification, the banners, rate button and interstitial counter, and the
 * share-translate window. Each test rebuilds the app data with TestData. start() repeats a full
 * launch and answers the voice-data check so that billing starts. dialog(), message() and press()
 * read and click the newest showing dialog, and the two flags the tests set on d are put back to
 * false after each test.
 */
package com.mibetia.dict;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.android.a.d;
import com.google.analytics.tracking.android.EasyTracker;
import com.mibetia.dict.detail.DetailActivity;
import com.mibetia.dict.engrus.free.R;
import com.mibetia.dict.preference.PremiumStatus;
import com.mibetia.dict.util.UpgradeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The free build's upgrade prompts, purchase, ads and banners, rating and feedback. */
@RunWith(RobolectricTestRunner.class)
public class FreeBuildTest {

    @Before
    public void setUp() throws Exception {
        // The reset comes before the install, so each test begins from the same stored dictionary
        // and settings.
        TestData.reset();
        TestData.installDictionary();
    }

    @After
    public void tearDown() {
        // Some tests set these flags to true; restoring both to false keeps one test's setting
        // from carrying into the next.
        d.setOwnedForTest(false);
        d.setSetupFailsForTest(false);
    }

    /** A fresh start: the main screen, then the voice-data check's result (63535) that starts billing. */
    private ReferenceActivity start() throws Exception {
        // Settings written before a call, such as the popup counter, are still seen by this
        // launch, and the tests that set the counter first rely on that.
        TestData.reset();
        ReferenceActivity activity = Robolectric.buildActivity(ReferenceActivity.class).setup().get();
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(63535, check.requestCode);
        // Drops the one plain activity start queued by the launch, so later getNextStartedActivity
        // calls see only what the test itself triggers.
        shadowOf(activity).getNextStartedActivity();
        // Hands back result code 0 with no data for the check's own intent.
        shadowOf(activity).receiveResult(check.intent, 0, null);
        // Runs the work posted by that result, such as the prompt dialog, before the caller
        // inspects the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever created and when the latest one was dismissed,
        // so assertNull(dialog()) means nothing is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String message() {
        // String.valueOf turns a null message into the text "null" rather than throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idles the looper so the click's handlers, and any dialog or toast they post, are in
        // place before the next check.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buyDialogOnFirstOfSixStartsAndPurchaseFails() throws Exception {
        start();
        assertTrue(message().contains("buy the full version for $2.99?"));
        // Starting from 0, the launch that shows the prompt leaves the counter at 1.
        assertEquals(1, AppSettings.getInstance().getFreePopupCounter());
        press(AlertDialog.BUTTON_POSITIVE);
        // With d left at its defaults, pressing buy ends in the failure dialog with exactly this
        // text.
        assertEquals("The purchase failed: Purchase failed", message());
        press(AlertDialog.BUTTON_POSITIVE);

        // Traced: a counter of 5 before launch shows no prompt and wraps to 0, while 0 showed the
        // prompt and became 1, so the prompt comes once in six launches.
        AppSettings.getInstance().setFreePopupCounter(5);
        start();
        assertNull(dialog());
        assertEquals(0, AppSettings.getInstance().getFreePopupCounter());
    }

    @Test
    public void installedFullVersionIsOffered() throws Exception {
        PackageInfo full = new PackageInfo();
        full.packageName = "com.mibetia.dict.engrus";
        // Registering a package under the full version's name makes the app treat the full version
        // as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(full);
        ReferenceActivity activity = start();
        assertTrue(message().startsWith("You have the FULL version"));
        // Here the negative button asks to remove the free app, so the next start is ACTION_DELETE
        // on the free package's URI.
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.mibetia.dict.engrus.free", uninstall.getDataString());
        // Unlike the buy prompt, which left the counter at 1, this path leaves it at 0.
        assertEquals(0, AppSettings.getInstance().getFreePopupCounter());
    }

    @Test
    public void buyBeforeInventoryOrAfterFailedSetupShowsInProgress() throws Exception {
        // With setup failing, no prompt appears at start and the price stays "...", so a buy
        // dialog opened by hand only gets the in-progress toast.
        d.setSetupFailsForTest(true);
        ReferenceActivity activity = start();
        assertNull(dialog());
        UpgradeHelper.showBuyDialog(activity);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.inventory_in_progress), ShadowToast.getTextOfLatestToast());
        assertEquals("...", InAppBilling.getInstance().getPrice());

        d.setSetupFailsForTest(false);
        InAppBilling.getInstance().initHelper();
        ShadowToast.reset();
        // Setup now succeeds, but the looper has not yet delivered the inventory, so buying still
        // toasts in-progress; idling then brings the price.
        InAppBilling.getInstance().purchase(activity);
        assertEquals(activity.getString(R.string.inventory_in_progress), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertEquals("$2.99", InAppBilling.getInstance().getPrice());
    }

    @Test
    public void purchaseMakesPremiumAndVanishedPurchaseRevokes() throws Exception {
        start();
        d.setOwnedForTest(true);
        // Buying with the owned flag set makes premium true at once but not yet verified;
        // verification only follows initHelper and an idle.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PremiumStatus.getInstance().isPremium());
        assertFalse(PremiumStatus.getInstance().isPremiumVerified());
        InAppBilling.getInstance().initHelper();
        ShadowLooper.idleMainLooper();
        assertTrue(PremiumStatus.getInstance().isPremiumVerified());

        // A counter of 0 showed the prompt on the first test's launch; as premium, this launch
        // shows no dialog and hides the ad container.
        AppSettings.getInstance().setFreePopupCounter(0);
        ReferenceActivity activity = start();
        assertNull(dialog());
        assertEquals(View.GONE, activity.findViewById(R.id.adContainer).getVisibility());

        // initHelper with the flag false clears both premium states, toasts the not-found message
        // and turns ads back on; with the flag true again both come back with the thank-you toast.
        d.setOwnedForTest(false);
        InAppBilling.getInstance().initHelper();
        ShadowLooper.idleMainLooper();
        assertFalse(PremiumStatus.getInstance().isPremium() || PremiumStatus.getInstance().isPremiumVerified());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The purchase was not found"));
        assertTrue(AppSettings.getInstance().isAdsEnabled());

        d.setOwnedForTest(true);
        InAppBilling.getInstance().initHelper();
        ShadowLooper.idleMainLooper();
        assertTrue(PremiumStatus.getInstance().isPremium() && PremiumStatus.getInstance().isPremiumVerified());
        assertEquals("Thank you! The full version is unlocked.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannersInterstitialRateAndFeedback() throws Exception {
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new android.content.pm.ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Store";
        // A store activity that resolves the free app's market link is registered before launch;
        // the launch then logs exactly one FeedbackPrompt entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mibetia.dict.engrus.free")), market);
        AppSettings.getInstance().setFreePopupCounter(1);
        ReferenceActivity activity = start();
        assertEquals(1, ShadowLog.getLogsForTag("FeedbackPrompt").size());

        int[] banners = { R.id.mibetia_banner_layout, R.id.mnemo_banner_image, R.id.translator_banner_image };
        String[] stores = { "com.mibetia.dict.engrus", "com.mibetia.mnemolingo", "com.mibetia.translator" };
        // banners[i] is paired with stores[i]: each banner click opens the store page of the
        // package at the same index.
        for (int i = 0; i < banners.length; i++) {
            activity.findViewById(banners[i]).performClick();
            assertEquals("market://details?id=" + stores[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        activity.findViewById(R.tabFooter.rateButton).performClick();
        assertEquals("market://details?id=com.mibetia.dict.engrus.free", shadowOf(activity).getNextStartedActivity().getDataString());

        ListView list = (ListView) activity.findViewById(R.main.referenceList);
        // Counter after each row tap, traced: 1, 2, 3, then 0 on the fourth tap and 1 on the
        // fifth. The interstitial display event is in the tracker log from the fourth tap on, and
        // every tap still opens DetailActivity.
        int[] counters = { 1, 2, 3, 0, 1 };
        for (int i = 0; i < counters.length; i++) {
            list.performItemClick(null, i, i);
            assertEquals(counters[i], AppSettings.getInstance().getInterstitialCounter());
            assertEquals(DetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertEquals(i >= 3, EasyTracker.sent().toString().contains("category=interstitial, action=display"));
        }
    }

    @Test
    public void shareTranslateCoversResultAndDeclineCloses() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "house");
        ShareTranslateActivity translate = Robolectric.buildActivity(ShareTranslateActivity.class, share).setup().get();
        // The free build covers the share window's result with an overlay and asks to buy;
        // declining finishes the activity.
        assertEquals(View.VISIBLE, translate.findViewById(R.share_translate.freeOverlay).getVisibility());
        assertTrue(message().contains("buy the full version"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(translate.isFinishing());
    }

    @Test
    public void shareBuyInAFreshProcessSetsBillingUpAndAnswersOnTheShareWindow() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "house");
        ShareTranslateActivity translate = Robolectric.buildActivity(ShareTranslateActivity.class, share).setup().get();
        // Idling lets the billing setup started by this window finish, so the prompt already shows
        // the price.
        ShadowLooper.idleMainLooper();
        assertTrue(message().contains("buy the full version for $2.99?"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("The purchase failed: Purchase failed", message());
        // The failure dialog's context unwraps to the share activity, so the answer appears over
        // the share window.
        assertEquals(translate, ((ContextWrapper) dialog().getContext()).getBaseContext());
    }
}

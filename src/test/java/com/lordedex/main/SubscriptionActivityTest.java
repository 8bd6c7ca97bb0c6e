/*
 * Exercises SubscriptionActivity under Robolectric through its promotion stages, Play billing
 * requests, the coupon dialog and the skip paths. open() applies remote-config defaults between
 * create() and start(), then idles the main looper. purchaseStarted() reads back the intent sent
 * to Play's purchase screen as "sku type payload", and grant() answers it through
 * onActivityResult. enterCoupon() fills and confirms the coupon dialog, then idles so asynchronous
 * checks settle. The tests then check PremiumCheck's static purchase state, list rows, the
 * clipboard, Firestore and the "settings" preferences.
 */
package com.lordedex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordedex.camarada.R;
import com.lordedex.premium.PremiumCheck;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    /** Opens the screen at a stage; -1 keeps the stage of the shipped defaults. */
    private static SubscriptionActivity open(int stage) {
        ActivityController<SubscriptionActivity> controller =
                Robolectric.buildActivity(SubscriptionActivity.class).create();
        // With -1, setDefaults is not called, so the shipped defaults decide the stage and
        // campaign URL.
        if (stage >= 0) {
            Map<String, Object> config = new HashMap<>();
            config.put("promotion_stage", stage);
            config.put("campaign_url", "https://localhost/campaign");
            FirebaseRemoteConfig.getInstance().setDefaults(config);
        }
        controller.start().resume().visible();
        // Idling runs the work the activity posted to the main thread while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.premiumlist);
        // Passing a null convertView builds a fresh row, so each call reflects the current
        // purchase state.
        return list.getAdapter().getView(position, null, list);
    }

    /** What Play's purchase screen was asked to sell, or null if nothing was started. */
    private static String purchaseStarted(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null) {
            return null;
        }
        // Robolectric's fake IntentSender wraps a PendingIntent; its saved intent carries the sku,
        // type and developerPayload extras.
        Intent purchase = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // A missing extra would print "null", so "subs_camarada_1 subs " with its trailing space
        // means an empty payload.
        return purchase.getStringExtra("sku") + " " + purchase.getStringExtra("type") + " "
                + purchase.getStringExtra("developerPayload");
    }

    /** The test's own call: Play's purchase screen answers with a completed purchase. */
    private static void grant(Activity activity, String payload) {
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"purchaseState\":0,\"developerPayload\":\"" + payload + "\"}");
        // 1001 is the request code the activity is expected to use for the purchase flow.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, data);
    }

    private static void enterCoupon(Activity activity, String code, String email) {
        ((TextView) activity.findViewById(R.id.delay)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.couponcode)).setText(code);
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the coupon lookup and any purchase it starts finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachStageOpensItsLayoutWithTheOfferAsHtmlAndStageThreeListsTheFeatures() {
        // Stages 0 and 1 share offer text 1, and stage 2 shows text 2.
        int[] offers = {R.string.upgrade_offer_text_1, R.string.upgrade_offer_text_1,
                R.string.upgrade_offer_text_2};
        for (int stage = 0; stage < 3; stage++) {
            SubscriptionActivity activity = open(stage);
            String shown = shadowOf((WebView) activity.findViewById(R.id.subscription_text))
                    .getLastLoadData().data;
            assertEquals(activity.getString(offers[stage]), shown);
            assertTrue(shown.startsWith("<html><body><h3>"));
            // layout _2 has the premium list; _1 has none
            assertEquals(stage == 2, activity.findViewById(R.id.premiumlist) != null);
            assertTrue(activity.findViewById(R.id.subscribe).isEnabled());
        }

        SubscriptionActivity activity = open(3);
        ListView list = activity.findViewById(R.id.premiumlist);
        // Stage 3 has six rows: the first is "2-minute videos" at $0.99, and the last is "Monthly
        // subscription" at $1.99.
        assertEquals(6, list.getAdapter().getCount());
        View first = row(activity, 0);
        assertEquals("2-minute videos", ((TextView) first.findViewById(R.id.premiumfeaturename)).getText());
        assertEquals("$0.99", ((TextView) first.findViewById(R.id.premiumfeatureprice)).getText());
        View last = row(activity, 5);
        assertEquals("Monthly subscription", ((TextView) last.findViewById(R.id.premiumfeaturename)).getText());
        assertEquals("$1.99", ((TextView) last.findViewById(R.id.premiumfeatureprice)).getText());
    }

    @Test
    public void buyingAnswersUnpaidUntilTheTestGrantsThePurchase() {
        SubscriptionActivity activity = open(3);
        // Tapping a row's price starts an in-app purchase, with the feature key as the payload.
        row(activity, 0).findViewById(R.id.premiumfeatureprice).performClick();
        assertEquals("camarada_2min_video inapp premium_2min_video", purchaseStarted(activity));
        activity.findViewById(R.id.subscribe).performClick();
        assertEquals("subs_camarada_1 subs ", purchaseStarted(activity));
        // Starting a purchase grants nothing; only a result through onActivityResult does.
        assertFalse(PremiumCheck.isPurchased("premium_2min_video"));
        assertFalse(PremiumCheck.getSubscribedStatus());

        // A payload naming a feature unlocks only that feature, and the subscription stays off.
        grant(activity, "premium_2min_video");
        assertTrue(PremiumCheck.isPurchased("premium_2min_video"));
        assertFalse(PremiumCheck.getSubscribedStatus());
        TextView price = row(activity, 0).findViewById(R.id.premiumfeatureprice);
        // A purchased row has empty price text, no tag under key_tag_1 and a transparent
        // background (color 0).
        assertEquals("", price.getText().toString());
        assertNull(price.getTag(R.string.key_tag_1));
        assertEquals(0, ((ColorDrawable) price.getBackground()).getColor());

        // An empty payload marks the subscription as bought.
        grant(activity, "");
        assertTrue(PremiumCheck.getSubscribedStatus());
    }

    @Test
    public void aCouponWhoseEmailMatchesStartsItsPurchase() {
        SubscriptionActivity activity = open(2);
        // A matching code and email start the in-app "backer year" purchase and copy a code to the
        // clipboard.
        enterCoupon(activity, "BACKER-0001", "backer@example.com");
        assertEquals("camarada_backer_year inapp ", purchaseStarted(activity));
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CAMARADABACKER1", clipboard.getPrimaryClip().getItemAt(0).getText());

        // Even after the in-app backer purchase, an empty payload in the result turns the
        // subscription on.
        grant(activity, "");
        assertTrue(PremiumCheck.getSubscribedStatus());
        // the coupon is used up
        final DocumentSnapshot[] coupon = new DocumentSnapshot[1];
        // Firestore answers asynchronously; its listener runs once the main looper is idled below.
        FirebaseFirestore.getInstance().collection("couponcodes").document("BACKER-0001").get()
                .addOnSuccessListener(snapshot -> coupon[0] = snapshot);
        shadowOf(Looper.getMainLooper()).idle();
        // A coupon that has been used must no longer exist as a document.
        assertFalse(coupon[0].exists());
    }

    @Test
    public void anEmptyCodeOrAWrongEmailStartsNoPurchase() {
        SubscriptionActivity activity = open(2);
        // An empty code, a wrong email and an empty email each start no purchase.
        enterCoupon(activity, "", "friend@example.com");
        enterCoupon(activity, "FRIEND-0001", "someone@example.com");
        enterCoupon(activity, "FRIEND-0001", "");
        assertNull(purchaseStarted(activity));
        enterCoupon(activity, "FRIEND-0001", "friend@example.com");
        // A correct email for this coupon starts the subscription purchase rather than an in-app
        // one.
        assertEquals("subs_camarada_1 subs ", purchaseStarted(activity));
    }

    @Test
    public void skipAndTheCampaignLinkRecordNoThanksAndClose() {
        SubscriptionActivity activity = open(-1);
        // At the default stage, the subscribe button opens the campaign URL with ACTION_VIEW, sets
        // no_thanks and finishes.
        activity.findViewById(R.id.subscribe).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost/campaign", browser.getDataString());
        assertTrue(activity.isFinishing());
        assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("no_thanks", false));

        // commit() clears the preferences synchronously, so the stage 3 check starts with
        // no_thanks unset.
        activity.getSharedPreferences("settings", 0).edit().clear().commit();
        activity = open(3);
        // At stage 3 the skip button records no_thanks and finishes in the same way.
        activity.findViewById(R.id.skip).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("no_thanks", false));
    }
}

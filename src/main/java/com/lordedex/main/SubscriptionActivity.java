/*
 * Shows a premium upgrade screen whose layout and offer text depend on a promotion stage read from
 * Firebase Remote Config, and drives in-app purchases through the Play billing service. onCreate
 * fetches the config, sets the stage layout for every stage but 3, and then binds billing.
 * onServiceConnected either enables the subscribe button or, at stage 3, builds the feature list.
 * That list's adapter reads product ids from Firestore, queries their details from billing and
 * tags each price view so that a click can start that purchase. onActivityResult records the
 * purchase through PremiumCheck, deletes a used coupon and refreshes the list.
 */
package com.lordedex.main;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordedex.camarada.R;
import com.lordedex.premium.PremiumCheck;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceConnection itself, so the bindService call in onCreate passes this activity,
 * and the billing connection callbacks arrive here.
 */
public class SubscriptionActivity extends AppCompatActivity
        implements ServiceConnection {
    // layouts index is the same as promotion stages
    private static final int[] layouts = {
            R.layout.activity_subscription_1,
            R.layout.activity_subscription_1,
            R.layout.activity_subscription_2,
            R.layout.activity_subscription_3
    };

    // textIds index is the same as promotion stages
    private static final int[] offerTextIds = {
            R.string.upgrade_offer_text_1,
            R.string.upgrade_offer_text_1,
            R.string.upgrade_offer_text_2,
            R.string.upgrade_offer_text_3
    };

    /**
     * Set in onCreate's config callback, either to the fetched remote value or to 1 when the fetch
     * fails. It must stay within 0 to 3, because it indexes layouts and offerTextIds directly, and
     * it also picks the branches in onClick and onServiceConnected.
     */
    private int promotionStage;

    /**
     * Target of the subscribe button's view intent at stages 1 and 2; it stays null until the
     * config fetch completes.
     */
    private String campaignUrl;

    /**
     * Filled by the coupon dialog's OK handler; couponCode is kept after the lookup so that
     * onActivityResult can delete the matching Firestore document once a purchase returns.
     */
    private String couponCode, email;

    /**
     * Assigned from the coupon dialog only after show(), because the dialog's content view exists
     * only from then on; the OK handler reads both fields.
     */
    private EditText couponInput, emailInput;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; launchPurchase and
     * loadProductDetails use it directly, so they must run only while the service is connected.
     */
    private IInAppBillingService billingService;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Created by showStageLayout, and set on the list again after a purchase so its rows redraw
     * with the new purchase status.
     */
    private PremiumFeatureAdapter featureAdapter;

    /**
     * Lists the premium features with their prices, one row per entry of featureIds, in that
     * order. Titles and product ids live in sparse arrays keyed by the feature's string resource
     * id, and the billing details live in a map keyed by product id. Construction starts an
     * asynchronous Firestore load, and the adapter attaches itself to the list only after the
     * product details arrive.
     */
    private class PremiumFeatureAdapter extends BaseAdapter {
        private int[] featureIds = {
                R.string.premium_2min_video,
                R.string.premium_unlimited_video,
                R.string.premium_1080p_video,
                R.string.premium_export_video,
                R.string.premium_turbo_correction,
                R.string.premium_monthly_subscription
        };

        /**
         * Maps each feature's string resource id to the product id read from Firestore.
         */
        private SparseArray<String> featureProductIds = new SparseArray<>();
        private SparseArray<String> featureTitles = new SparseArray<>();
        /**
         * Product ids in featureIds order, sent to billing as the query list.
         */
        private ArrayList<String> itemIds = new ArrayList<>();
        /**
         * Holds the details of in-app products and subscriptions together, each JSON object keyed
         * by its own productId field.
         */
        private HashMap<String, JSONObject> productDetails = new HashMap<>();

        public PremiumFeatureAdapter() {
            // These titles must stay in step with featureIds, because getCount uses this array's
            // size while getView indexes featureIds by position.
            featureTitles.put(R.string.premium_2min_video, getString(R.string.premium_list_2min_video));
            featureTitles.put(R.string.premium_unlimited_video, getString(R.string.premium_list_unlimited_video));
            featureTitles.put(R.string.premium_1080p_video, getString(R.string.premium_list_1080p_video));
            featureTitles.put(R.string.premium_export_video, getString(R.string.premium_list_export_video));
            featureTitles.put(R.string.premium_turbo_correction, getString(R.string.premium_list_turbo_correction));
            featureTitles.put(R.string.premium_monthly_subscription, getString(R.string.premium_list_monthly_subscription));

            // Runs after the titles are filled, so they are present before any asynchronous
            // callback can put the list on screen.
            loadFeatures();
        }

        /**
         * Queries billing API version 3 twice with the same id list, first as in-app products and
         * then as subscriptions, and merges both detail lists into productDetails. Only after both
         * queries does it set this adapter on the premium list, so a remote or JSON error leaves
         * the list with no adapter.
         */
        private void loadProductDetails() {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", itemIds);

            try {
                Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                if (skuDetails != null) {
                    ArrayList<String> productIds = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (productIds != null) {
                        for (String thisProduct : productIds) {
                            JSONObject details = new JSONObject(thisProduct);
                            productDetails.put(details.getString("productId"), details);
                        }
                    }
                }

                skuDetails = billingService.getSkuDetails(3, getPackageName(), "subs", querySkus);
                if (skuDetails != null) {
                    ArrayList<String> productIds = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (productIds != null) {
                        for (String thisProduct : productIds) {
                            JSONObject details = new JSONObject(thisProduct);
                            productDetails.put(details.getString("productId"), details);
                        }
                    }
                }

                // Needs the stage layout that contains premiumlist, which showStageLayout sets
                // before creating this adapter.
                ListView listView = (ListView) findViewById(R.id.premiumlist);
                listView.setAdapter(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void loadFeatures() {
            FirebaseFirestore db = FirebaseFirestore.getInstance();

            // the product id of each feature is stored in the
            // features document under the feature's name
            final int[] featureCodes = new int[1];

            // Runs asynchronously: on success it fills itemIds and featureProductIds in featureIds
            // order and only then starts the billing query; on failure nothing further happens and
            // the list stays without an adapter.
            db.collection("premiumfeatures").
                    document("features").get().
                    addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            for (int thisCode : featureIds) {
                                // A missing field yields null, which is still added, so itemIds
                                // keeps one entry per feature.
                                String thisItemId = documentSnapshot.getString(getString(thisCode));

                                itemIds.add(thisItemId);

                                featureProductIds.put(thisCode, thisItemId);
                            }

                            loadProductDetails();
                        }
                    }).
                    addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
        }

        @Override
        public int getCount() {
            // Six rows, matching the six titles put in the constructor.
            return featureTitles.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are built from their position alone, so no item object or stable id is needed.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Reuses a recycled row when one is given; otherwise it inflates a new one.
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.premium_feature_list_view, null);

            TextView description = (TextView) view.findViewById(R.id.premiumfeaturename);
            TextView price = (TextView) view.findViewById(R.id.premiumfeatureprice);

            // Position i maps through featureIds to the title and, through featureProductIds, to
            // the billing details.
            description.setText(featureTitles.get(featureIds[i]));

            // An empty details map means no billing data arrived, so every row shows the
            // unavailable text in place of a price.
            if (!productDetails.isEmpty()) {
                JSONObject product = productDetails.get(featureProductIds.get(featureIds[i]));

                // Purchased features only get a transparent price background; their price text and
                // tags are not set.
                if (!PremiumCheck.isPurchased(getString(featureIds[i]))) {
                    if (product != null) {
                        try {
                            price.setEnabled(true);
                            price.setTextColor(Color.BLUE);
                            String productPrice = product.getString("price"); // Get the price
                            String productType = product.getString("type");
                            // subscriptions carry no identifier payload
                            String subIdentifier = getString(featureIds[i]);
                            if (productType.equals("subs")) {
                                subIdentifier = "";
                            }

                            price.setText(productPrice); // Set the price text
                            // The three tags carry the type, product id and payload to onClick's
                            // premiumfeatureprice case, which passes them straight to
                            // launchPurchase. For a one-time product the payload is the feature's
                            // string value, and onActivityResult reads it back as
                            // developerPayload.
                            price.setTag(R.string.key_tag_0, product.getString("type"));
                            price.setTag(R.string.key_tag_1, product.getString("productId"));
                            price.setTag(R.string.key_tag_2, subIdentifier);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                } else {
                    price.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                price.setText(R.string.feature_unavailable);
            }

            return view;
        }
    }

    /**
     * Asks billing API version 3 for a buy intent and, when RESPONSE_CODE is 0, launches it for a
     * result with request code 1001; any other code returns without a message. The identifier is
     * passed as the purchase's developer payload.
     */
    private void launchPurchase(String productId, String productType, String identifier)
            throws IntentSender.SendIntentException, RemoteException {

        Bundle buyIntentBundle = billingService.getBuyIntent(3,
                                getPackageName(), productId, productType, identifier);

        if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            if (pendingIntent != null) {
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), 0, 0, 0);
            }
        }
    }

    /**
     * Used only for stage 3, and called from onServiceConnected so that the adapter's billing
     * query has a connection. The layout must be set first, because the adapter later looks up the
     * premium list in it.
     */
    private void showStageLayout() {
        setContentView(layouts[promotionStage]);

        featureAdapter = new PremiumFeatureAdapter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without an INAPP_PURCHASE_DATA extra no purchase was made, so the premium status is
        // cleared.
        String purchaseDataStr = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (purchaseDataStr == null) {
            PremiumCheck.setPremium(false);
        } else {
            JSONObject purchaseData;

            try {
                purchaseData = new JSONObject(purchaseDataStr);
                // The payload is the identifier given to launchPurchase: empty for subscriptions
                // and coupon purchases, and the feature's string value for a feature bought from
                // the list.
                String documentId = purchaseData.getString("developerPayload");

                if (documentId.equals("")) {
                    // no payload: just save the premium status
                    PremiumCheck.setPremium(true);
                } else {
                    PremiumCheck.savePurchase(documentId);
                }

                // the coupon code has been used; remove it
                if (couponCode != null) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    db.collection("couponcodes").document(couponCode).delete();
                }

                // Clearing the adapter and then setting it again makes the list rebuild its rows,
                // so the bought feature now shows as purchased.
                ListView listView = (ListView) findViewById(R.id.premiumlist);
                listView.setAdapter(null);
                listView.setAdapter(featureAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One click handler for the stage layouts and the list's price views, dispatching on view id;
     * billing errors from any branch are printed, and the screen stays open.
     */
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.delay:
                    // Only stage 2 offers the coupon dialog from this button; every other stage
                    // just closes the screen.
                    if (promotionStage == 2) {
                        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                .setView(R.layout.dialog_coupon)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        FirebaseFirestore db = FirebaseFirestore.getInstance();

                                        couponCode = couponInput.getText().toString();
                                        email = emailInput.getText().toString();

                                        // an empty id names no document: look up one that no coupon has
                                        if (couponCode.isEmpty()) {
                                            couponCode = "-";
                                        }

                                        if (email.isEmpty()) {
                                            email = "";
                                        }

                                        DocumentReference docRef =
                                                db.collection("couponcodes").document(couponCode);

                                        docRef.get().
                                                addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                                    @Override
                                                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                                                        // A coupon is accepted only when its document exists
                                                        // and its stored email equals the entered one; the
                                                        // document's subscription field names the product to
                                                        // buy.
                                                        if (documentSnapshot.exists()) {
                                                            String subscription =
                                                                    (String)documentSnapshot.get("subscription");
                                                            String eMail =
                                                                    (String)documentSnapshot.get("email");
                                                            String promoCode =
                                                                    (String)documentSnapshot.get("promocode");
                                                            try {
                                                                if (eMail.equals(email)) {
                                                                    // put the promocode on the clip board so user can use it
                                                                    if (promoCode != null && !promoCode.isEmpty()) {
                                                                        ClipData.Item item = new ClipData.Item(promoCode);

                                                                        // Create a new ClipData using the promocode ClipData.Item.
                                                                        ClipData clip = new ClipData("promoCode",
                                                                                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                                                                                item);

                                                                        // Set the clipboard's primary clip.
                                                                        ClipboardManager clipboard = (ClipboardManager)
                                                                                getSystemService(Context.CLIPBOARD_SERVICE);

                                                                        clipboard.setPrimaryClip(clip);
                                                                        // With a promo code, the subscription product is
                                                                        // bought as in-app after the code is copied for the
                                                                        // user; without one, it is bought as a subscription.
                                                                        // Both pass an empty payload, so onActivityResult
                                                                        // only sets premium.
                                                                        launchPurchase(subscription, "inapp", "");
                                                                    } else {
                                                                        // without a promo code buy it as a subscription
                                                                        launchPurchase(subscription, "subs", "");
                                                                    }
                                                                } else {
                                                                    Toast.makeText(SubscriptionActivity.this,
                                                                            "This is not a valid e-mail/coupon code", Toast.LENGTH_SHORT).show();
                                                                }
                                                            } catch (IntentSender.SendIntentException | RemoteException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            Toast.makeText(SubscriptionActivity.this,
                                                                    "This is not a valid coupon code", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }).
                                                addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                    }
                                                });
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancelling the coupon dialog also closes the activity.
                                        finish();
                                    }
                                }).create();

                        dialog.show();

                        couponInput = (EditText) dialog.findViewById(R.id.couponcode);
                        emailInput = (EditText) dialog.findViewById(R.id.email);

                    } else {
                        finish();
                    }
                    break;
                case R.id.subscribe:
                    // Stages 1 and 2 open the campaign page and record no-thanks, stage 3 buys the
                    // monthly subscription directly, and stage 0 matches no case and does nothing.
                    switch (promotionStage) {
                        case 1:
                        case 2:
                            //jump to campaign page and set no-thanks
                            // Create an implicit intent for navigation
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaignUrl));

                            startActivity(intent);

                            // Set no-thanks
                            SharedPreferences settings = getSharedPreferences(
                                    getString(R.string.settings_file), 0);
                            SharedPreferences.Editor editor = settings.edit();

                            String code = getString(R.string.no_thanks);
                            // The no_thanks string's value is the preference key; storing true
                            // records the user's choice in the settings file, as the skip button
                            // does too.
                            editor.putBoolean(code, true);
                            editor.apply();

                            finish();
                            break;
                        case 3:
                            launchPurchase("subs_camarada_1", "subs", "");
                            break;
                    }
                    break;
                case R.id.skip:
                    SharedPreferences settings = getSharedPreferences(
                            getString(R.string.settings_file), 0);
                    SharedPreferences.Editor editor = settings.edit();

                    String code = getString(R.string.no_thanks);
                    editor.putBoolean(code, true);
                    editor.apply();

                    finish();
                    break;
                case R.id.premiumfeatureprice:
                    // Reads the tags that getView attached to this price view.
                    String productType = (String) view.getTag(R.string.key_tag_0);
                    String productId = (String)view.getTag(R.string.key_tag_1);
                    String identifier = (String)view.getTag(R.string.key_tag_2);
                    launchPurchase(productId, productType, identifier);
                    break;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before any setContentView, which here happens only later, in the config
        // callback.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTitle(getString(R.string.subscription_activity_title));

        // Get Remote Config instance.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // The values from this XML resource apply until a fetched config is activated.
        remoteConfig.setDefaults(R.xml.default_config);

        // Setting the layout and binding billing both wait for this callback, so the screen has no
        // content until the fetch completes or fails.
        remoteConfig.fetch().
                addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            remoteConfig.activateFetched();

                            // Remote Config stores the stage as a long; it is narrowed to an int
                            // and then used as an array index.
                            promotionStage =
                                    (int) remoteConfig.getLong(getString(R.string.promotion_stage));
                            campaignUrl =
                                    remoteConfig.getString(getString(R.string.campaign_url));
                        } else {
                            // A failed fetch falls back to stage 1 and a fixed campaign page.
                            promotionStage = 1;
                            campaignUrl =
                                    "https://www.kickstarter.com/projects/example-creator/example-project";
                        }

                        // for stage 3 the layout is set once the
                        // billing service is connected
                        if (promotionStage != 3) {
                            // The layout is shown at once for these stages, but their subscribe
                            // button is enabled only later, in onServiceConnected.
                            setContentView(layouts[promotionStage]);

                            // Inject text into the html.
                            WebView subscriptionText = (WebView)findViewById(R.id.subscription_text);
                            if (subscriptionText != null) {
                                // The offer text comes from resources with its opening brackets
                                // escaped; replacing &lt; with < restores the markup before it is
                                // loaded as HTML.
                                subscriptionText.loadData(getString(offerTextIds[promotionStage]).replace("&lt;", "<"), "text/html", null);
                            }
                        }

                        //after content is set, bind the service
                        Intent serviceIntent =
                                new Intent("com.android.vending.billing.InAppBillingService.BIND");
                        // Restricting the intent to the billing service's package makes it
                        // explicit, which bindService requires.
                        serviceIntent.setPackage("com.android.vending");
                        bindService(serviceIntent, SubscriptionActivity.this,
                                Context.BIND_AUTO_CREATE);
                    }
                });
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder in the AIDL proxy that launchPurchase and the adapter call.
        billingService = IInAppBillingService.Stub.asInterface(service);

        if (promotionStage == 3) {
            showStageLayout();
        } else {
            // enable the subscribe button now that billing is connected
            View button = findViewById(R.id.subscribe);
            // findViewById returns null when the current layout has no subscribe button, and that
            // case is skipped.
            if (button != null) {
                button.setEnabled(true);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so the dropped binder is not used again; this class does not bind a second time.
        billingService = null;
    }
}

// Stand-in for Google Play's in-app billing service, AIDL v3 (Play is not rebuilt here): it knows
// the products listed in the app's asset play_products.json, {"productId": {"type", "price"}}, and
// answers every buy request with a buy intent for Play's purchase screen, which is not here: no
// purchase completes through it, so nothing comes back paid.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Only two calls are declared here; Play's billing AIDL also has others, such as
 * isBillingSupported, getPurchases and consumePurchase.
 */
public interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    class Stub implements IInAppBillingService {
        private static final int RESULT_OK = 0, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ERROR = 6;

        private final Application app = ActivityThread.currentApplication();

        /** Whatever binder is handed over, this stand-in answers. */
        public static IInAppBillingService asInterface(IBinder service) {
            return new Stub();
        }

        private JSONObject products() throws RemoteException {
            try (InputStream in = app.getAssets().open("play_products.json")) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new RemoteException(e.toString());
            }
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                throws RemoteException {
            JSONObject products = products();
            ArrayList<String> details = new ArrayList<>();
            Bundle answer = new Bundle();
            try {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    JSONObject product = sku == null ? null : products.optJSONObject(sku);
                    if (product != null && type.equals(product.optString("type"))) {
                        // Each detail here holds only the asset entry's fields plus productId;
                        // Play's details also carry fields such as title, description and
                        // price_amount_micros.
                        details.add(new JSONObject(product.toString()).put("productId", sku).toString());
                    }
                }
            } catch (JSONException e) {
                answer.putInt("RESPONSE_CODE", RESULT_ERROR);
                return answer;
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) throws RemoteException {
            JSONObject product = sku == null ? null : products().optJSONObject(sku);
            Bundle answer = new Bundle();
            if (product == null || !product.optString("type").equals(type)) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return answer;
            }
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, purchase,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return answer;
        }
    }
}

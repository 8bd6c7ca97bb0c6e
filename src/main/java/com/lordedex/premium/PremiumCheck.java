package com.lordedex.premium;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The premium status and the features bought, as SubscriptionActivity records them, kept in a
 * preference file so that the rest of the app (activities and services alike) reads them. The
 * calls are static and take no Context, so the file is reached through the running application.
 */
public class PremiumCheck {
    private static final String SUBSCRIBED = "subscribed";

    private static SharedPreferences record() {
        // Reached through the running application so that callers need no Context; the file is
        // looked up on every call.
        return ActivityThread.currentApplication().getSharedPreferences("premium", Context.MODE_PRIVATE);
    }

    public static boolean getSubscribedStatus() {
        // false until setPremium(true) has been recorded.
        return record().getBoolean(SUBSCRIBED, false);
    }

    public static boolean isPurchased(String featureKey) {
        return record().getBoolean(featureKey, false);
    }

    public static void setPremium(boolean premium) {
        // apply writes in the background, but a read right after in this process already sees the
        // new value.
        record().edit().putBoolean(SUBSCRIBED, premium).apply();
    }

    public static void savePurchase(String featureKey) {
        record().edit().putBoolean(featureKey, true).apply();
    }
}

// Stand-in for google-api-client-android's GoogleAccountCredential (sign-in, not served): an
// account is selected by name only if the device has it (the framework's AccountManager, type
// com.google); requests go out without a token.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Context context;
    private String accountName;

    private GoogleAccountCredential(Context context) {
        this.context = context;
    }

    public static GoogleAccountCredential usingAudience(Context context, String audience) {
        // The audience is ignored, while the library makes it the token scope.
        return new GoogleAccountCredential(context);
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context);
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = null;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                this.accountName = accountName;
            }
        }
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    /**
     * Sets no Authorization header, while the library adds the selected account's OAuth token.
     */
    @Override
    public void initialize(HttpRequest request) {
    }
}

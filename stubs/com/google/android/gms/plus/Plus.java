// Stand-in for Google+ (shut down): the account is the one the GoogleApiClient connected as;
// there are no Google+ profiles any more, so there is no current person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }
}

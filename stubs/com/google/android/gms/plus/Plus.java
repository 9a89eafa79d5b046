// Stand-in for Google Play services' com.google.android.gms.plus.Plus: the Google+ API, whose
// people and account calls answer from the stand-in's PlusStore for a connected client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final People PeopleApi = new People() {

        @Override
        public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient googleApiClient, int orderBy,
                                                           String pageToken) {
            checkConnected(googleApiClient);
            if (!googleApiClient.hasScope(SCOPE_PLUS_LOGIN)) {
                return PendingResults.<LoadPeopleResult>immediatePendingResult(
                        new PeopleResult(new Status(Status.SIGN_IN_REQUIRED, "plus.login scope not granted"), null));
            }
            // pageToken is ignored and every visible person comes back in one page. Under BEST the
            // people stay in the order they were added to PlusStore, while the real API pages and
            // ranks them on the server.
            List<Person> people = PlusStore.visiblePeople();
            if (orderBy == OrderBy.ALPHABETICAL) {
                Collections.sort(people, new Comparator<Person>() {
                    @Override
                    public int compare(Person a, Person b) {
                        String na = a.getDisplayName() == null ? "" : a.getDisplayName();
                        String nb = b.getDisplayName() == null ? "" : b.getDisplayName();
                        return na.compareToIgnoreCase(nb);
                    }
                });
            }
            // This result is complete before the call returns, unlike Play services, where it
            // arrives only once the server answers.
            return PendingResults.<LoadPeopleResult>immediatePendingResult(
                    new PeopleResult(new Status(Status.SUCCESS), new PersonBuffer(people)));
        }

        @Override
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
            // This never gives null: with nobody signed in, PlusStore makes up a person. Play
            // services instead gives null when it cannot read the profile.
            return PlusStore.currentPerson();
        }
    };

    public static final Account AccountApi = new Account() {

        @Override
        public String getAccountName(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
            return googleApiClient.getAccountName() != null ? googleApiClient.getAccountName()
                    : PlusStore.defaultAccountName();
        }

        @Override
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
            PlusStore.clearDefaultAccount();
        }

        @Override
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient googleApiClient) {
            checkConnected(googleApiClient);
            PlusStore.clearDefaultAccount();
            googleApiClient.disconnect();
            return PendingResults.immediatePendingResult(new Status(Status.SUCCESS));
        }
    };

    private Plus() {
    }

    private static void checkConnected(GoogleApiClient googleApiClient) {
        if (!googleApiClient.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to Plus.API yet.");
        }
    }

    private static final class PeopleResult implements People.LoadPeopleResult {

        private final Status mStatus;
        private final PersonBuffer mPersonBuffer;

        PeopleResult(Status status, PersonBuffer personBuffer) {
            mStatus = status;
            mPersonBuffer = personBuffer;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        @Override
        public PersonBuffer getPersonBuffer() {
            return mPersonBuffer;
        }

        @Override
        public String getNextPageToken() {
            // This is always null, whereas the real result carries a token while more people
            // remain to be loaded.
            return null;
        }
    }
}

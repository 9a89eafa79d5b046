// Stand-in for Google Play services' com.google.android.gms.plus.People: people calls answered
// from the stand-in's PlusStore.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public interface People {

    interface OrderBy {

        int ALPHABETICAL = 0;
        int BEST = 1;
    }

    interface LoadPeopleResult extends Result {

        PersonBuffer getPersonBuffer();

        String getNextPageToken();
    }

    /** The people visible to the signed-in person, in one page (pageToken null). */
    PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient googleApiClient, int orderBy, String pageToken);

    Person getCurrentPerson(GoogleApiClient googleApiClient);
}

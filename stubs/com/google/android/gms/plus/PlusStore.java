// The Google+ stand-in's own store (no real Google+ here): the signed-in person and account, the
// people visible to them, and what was shared. A run or a test fills it; when nobody is signed in,
// the first use signs in a stand-in user with a made-up id and no name.
package com.google.android.gms.plus;

import android.os.Bundle;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PlusStore {

    public static final class StoredPerson implements Person, Person.Name {

        private final String mId;
        private final String mDisplayName;
        private String mGivenName;
        private String mFamilyName;
        private String mCurrentLocation;

        public StoredPerson(String id, String displayName) {
            mId = id;
            mDisplayName = displayName;
        }

        public StoredPerson setName(String givenName, String familyName) {
            mGivenName = givenName;
            mFamilyName = familyName;
            return this;
        }

        public StoredPerson setCurrentLocation(String currentLocation) {
            mCurrentLocation = currentLocation;
            return this;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public boolean hasDisplayName() {
            return mDisplayName != null;
        }

        @Override
        public String getDisplayName() {
            return mDisplayName;
        }

        @Override
        public boolean hasName() {
            return mGivenName != null || mFamilyName != null;
        }

        @Override
        public Name getName() {
            return hasName() ? this : null;
        }

        @Override
        public String getGivenName() {
            return mGivenName;
        }

        @Override
        public String getFamilyName() {
            return mFamilyName;
        }

        @Override
        public boolean hasCurrentLocation() {
            return mCurrentLocation != null;
        }

        @Override
        public String getCurrentLocation() {
            return mCurrentLocation;
        }
    }

    private static String sAccountName;
    private static StoredPerson sCurrentPerson;
    private static final List<StoredPerson> sVisiblePeople = new ArrayList<StoredPerson>();
    private static final List<Bundle> sShares = new ArrayList<Bundle>();

    private PlusStore() {
    }

    /** Signs the device's default Google account in as the given person. */
    public static synchronized void signIn(String accountName, StoredPerson person) {
        sAccountName = accountName;
        sCurrentPerson = person;
    }

    /** Adds a person to those the signed-in person sees (loadVisible). */
    public static synchronized void addVisiblePerson(StoredPerson person) {
        sVisiblePeople.add(person);
    }

    /** What was shared, oldest first: each the share intent's extras plus its "type". */
    public static synchronized List<Bundle> getShares() {
        return new ArrayList<Bundle>(sShares);
    }

    public static synchronized void clear() {
        sAccountName = null;
        sCurrentPerson = null;
        sVisiblePeople.clear();
        sShares.clear();
    }

    static synchronized StoredPerson currentPerson() {
        if (sCurrentPerson == null) {
            StringBuilder id = new StringBuilder("1");
            Random random = new Random();
            while (id.length() < 21) {
                id.append(random.nextInt(10));
            }
            sCurrentPerson = new StoredPerson(id.toString(), null);
        }
        return sCurrentPerson;
    }

    static synchronized String defaultAccountName() {
        return sAccountName;
    }

    static synchronized void clearDefaultAccount() {
        sAccountName = null;
    }

    static synchronized List<Person> visiblePeople() {
        return new ArrayList<Person>(sVisiblePeople);
    }

    static synchronized void recordShare(Bundle share) {
        sShares.add(share);
    }
}

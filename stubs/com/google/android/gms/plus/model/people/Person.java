// Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person: a Google+
// profile, as the stand-in's PlusStore holds it.
package com.google.android.gms.plus.model.people;

public interface Person {

    interface Name {

        String getGivenName();

        String getFamilyName();
    }

    String getId();

    boolean hasDisplayName();

    String getDisplayName();

    boolean hasName();

    Name getName();

    boolean hasCurrentLocation();

    String getCurrentLocation();
}

// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphUser: a Graph API user, as the
// stand-in's GraphStore holds it.
package com.facebook.model;

/**
 * Lacks the SDK's getName and other getters.
 */
public interface GraphUser {

    String getId();

    String getFirstName();

    String getLastName();

    /** The named field of the user, or null when the answer did not carry it. */
    Object getProperty(String propertyName);
}

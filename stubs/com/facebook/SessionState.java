// Stand-in for the Facebook SDK 3.x com.facebook.SessionState: the states of a Session.
package com.facebook;

/**
 * Lacks the SDK's OPENED_TOKEN_UPDATED state and isClosed.
 */
public enum SessionState {

    CREATED,
    CREATED_TOKEN_LOADED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}

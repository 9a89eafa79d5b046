// Stand-in for the Facebook SDK 3.x com.facebook.FacebookException: an error of the SDK (a failed
// or cancelled login, a dialog without an open session).
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}

// Stand-in for the Facebook SDK 3.x com.facebook.Response: the answer to a Graph Request, here
// from the stand-in's GraphStore.
package com.facebook;

/**
 * Holds no graph object, unlike the SDK's Response.
 */
public class Response {

    private final Request mRequest;
    private final FacebookRequestError mError;

    Response(Request request, FacebookRequestError error) {
        mRequest = request;
        mError = error;
    }

    public Request getRequest() {
        return mRequest;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return mError;
    }
}

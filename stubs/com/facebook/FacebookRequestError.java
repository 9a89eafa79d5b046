// Stand-in for the Facebook SDK 3.x com.facebook.FacebookRequestError: why a Graph request failed.
package com.facebook;

public final class FacebookRequestError {

    private final int mErrorCode;
    private final String mErrorType;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        mErrorCode = errorCode;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        // HttpStatus is always 400 here; the SDK shows the request's real status.
        return "{HttpStatus: 400, errorCode: " + mErrorCode + ", errorType: " + mErrorType
                + ", errorMessage: " + mErrorMessage + "}";
    }
}

// Stand-in for the Facebook SDK's Graph error (com.facebook.FacebookRequestError), which is not
// available here. Errors made with the public constructor fall in Category.OTHER; the stand-in's
// own "invalid token" error (code 190) is LOGIN_RECOVERABLE.
package com.facebook;

public final class FacebookRequestError {
    public enum Category {
        LOGIN_RECOVERABLE,
        OTHER,
        TRANSIENT
    }

    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        // errorType is dropped, and there is no getErrorType as in the SDK.
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Category getCategory() {
        return errorCode == 190 ? Category.LOGIN_RECOVERABLE : Category.OTHER;
    }
}

// Stand-in for the app's copy of the Play billing sample's result (IabResult), which is not in the
// sources: a response code and a message. Response 0 is success.
package com.telderel.helper.error;

public class ErrorResult {
    private final int response;
    private final String message;

    public ErrorResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "ErrorResult: " + message + " (response: " + response + ")";
    }
}

// Stand-in for the Facebook SDK's Graph response (com.facebook.GraphResponse), which is not available
// here.
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}

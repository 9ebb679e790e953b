/*
 * Sends the requestAdmin action, with no parameters, to Admin.action under the app's current base
 * URL and passes the server Result to the callback.
 */
package com.telderel.api;

import com.telderel.callback.ResultCallback2;
import com.telderel.domain.LastError;

public class AdminApi extends BaseApi {

    private LastError lastError = null;

    @Override
    public String getBaseUrl() {
        return app.getBaseUrl() + "Admin.action";
    }

    public void requestAdmin(final ResultCallback2 callback) {
        super.post(getBaseUrl(), "requestAdmin", null, callback);
    }
}

/*
 * Wraps Buddy.action: list queries for buddies and blocked buddies, and single-member actions
 * (add, remove, report, block, like). List calls decode the JSON array in the Result's extra into
 * MemberInfo objects with Gson and hand them to a MemberListCallback. On failure they record a
 * LastError and hand the callback null. Action calls pass the raw Result straight to the caller's
 * callback.
 */
package com.telderel.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telderel.listener.MemberListCallback;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;

import java.lang.reflect.Type;
import java.util.List;

public class BuddyApi extends BaseApi {

    /**
     * Replaced on each failed list request, so it holds only the most recent failure among all
     * requests made on this instance.
     */
    private LastError lastError = null;

    @Override
    public String getBaseUrl() {
        return app.getBaseUrl() + "Buddy.action";
    }

    /* Get my buddies. */
    public void getBuddies(final int page, final MemberListCallback listener) {
        // The page number is sent as a decimal string.
        EncodedParams params = new EncodedParams("page", page);
        super.post(getBaseUrl(), "getBuddies", params, new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                // A null Result matches neither branch, so the listener is not called at all in
                // that case.
                if(result != null && result.success) {
                    Gson gson = new GsonBuilder()
                            .serializeNulls()
                            .create();
                    // The anonymous TypeToken subclass captures the generic List<MemberInfo>, so
                    // Gson builds MemberInfo objects rather than untyped maps.
                    Type listType = new TypeToken<List<MemberInfo>>() {}.getType();
                    // If extra is null, Gson returns null and the listener receives null even on
                    // success.
                    List<MemberInfo> members = gson.fromJson(result.extra, listType);
                    if(listener != null) {
                        listener.onGetMemberList(members);
                    }
                }
                else if(result != null) {
                    app.logger.d("reason: ", result.reason);
                    // Maps reasons to kinds: server_error gives 1 and invalid_parameter gives 2.
                    // Everything else gives 0, including the transport codes from BaseApi such as
                    // error_network.
                    if ("server_error".equals(result.reason)) {
                        setLastError(1, result.extra);
                    } else if ("invalid_parameter".equals(result.reason)) {
                        setLastError(2, result.extra);
                    } else {
                        setLastError(0, result.extra);
                    }
                    if (listener != null) {
                        // null tells the listener the request failed; the cause is kept only in
                        // lastError.
                        listener.onGetMemberList(null);
                    }
                }
            }
        });
    }

    /* Get my blocked buddies. */
    public void getBlockedBuddies(final int page, final MemberListCallback listener) {
        // Same flow as getBuddies, differing only in the getBlockedBuddies action.
        EncodedParams params = new EncodedParams("page", page);
        super.post(getBaseUrl(), "getBlockedBuddies", params, new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                if(result != null && result.success) {
                    Gson gson = new GsonBuilder()
                            .serializeNulls()
                            .create();
                    Type listType = new TypeToken<List<MemberInfo>>() {}.getType();
                    List<MemberInfo> members = gson.fromJson(result.extra, listType);
                    if(listener != null) {
                        listener.onGetMemberList(members);
                    }
                }
                else if(result != null) {
                    app.logger.d("reason: ", result.reason);
                    // Same reason-to-kind mapping as getBuddies: 1, 2, otherwise 0.
                    if ("server_error".equals(result.reason)) {
                        setLastError(1, result.extra);
                    } else if ("invalid_parameter".equals(result.reason)) {
                        setLastError(2, result.extra);
                    } else {
                        setLastError(0, result.extra);
                    }
                    if (listener != null) {
                        listener.onGetMemberList(null);
                    }
                }
            }
        });
    }

    /* Add/remove a buddy. */
    private void setBuddyState(boolean addBuddy, int memberId, final ResultCallback2 callback) {
        EncodedParams params = new EncodedParams("memberId", Integer.toString(memberId));
        // true selects the addBuddy action and false selects removeBuddy; the other parameters are
        // identical.
        String methodName = addBuddy ? "addBuddy" : "removeBuddy";
        super.post(getBaseUrl(), methodName, params, callback);
    }
    public void addBuddy(int memberId, final ResultCallback2 callback) {
        setBuddyState(true, memberId, callback);
    }

    public void removeBuddy(int memberId, final ResultCallback2 callback) {
        setBuddyState(false, memberId, callback);
    }

    /**
     * reportContents goes through add, so it is URL-encoded; a null value is added as null.
     */
    public void reportMember(int memberId, int reportIndex, String reportContents, final ResultCallback2 callback) {
        EncodedParams params = new EncodedParams();
        params.add("memberId", Integer.toString(memberId));
        params.add("reportIndex", Integer.toString(reportIndex));
        params.add("reportContents", reportContents);
        super.post(getBaseUrl(), "reportMember", params, callback);
    }

    public void blockMember(int memberId, final ResultCallback2 callback) {
        EncodedParams params = new EncodedParams("memberId", Integer.toString(memberId));
        super.post(getBaseUrl(), "blockMember", params, callback);
    }

    public void likeMember(int memberId, final ResultCallback2 callback) {
        EncodedParams params = new EncodedParams("memberId", Integer.toString(memberId));
        super.post(getBaseUrl(), "likeMember", params, callback);
    }

    /**
     * kind uses the codes chosen in the list callbacks; message is the server's extra text.
     */
    public void setLastError(int kind, String message) {
        lastError = new LastError(kind, message);
    }

}

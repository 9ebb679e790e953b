/*
 * Sends list, add, edit and delete actions for comments to Comment.action. Each call passes the
 * raw server Result straight to the caller's callback, and every parameter goes through
 * EncodedParams.add, so numbers are sent as URL-encoded decimal text.
 */
package com.telderel.api;

import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Comment;
import com.telderel.domain.LastError;
import com.telderel.util.StringUtil;

public class CommentApi extends BaseApi {

    private LastError lastError = null;

    @Override
    protected String getBaseUrl() {
        return app.getBaseUrl() + "Comment.action";
    }

    public void list(int commentType, long parent, int page, final ResultCallback2 callback) {
        // Delegates with a null secret, which leaves the secret parameter out of the request.
        list(commentType, parent, null, page, callback);
    }
    public void list(int commentType, long parent, String secret, int page, final ResultCallback2 callback) {
        EncodedParams params = new EncodedParams();
        params.add("commentType",commentType);
        params.add("parent", parent);
        // Both a null and an empty secret are omitted, so they produce the same request.
        if(!StringUtil.isEmpty(secret)) {
            params.add("secret", secret);
        }
        params.add("page", page);
        super.post(getBaseUrl(), "list", params, callback);
    }

    public void add(Comment cmt, final ResultCallback2 callback) {
        EncodedParams params = new EncodedParams();
        params.add("commentType",cmt.getCommentType());
        params.add("parent", cmt.getParent());
        params.add("receiver", cmt.getReceiver());
        params.add("receiverNick", cmt.getReceiverNick());
        params.add("message", cmt.getMessage());
        // sender 0 posts as admin
        if(cmt.getSender() == 0) {
            // Any other sender leaves the admin parameter out entirely instead of sending 0.
            params.add("admin", 1);
        }
        super.post(getBaseUrl(), "add", params, callback);
    }

    public void edit(Comment cmt, final ResultCallback2 callback) {
        EncodedParams params = new EncodedParams();
        // Only the id and the new message are sent; other fields of cmt are ignored.
        params.add("commentId", cmt.getCommentId());
        params.add("message", cmt.getMessage());
        super.post(getBaseUrl(), "edit", params, callback);
    }

    public void delete(long commentId, final ResultCallback2 callback) {
        EncodedParams params = new EncodedParams();
        params.add("commentId", commentId);
        super.post(getBaseUrl(), "delete", params, callback);
    }

    public LastError getLastError() {
        return lastError;
    }
}

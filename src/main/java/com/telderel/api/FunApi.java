/*
 * Client for Fun.action. It decodes several list queries (all, mine, by member, by keyword) from
 * JSON into Fun objects for a FunListCallback. A detail query may need session decryption first.
 * Write actions (add, edit, delete, like, report, notice toggle, cache reload) pass the raw Result
 * straight to the caller. Failed reads record a LastError, exposed through getLastError.
 * fetchFunList, shared by getFuns and getMyFuns, has the widest error mapping and also calls the
 * listener's onError.
 */
package com.telderel.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telderel.listener.FunDetailsListener;
import com.telderel.listener.FunListCallback;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Fun;
import com.telderel.domain.LastError;
import com.telderel.domain.Result;

import java.lang.reflect.Type;
import java.util.List;

public class FunApi extends BaseApi {

	private LastError lastError = null;

	@Override
	protected String getBaseUrl() {
        return app.getBaseUrl() + "Fun.action";
	}

	/**
	 * Returns the endpoint with the addAndUpload query and sends nothing; the caller issues the
	 * request to it.
	 */
	public String getAddingUrl() {
		return getBaseUrl() + "?addAndUpload";
	}

	/**
	 * Shares fetchFunList with getMyFunList, differing only in the action name.
	 */
	public void getFunList(int page, final FunListCallback listener) {
		fetchFunList("getFuns", page, listener);
	}

	public void getMyFunList(int page, final FunListCallback listener) {
		fetchFunList("getMyFuns", page, listener);
	}

	/**
	 * The keyword goes through add and is URL-encoded. This path has the narrower error mapping
	 * and does not call onError.
	 */
	public void searchFunList(String keyword, int page, final FunListCallback listener) {
		EncodedParams params = new EncodedParams();
		params.add("page", page);
		params.add("keyword", keyword);
		super.post(getBaseUrl(), "searchFunList", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				if(result != null && result.success) {
					Gson gson = new GsonBuilder()
							.serializeNulls()
							.create();
					Type listType = new TypeToken<List<Fun>>() {}.getType();
					List<Fun> funs = gson.fromJson(result.extra, listType);
					if(listener != null) {
						listener.onGetFunList(funs);
					}
				}
				else if(result != null) {
					app.logger.d("reason: ", result.reason);
					// server_error gives kind 1 and invalid_parameter gives 2; everything else,
					// including error_network, gives 0.
					if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else {
						setLastError(0, result.extra);
					}
					if (listener != null) {
						listener.onGetFunList(null);
					}
				}
			}
		});
	}

	/**
	 * Same flow as searchFunList, but filtered by memberId.
	 */
	public void getMembersFuns(int memberId, int page, final FunListCallback listener) {
		EncodedParams params = new EncodedParams();
		params.add("memberId", memberId);
		params.add("page", page);
		super.post(getBaseUrl(), "getMembersFuns", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				if(result != null && result.success) {
					Gson gson = new GsonBuilder()
							.serializeNulls()
							.create();
					Type listType = new TypeToken<List<Fun>>() {}.getType();
					List<Fun> funs = gson.fromJson(result.extra, listType);
					if(listener != null) {
						listener.onGetFunList(funs);
					}
				}
				else if(result != null) {
					app.logger.d("reason: ", result.reason);
					// Same three-way mapping: 1, 2, otherwise 0.
					if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else {
						setLastError(0, result.extra);
					}
					if (listener != null) {
						listener.onGetFunList(null);
					}
				}
			}
		});
	}

	/**
	 * Handles both server reasons and BaseApi's transport codes, and on failure notifies the
	 * listener twice.
	 */
	private void fetchFunList(String action, int page, final FunListCallback listener) {
        EncodedParams params = new EncodedParams();
        params.add("page", page);
        super.post(getBaseUrl(), action, params, new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                if(result != null && result.success) {
                    Gson gson = new GsonBuilder()
                            .serializeNulls()
                            .create();
                    Type listType = new TypeToken<List<Fun>>() {}.getType();
                    List<Fun> funs = gson.fromJson(result.extra, listType);
                    if(listener != null) {
                        listener.onGetFunList(funs);
                    }
                }
                else if(result != null) {
                    app.logger.d("reason: %s", result.reason);
                    // Kinds: error_server or server_error gives 1, error_network gives 3,
                    // invalid_parameter gives 2, not_login gives 4, anything else gives 0. For
                    // example, a 10 s timeout arrives as error_server and becomes kind 1.
                    if ("error_server".equals(result.reason) || "server_error".equals(result.reason)) {
                        setLastError(1, result.extra);
                    } else if ("error_network".equals(result.reason)) {
                        setLastError(3, result.extra);
                    } else if ("invalid_parameter".equals(result.reason)) {
                        setLastError(2, result.extra);
                    } else if ("not_login".equals(result.reason)) {
						setLastError(4, result.extra);
					} else {
                        setLastError(0, result.extra);
                    }
                    if (listener != null) {
                        // The listener first receives a null list, then onError with the LastError
                        // just stored above.
                        listener.onGetFunList(null);
						listener.onError(getLastError());
					}
                }
            }
        });
    }

	public void getFunDetails(long funId, final FunDetailsListener listener) {
		EncodedParams params = new EncodedParams();
		params.add("funId", funId);
		super.post(getBaseUrl(), "getFunDetails", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				if(result != null && result.success) {
					// When result.type equals the SESSION encryption value, extra is decrypted
					// before parsing; otherwise it is parsed as is.
					String json = result.type == Result.EncryptionType.SESSION.getValue()
							? decryptSessionBaseDes(result.extra) : result.extra;
					// Fun.getInstance builds the Fun from the JSON text.
					Fun fun = Fun.getInstance(json);
					if(listener != null) {
						listener.onGetFunDetails(fun);
					}
				}
				else if(result != null) {
					app.logger.d("reason: ", result.reason);
					if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else {
						setLastError(0, result.extra);
					}
					if (listener != null) {
						listener.onGetFunDetails(null);
					}
				}
			}
		});
	}

	/**
	 * This overload has a different parameter list from BaseApi.post. It posts a new entry with
	 * the add action and sends anonymous as 1 or 0. notice=1 is added only when sendNotice is true
	 * and is otherwise omitted.
	 */
	public void post(String contents, boolean anonymous, boolean sendNotice, String link, final ResultCallback2 callback) {
	    EncodedParams params = new EncodedParams();
	    params.add("contents", contents);
	    params.add("anonymous", anonymous ? 1 : 0);
        params.add("link", link);
        if(sendNotice) {
            params.add("notice", 1);
        }
	    // super is used so the call reaches BaseApi's action-based post.
	    super.post(getBaseUrl(), "add", params, callback);
	}

	public void edit(long funId, String contents, String link, final ResultCallback2 callback) {
	    EncodedParams params = new EncodedParams();
	    params.add("funId", funId);
	    params.add("contents", contents);
	    params.add("link", link);
	    super.post(getBaseUrl(), "edit", params, callback);
	}
	
	/**
	 * Sends the delete action with only the id.
	 */
	public void remove(long funId, final ResultCallback2 callback) {
	    EncodedParams params = new EncodedParams();
	    params.add("funId", funId);
	    super.post(getBaseUrl(), "delete", params, callback);
	}

	public void like(long funId, final ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("funId", funId);
	    super.post(getBaseUrl(), "like", params, callback);
	}

	/**
	 * The ids are converted to strings before add; reportContents is URL-encoded.
	 */
	public void report(long funId, int reportIndex, String reportContents, final ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
	    params.add("funId", Long.toString(funId));
	    params.add("reportIndex", Integer.toString(reportIndex));
	    params.add("reportContents", reportContents);
	    super.post(getBaseUrl(), "report", params, callback);
	}
	
	/**
	 * Sends only funId.
	 */
	public void toggleNotice(long funId, final ResultCallback2 callback) {
	    EncodedParams params = new EncodedParams();
	    params.add("funId", funId);
	    super.post(getBaseUrl(), "toggleNotice", params, callback);
	}
	
	/**
	 * Sends only funId with the reloadCache action; the Result goes straight back to the caller.
	 */
	public void reloadCache(long funId, final ResultCallback2 callback) {
	    EncodedParams params = new EncodedParams();
	    params.add("funId", funId);
	    super.post(getBaseUrl(), "reloadCache", params, callback);
	}

	public void setLastError(int kind, String message) {
		lastError = new LastError(kind, message);
	}

	/**
	 * Returns the most recent failure from any read call on this instance, or null until one
	 * fails.
	 */
	public LastError getLastError() {
		return lastError;
	}
}

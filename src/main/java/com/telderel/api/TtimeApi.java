/*
 * Client for the server's Ttime.action endpoint: listing, searching and viewing Ttime entries,
 * creating them with or without an image, and editing, deleting, joining, leaving, kicking out and
 * unlocking. The list and detail calls turn the reply's extra into Ttime objects and pass them to
 * the listener. On failure they instead record a LastError, with a status chosen from the reason
 * string, and pass null. A caller that receives null can then call getLastError to learn why,
 * since the field holds only the latest failure. The image-upload variant of post builds an AQuery
 * request by hand, copying the stored cookies and the app headers, and its reply goes to a named
 * method on the handler instead of a ResultCallback2.
 */
package com.telderel.api;

import android.os.Build;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.PersistentCookieStore;
import com.telderel.callback.ResultCallback2;
import com.telderel.callback.TtimeDetailsListener;
import com.telderel.callback.TtimeListCallback;
import com.telderel.domain.LastError;
import com.telderel.domain.Result;
import com.telderel.domain.Ttime;
import com.telderel.global.Application;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class TtimeApi extends BaseApi {
	private LastError lastError = null;

	// ----------------------------------------------------------------------
	// 서버 URL.
	// ----------------------------------------------------------------------
	@Override
	protected String getBaseUrl() {
		// All actions share this URL; each is named by the action argument of post, except the
		// upload, which puts its action in the query string.
		return app.getBaseUrl() + "Ttime.action";
	}

	// ----------------------------------------------------------------------
	// 전체 TTime 목록을 반환한다.
	// ----------------------------------------------------------------------
	public void getTtimeList(int category, int page,
			final TtimeListCallback callback) {
		// The full list is filtered by the given category; getMyTtimeList reuses the same loader
		// with category -1.
		loadTtimes("getTtimes", category, page, callback);
	}

	// ----------------------------------------------------------------------
	// 나의 TTime 목록을 반환한다.
	// ----------------------------------------------------------------------
	public void getMyTtimeList(int page, final TtimeListCallback callback) {
		loadTtimes("getMyTtimes", -1, page, callback);
	}

	// ----------------------------------------------------------------------
	// 검색어에 해당하는 TTime 목록을 반환한다.
	// ----------------------------------------------------------------------
	public void searchTtimeList(String keyword, int page,
			final TtimeListCallback listener) {
		// Search sends the page and keyword only, with no category.
		EncodedParams params = new EncodedParams();
		params.add("page", page);
		params.add("keyword", keyword);
		post(getBaseUrl(), "searchTtimeList", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {

				// When result is null neither branch runs, so the listener is never called for
				// that request.
				if (result != null && result.success) {

					Gson gsonNullToBlank = new GsonBuilder().serializeNulls()
							.create();

					// extra is parsed as a JSON array into a list of Ttime.
					List<Ttime> ttimeList = gsonNullToBlank.fromJson(
							result.extra,
							new TypeToken<List<Ttime>>() {
							}.getType());

					if (listener != null) {
						listener.onGetTtimeList(ttimeList);
					}
				} else if (result != null) {
					app.logger.d("reason: ", result.reason);

					// The reason string is mapped to a status: "server_error" gives 1,
					// "invalid_parameter" gives 2, anything else 0, with extra kept as the error
					// text.
					if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else {
						setLastError(0, result.extra);
					}

					// On failure the listener receives null, so callers must check for null and
					// read getLastError.
					if (listener != null) {
						listener.onGetTtimeList(null);
					}
				}
			}
		});
	}

	// ----------------------------------------------------------------------
	// 회원이 참석한 타임 리스트를 반환한다.
	// ----------------------------------------------------------------------
	public void getMembersTtimes(int memberId, int page,
			final TtimeListCallback listener) {
		EncodedParams params = new EncodedParams();
		params.add("memberId", memberId);
		params.add("page", page);

		// Lists the Ttime entries the given member attended, one page at a time.
		post(getBaseUrl(), "getMembersTtimes", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {

				if (result != null && result.success) {

					Gson gsonNullToBlank = new GsonBuilder().serializeNulls()
							.create();

					List<Ttime> ttimeList = gsonNullToBlank.fromJson(
							result.extra,
							new TypeToken<List<Ttime>>() {
							}.getType());

					if (listener != null) {
						listener.onGetTtimeList(ttimeList);
					}
				} else if (result != null) {
					app.logger.d("reason: ", result.reason);

					if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else {
						setLastError(0, result.extra);
					}

					if (listener != null) {
						listener.onGetTtimeList(null);
					}
				}
			}
		});
	}

	// ----------------------------------------------------------------------
	// 지정된 Ttime 목록을 반환한다.
	// ----------------------------------------------------------------------
	private void loadTtimes(String action, int category, int page,
			final TtimeListCallback listener) {
		EncodedParams params = new EncodedParams();
		// The category is always sent; for the "getMyTtimes" action it carries -1.
		params.add("category", category);
		params.add("page", page);
		post(getBaseUrl(), action, params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {

				if (result != null && result.success) {

					Gson gsonNullToBlank = new GsonBuilder().serializeNulls()
							.create();

					List<Ttime> ttimeList = gsonNullToBlank.fromJson(
							result.extra,
							new TypeToken<List<Ttime>>() {
							}.getType());

					if (listener != null) {
						listener.onGetTtimeList(ttimeList);
					}
				} else if (result != null) {
					app.logger.d("reason: %s", result.reason);

					// Unlike the search and member lists, this loader also maps "not_login" to
					// status 4.
					if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else if ("not_login".equals(result.reason)) {
						setLastError(4, result.extra);
					} else {
						setLastError(0, result.extra);
					}

					if (listener != null) {
						listener.onGetTtimeList(null);
					}
				}
			}
		});
	}

	// ----------------------------------------------------------------------
	// TTime 상세정보를 반환한다.
	// ----------------------------------------------------------------------
	public void getTtimeDetails(long ttimeId, String secret,
			final TtimeDetailsListener listener) {
		// The secret is sent with every detail request, so a secret Ttime can be opened in one
		// call when the secret is known.
		EncodedParams params = new EncodedParams();
		params.add("ttimeId", ttimeId);
		params.add("secret", secret);
		post(getBaseUrl(), "getTtimeDetails", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				if (result != null && result.success) {

					// Session-encrypted payloads are decrypted first; otherwise extra is handed to
					// Ttime.getInstance as received.
					String data = result.type == Result.EncryptionType.SESSION
							.getValue() ? decryptSessionBaseDes(result.extra)
							: result.extra;

					final Ttime ttime = Ttime.getInstance(data);
					if (listener != null) {
						listener.onGetTtimeDetails(ttime);
					}
				} else if (result != null) {
					app.logger.d("reason: ", result.reason);

					// "ttime_is_secret" maps to 1000. "error_network" maps to 3 and stores the
					// reason itself rather than extra. The others follow the list mapping (1, 2,
					// else 0).
					if ("ttime_is_secret".equals(result.reason)) {
						setLastError(1000, result.extra);
					} else if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("error_network".equals(result.reason)) {
						setLastError(3, result.reason);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else {
						setLastError(0, result.extra);
					}

					if (listener != null) {
						listener.onGetTtimeDetails(null);
					}
				}
			}
		});
	}

	// ----------------------------------------------------------------------
	// Ttime 상세정보를 반환한다.
	// ----------------------------------------------------------------------
	public void getTtimeDetails4Guest(String ttimeCode,
			final TtimeDetailsListener listener) {
		// Guest lookup by code instead of id; here "error_network" has no branch of its own and
		// falls into status 0.
		EncodedParams params = new EncodedParams();
		params.add("ttimeCode", ttimeCode);
		post(getBaseUrl(), "getTtimeDetails4Guest", params,
				new ResultCallback2() {
					@Override
					public void onResult(Result result) {
						if (result != null && result.success) {

							String data = result.type == Result.EncryptionType.SESSION
									.getValue() ? decryptSessionBaseDes(result.extra)
									: result.extra;

							final Ttime ttime = Ttime.getInstance(data);
							if (listener != null) {
								listener.onGetTtimeDetails(ttime);
							}
						} else if (result != null) {
							app.logger.d("reason: ", result.reason);

							if ("ttime_is_secret".equals(result.reason)) {
								setLastError(1000, result.extra);
							} else if ("server_error".equals(result.reason)) {
								setLastError(1, result.extra);
							} else if ("invalid_parameter"
									.equals(result.reason)) {
								setLastError(2, result.extra);
							} else {
								setLastError(0, result.extra);
							}

							if (listener != null) {
								listener.onGetTtimeDetails(null);
							}
						}
					}
				});
	}

	// ----------------------------------------------------------------------
	// 새로운 TTime을 만든다.
	// ----------------------------------------------------------------------
	public void post(String title, String description, String timeBegin,
			int memberAllowed, int category, String secret, int cube,
			String place, double lat, double lng, String tag,
			ResultCallback2 callback) {
		// Creates a Ttime with form parameters only; lat and lng are sent through Double.toString,
		// for example 37.5 becomes "37.5".
		EncodedParams params = new EncodedParams();
		params.add("title", title);
		params.add("description", description);
		params.add("timeBegin", timeBegin);
		params.add("memberAllowed", memberAllowed);
		params.add("secret", secret);
		params.add("cube", cube);
		params.add("category", category);
		params.add("place", place);
		params.add("lat", Double.toString(lat));
		params.add("lng", Double.toString(lng));
		params.add("tag", tag);
		post(getBaseUrl(), "add", params, callback);
	}

	// ----------------------------------------------------------------------
	// 새로운 TTime을 만든다. (이미지 포함)
	// ----------------------------------------------------------------------
	public void post(String title, String description, String timeBegin,
			int memberAllowed, int category, String secret, int cube,
			String place, double lat, double lng, String tag, String filepath,
			Object handler, String callback) {

		// The image is sent as the multipart file parameter "image".
		File file = new File(filepath);
		// The action is put into the URL's query string because this request does not go through
		// the inherited post.
		String url = getBaseUrl() + "?addAndUpload";

		// The reply is delivered by name to the method given in callback on handler.
		// Because the handler is held weakly, nothing is called once it has been collected.
		AjaxCallback<JSONObject> builder = new AjaxCallback<JSONObject>();
		builder.url(url)
				.param("image", file)
				.param("title", title)
				.param("description", description)
				.param("timeBegin", timeBegin)
				.param("memberAllowed", memberAllowed)
				.param("secret", secret)
				.param("cube", cube)
				.param("category", category)
				.param("place", place)
				.param("lat", Double.toString(lat))
				.param("lng", Double.toString(lng))
				.param("tag", tag)
				.type(JSONObject.class)
				.weakHandler(handler, callback);

		// The stored cookies are copied one by one onto this request so it carries the same
		// session as the other calls; with no cookie store, none are sent.
		PersistentCookieStore myCookieStore = app.getCookieStore();

		if ( myCookieStore != null ) {
			for (Cookie c : myCookieStore.getCookies()) {
				builder.cookie(c.getName(), c.getValue());
			}
		}

		// These headers are set by hand on this request: the auth token, the Android SDK level,
		// the app version code and the package name.
		builder.header("authToken", app.getAuthToken());
		builder.header("sdkVersion", Integer.toString(Build.VERSION.SDK_INT));
		builder.header("appVersion", Integer.toString(app.getVersionCode()));
		builder.header("package", app.getPackageName());

		// The request is started with the application context.
		new AQuery(Application.getInstance().getApplicationContext())
				.ajax(builder);
	}

	// ----------------------------------------------------------------------
	// 존재하는 TTime을 수정한다.
	// ----------------------------------------------------------------------
	public void edit(long ttimeId, String title, String description,
			String timeBegin, int memberAllowed, int category, String secret,
			int cube, String place, double lat, double lng, String tag,
			ResultCallback2 callback) {
		// Edit sends the same fields as post plus the ttimeId to change.
		EncodedParams params = new EncodedParams();
		params.add("ttimeId", ttimeId);
		params.add("title", title);
		params.add("description", description);
		params.add("timeBegin", timeBegin);
		params.add("memberAllowed", memberAllowed);
		params.add("secret", secret);
		params.add("cube", cube);
		params.add("category", category);
		params.add("place", place);
		params.add("lat", Double.toString(lat));
		params.add("lng", Double.toString(lng));
		params.add("tag", tag);
		post(getBaseUrl(), "edit", params, callback);
	}

	// ----------------------------------------------------------------------
	// TTime을 삭제한다.
	// ----------------------------------------------------------------------
	public void remove(long ttimeId, ResultCallback2 callback) {
		// Removal is sent as the server action "delete".
		EncodedParams params = new EncodedParams();
		params.add("ttimeId", ttimeId);
		post(getBaseUrl(), "delete", params, callback);
	}

	// ----------------------------------------------------------------------
	// TTime에 참석한다.
	// ----------------------------------------------------------------------
	public void join(long ttimeId, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("ttimeId", ttimeId);
		post(getBaseUrl(), "join", params, callback);
	}

	// ----------------------------------------------------------------------
	// TTime에서 탈퇴한다.
	// ----------------------------------------------------------------------
	public void leave(long ttimeId, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("ttimeId", ttimeId);
		post(getBaseUrl(), "leave", params, callback);
	}

	// ----------------------------------------------------------------------
	// TTime에서 탈퇴시킨다. (Host)
	// ----------------------------------------------------------------------
	public void kickout(long ttimeId, int memberId, ResultCallback2 callback) {
		// Removes the given member from the Ttime, sending both ids.
		EncodedParams params = new EncodedParams();
		params.add("ttimeId", ttimeId);
		params.add("memberId", memberId);
		post(getBaseUrl(), "kickout", params, callback);
	}

	// ----------------------------------------------------------------------
	// Secret 타임의 잠금을 해제한다.
	// ----------------------------------------------------------------------
	public void unlock(long ttimeId, String secret, ResultCallback2 callback) {
		// Sends the secret for the server to check against the Ttime's lock.
		EncodedParams params = new EncodedParams();
		params.add("ttimeId", ttimeId);
		params.add("secret", secret);
		post(getBaseUrl(), "unlock", params, callback);
	}

	// ----------------------------------------------------------------------
	// 최근 에러를 설정한다.
	// ----------------------------------------------------------------------
	public void setLastError(int status, String reason) {
		// Each call replaces the previous error; it is public, so callers can also set or reset
		// it.
		this.lastError = new LastError(status, reason);
	}

	// ----------------------------------------------------------------------
	// 최근 에러를 반환한다.
	// ----------------------------------------------------------------------
	public LastError getLastError() {
		// Returns null until some failure has been recorded on this instance.
		return this.lastError;
	}
}

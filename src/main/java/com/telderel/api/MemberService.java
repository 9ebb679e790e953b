/*
 * Turns member-related calls into server requests. Each public method puts its arguments into an
 * EncodedParams and hands them to the inherited post with an operation name such as "login" or
 * "getMembers"; the caller's callback receives the Result. Many methods wrap that callback first.
 * The wrapper decrypts session-encrypted payloads, parses JSON into MemberInfo or MemberDetails,
 * or maps a failure reason to a code in lastError before calling the caller. lastError is shared
 * by every request on the instance, so getLastError reports the most recent failure recorded by
 * any of these wrappers. setLocation chains two asynchronous steps, first resolving a location and
 * address and then posting them.
 */
package com.telderel.api;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telderel.config.StoreType;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.listener.MemberDetailsListener;
import com.telderel.listener.MemberInfoListener;
import com.telderel.listener.MemberListCallback;
import com.telderel.callback.ResultCallback2;
import com.telderel.util.DateUtil;
import com.telderel.util.DesCipher;
import com.telderel.util.DeviceInfo;
import com.telderel.util.GeoCoder;
import com.telderel.util.StringUtil;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

public class MemberService extends BaseApi {
	/**
	 * Holds the latest failure recorded by the login, list, info and details wrappers. It is never
	 * cleared on success, so it keeps describing the last failed call until another failure
	 * replaces it.
	 */
	private LastError lastError;

	@Override
	public String getBaseUrl() {
		// Every member operation shares this one URL and is told apart by the service-type string
		// given to post. Photo deletion is the exception and goes to Photo.action instead.
		return app.getBaseUrl() + "Member.action";
	}

	/**
	 * log in
	 */
	public void login(int snsType, final String nick, final String password, final ResultCallback2 callback) {
		// 세션 쿠키 초기화
		app.getCookieStore().clear();

		// Nick and password are added as the caller passed them; login does not run the password
		// through DesCipher the way signUp does.
		EncodedParams params = new EncodedParams();
		params.add("nick", nick);
		params.add("password", password);
		params.add("os", "0");
		params.add("store", StoreType.getType());

		// for language
		params.add("lang", app.getResources().getConfiguration().locale.toString());

		// for version
		try {
			// The version code comes from the package manager. If that lookup throws, the request
			// still goes out, just without a version parameter.
			PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			params.add("version", pInfo.versionCode);
		} catch (Exception e) {
			;
		}

		// The service type defaults to "login". Only a snsType equal to one of the three social
		// AuthType values switches to that service's sign-in operation. Any other value, including
		// unknown ones, falls back to password login.
		String serviceType = "login";
		if (snsType == MemberInfo.AuthType.GOOGLEPLUS.getValue()) {
			serviceType = "signInWithGooglePlus";
		} else if (snsType == MemberInfo.AuthType.FACEBOOK.getValue()) {
			serviceType = "signInWithFacebook";
		} else if (snsType == MemberInfo.AuthType.TWITTER.getValue()) {
			serviceType = "signInWithTwitter";
		}

		// On success this wrapper decrypts a session-encrypted payload. On failure it maps the
		// reason to a lastError code and saves the reason, extra and current time in the default
		// SharedPreferences. In both cases it then forwards the same Result object to the caller.
		ResultCallback2 listener = new ResultCallback2() {
			@Override
			public void onResult(final Result result) {

				if (result.success) {
					// Decryption overwrites result.extra in place, so the caller reads plain text;
					// a Result of any other type passes through untouched.
					if (result.type == Result.EncryptionType.SESSION.getValue()) {
						result.extra = decryptSessionBaseDes(result.extra);
					}
				} else {
					if ("no_password".equals(result.reason)) {
						setLastError(2, result.reason);
					} else if ("invalid_parameter".equals(result.reason)) {
						// For invalid_parameter, the server detail in extra becomes the message,
						// while the other known reasons keep the reason string itself. An unknown
						// or null reason reaches the last branch and stores the whole Result with
						// code -1.
						setLastError(2, result.extra);
					} else if ("error_not_found".equals(result.reason)) {
						setLastError(1000, result.reason);
					} else if ("error_not_verified".equals(result.reason)) {
						setLastError(1001, result.reason);
					} else if ("not_supported_version".equals(result.reason)) {
						setLastError(1003, result.reason);
					} else if ("error_server".equals(result.reason)) {
						setLastError(1, result.reason);
					} else if ("error_network".equals(result.reason)) {
						setLastError(3, result.reason);
					} else {
						setLastError(-1, result);
					}

					// 로그인 중에 에러가 나타난 기록을 XML 파일에 저장해 놓는다.
					PreferenceManager.getDefaultSharedPreferences(app).edit().putString("error.reason", result.reason)
							.putString("error.contents", result.extra).putString("error.date", DateUtil.now()).apply();
				}

				// The callback is optional; the error is still recorded and saved to preferences
				// when it is null.
				if (callback != null) {
					callback.onResult(result);
				}
			}
		};

		post(getBaseUrl(), serviceType, params, listener);
	}

	public void logout(ResultCallback2 callback) {
		post(getBaseUrl(), "logout", null, callback);
	}

	/**
	 * 사용자를 등록합니다.
	 */
	public void signUp(String email, String password, boolean force, ResultCallback2 callback) {
		String p = null;

		// The password goes through DesCipher.encryptOneWay, and that output is then encrypted by
		// a new DesCipher. If either step throws, the caller gets a failed Result with reason
		// "not_supported_encryption" and no request is sent.
		try {
			String oneWay = DesCipher.encryptOneWay(password);
			p = new DesCipher().encrypt(oneWay);

		} catch (Exception e) {
			app.logger.e("login(): error -> ", e.getMessage());

			if (callback != null) {
				callback.onResult(new Result(false, "not_supported_encryption"));
			}
			return;
		}

		// 비밀번호와 이메일을 파라미터로 설정함
		EncodedParams params = new EncodedParams();
		params.add("email", email);
		params.add("password", p);
		params.add("os", "0");
		params.add("version", app.getVersionCode());
		// force is sent as the text "true" or "false".
		params.add("force", Boolean.toString(force));

		// for language
		params.add("lang", app.getResources().getConfiguration().locale.toString());

		if ("nsc.cuckoo".equals("com.telderel")) {
			DeviceInfo device = new DeviceInfo();

			String mobile = device.getPhoneNumber(app.getBaseContext());
			String deviceId = device.getDeviceId(app.getBaseContext());

			params.add("mobile", encrypt(mobile));
			params.add("deviceId", encrypt(deviceId));
		}

		post(getBaseUrl(), "signUp", params, callback);
	}

	public void signUpWithGooglePlus(MemberDetails data, ResultCallback2 callback) {
		EncodedParams params;

		// One DesCipher instance encrypts both the device id and the password. Because post also
		// runs inside the try, any exception in this block is reported to the caller as
		// "exception-encryption".
		try {
			DesCipher des = new DesCipher();
			String authId = des.encrypt(data.getDeviceId());
			String authPass = des.encrypt(data.getPassword());

			params = new EncodedParams();
			params.add("email", data.getEmail());
			params.add("intro", data.getIntro());
			params.add("nick", data.getNick());
			// The birthday goes through the inherited encrypt helper, not through the DesCipher
			// used for authId and authPassword.
			params.add("birthday", encrypt(data.getBirthday()));
			params.add("authId", authId);
			params.add("authPassword", authPass);
			params.add("gender", data.getGender());
			params.add("os", "0");
			params.add("version", app.getVersionCode());

			// for language
			params.add("lang", app.getResources().getConfiguration().locale.toString());

			if ("nsc.cuckoo".equals("com.telderel")) {
				DeviceInfo device = new DeviceInfo();

				String mobile = device.getPhoneNumber(app.getBaseContext());
				String deviceId = device.getDeviceId(app.getBaseContext());

				params.add("mobile", encrypt(mobile));
				params.add("deviceId", encrypt(deviceId));
			}

			post(getBaseUrl(), "signUpWithGooglePlus", params, callback);
		} catch (Exception e) {
			logger.e(e.getMessage());
			if (callback != null) {
				callback.onResult(new Result(false, "exception-encryption"));
			}
		}
	}

	public void signUpWithFacebook(MemberDetails data, ResultCallback2 callback) {
		EncodedParams params;

		// This follows the same flow as signUpWithGooglePlus and differs only in the operation
		// name posted.
		try {
			// for facebook request auth ID
			DesCipher des = new DesCipher();
			String authId = des.encrypt(data.getDeviceId());
			String authPass = des.encrypt(data.getPassword());

			// registration with Facebook id
			params = new EncodedParams();
			params.add("email", data.getEmail());
			params.add("intro", data.getIntro());
			params.add("nick", data.getNick());
			params.add("birthday", encrypt(data.getBirthday()));
			params.add("authId", authId);
			params.add("authPassword", authPass);
			params.add("gender", data.getGender());
			params.add("os", "0");
			params.add("version", app.getVersionCode());

			// for language
			params.add("lang", app.getResources().getConfiguration().locale.toString());

			if ("nsc.cuckoo".equals("com.telderel")) {
				DeviceInfo device = new DeviceInfo();

				String mobile = device.getPhoneNumber(app.getBaseContext());
				String deviceId = device.getDeviceId(app.getBaseContext());

				params.add("mobile", encrypt(mobile));
				params.add("deviceId", encrypt(deviceId));
			}

			post(getBaseUrl(), "signUpWithFacebook", params, callback);
		} catch (Exception e) {
			logger.e(e.getMessage());
			if (callback != null) {
				callback.onResult(new Result(false, "exception-encryption"));
			}
		}

	}

	public void signUpWithTwitter(MemberDetails data, ResultCallback2 callback) {
		EncodedParams params;

		try {
			DesCipher des = new DesCipher();
			String authId = des.encrypt(data.getDeviceId());
			String authPass = des.encrypt(data.getPassword());

			// Unlike the other two social sign-ups, this one sends neither birthday nor gender.
			params = new EncodedParams();
			params.add("email", data.getEmail());
			params.add("intro", data.getIntro());
			params.add("nick", data.getNick());
			params.add("authId", authId);
			params.add("authPassword", authPass);
			params.add("os", "0");
			params.add("version", app.getVersionCode());

			// for language
			params.add("lang", app.getResources().getConfiguration().locale.toString());

			if ("nsc.cuckoo".equals("com.telderel")) {
				DeviceInfo device = new DeviceInfo();

				String mobile = device.getPhoneNumber(app.getBaseContext());
				String deviceId = device.getDeviceId(app.getBaseContext());

				params.add("mobile", encrypt(mobile));
				params.add("deviceId", encrypt(deviceId));
			}

			post(getBaseUrl(), "signUpWithTwitter", params, callback);
		} catch (Exception e) {
			logger.e(e.getMessage());
			if (callback != null) {
				callback.onResult(new Result(false, "exception-encryption"));
			}
		}

	}

	/**
	 * 지정된 조건의 회원을 조회합니다.
	 * 
	 * @param gender
	 *            검색할 이성 성별
	 * @param ageFrom
	 *            검색할 연령대 시작값
	 * @param ageTo
	 *            검색할 연령대 끝값
	 * @param pageNum
	 *            조회할 페이지 번호
	 */
	public void getMembers(int gender, int ageFrom, int ageTo, String countryCode, int pageNum, final MemberListCallback callback) {
		// The gender argument is sent under the key "sex" and the age bounds under ageMin and
		// ageMax; pageNum selects the page of results.
		EncodedParams params = new EncodedParams();
		params.add("sex", gender);
		params.add("ageMin", ageFrom);
		params.add("ageMax", ageTo);
		params.add("region", countryCode);
		params.add("page", pageNum);

		// On success, extra is parsed as a JSON array into List<MemberInfo>. On failure, the
		// reason is mapped into lastError and the callback receives null, so a null list signals
		// failure. A null Result matches neither branch, and then the callback is never called.
		post(getBaseUrl(), "getMembers", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				if (result != null && result.success) {
					// str2object
					Gson gson = new GsonBuilder().serializeNulls().create();
					// The anonymous TypeToken subclass keeps the generic List<MemberInfo> type,
					// which a plain class literal would lose to erasure.
					Type listType = new TypeToken<List<MemberInfo>>() {
					}.getType();
					List<MemberInfo> list = gson.fromJson(result.extra, listType);

					if (callback != null) {
						callback.onGetMemberList(list);
					}
				} else if (result != null) {
					app.logger.d("reason: %s", result.reason);

					// These reason strings ("server_error", "not_login") differ from those checked
					// in login. Any reason not listed maps to code 0, with extra as the message.
					if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else if ("not_login".equals(result.reason)) {
						setLastError(4, result.extra);
					} else {
						setLastError(0, result.extra);
					}

					if (callback != null) {
						callback.onGetMemberList(null);
					}
				}
			}

		});
	}

	/**
	 * 지정된 조건의 회원을 조회합니다.
	 * 
	 * @param searchKeyword
	 *            검색 키워드
	 * @param pageNum
	 *            조회할 페이지 번호
	 */
	public void searchMembers(String searchKeyword, int pageNum, final MemberListCallback callback) {
		EncodedParams params = new EncodedParams();
		params.add("keyword", searchKeyword);
		params.add("page", pageNum);

		// Same parsing and error mapping as getMembers, but the only filters are the keyword and
		// the page.
		post(getBaseUrl(), "searchMembers", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				if (result != null && result.success) {
					// str2object
					Gson gson = new GsonBuilder().serializeNulls().create();
					Type listType = new TypeToken<List<MemberInfo>>() {
					}.getType();
					List<MemberInfo> list = gson.fromJson(result.extra, listType);

					if (callback != null) {
						callback.onGetMemberList(list);
					}
				} else if (result != null) {
					app.logger.d("reason: %s", result.reason);

					if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else if ("not_login".equals(result.reason)) {
						setLastError(4, result.extra);
					} else {
						setLastError(0, result.extra);
					}

					if (callback != null) {
						callback.onGetMemberList(null);
					}
				}
			}

		});

	}

	public void getMemberInfo(int memberId, final MemberInfoListener listener) {
		EncodedParams params = new EncodedParams("memberId", memberId);

		// On success, extra goes straight to MemberInfo.getInstance without the session-decryption
		// check that getMemberDetails makes. On failure, the listener receives null rather than
		// the recorded error.
		post(getBaseUrl(), "getMemberInfo", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				logger.d("getMemberInfo.onResult()");
				if (result != null && result.success) {
					MemberInfo info = MemberInfo.getInstance(result.extra);

					if (listener != null) {
						listener.onGetMemberInfo(info);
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
						listener.onGetMemberInfo(null);
					}
				}

			}
		});
	}

	public void getMemberDetails(int memberId, final MemberDetailsListener listener) {
		EncodedParams params = new EncodedParams("memberId", memberId);

		post(getBaseUrl(), "getMemberDetails", params, new ResultCallback2() {
			@Override
			public void onResult(Result result) {

				// 조회 성공 여부에 따른 처리
				if (result != null && result.success && result.extra != null) {
					String json = null;

					// 응답 데이터 복호화
					if (result.type == Result.EncryptionType.SESSION.getValue()) {
						json = decryptSessionBaseDes(result.extra);
					} else {
						json = result.extra;
					}

					// JSON을 객체로 변환하고 콜백 메소드 호출
					MemberDetails detail = MemberDetails.getInstance(json);

					if (listener != null) {
						listener.onGetMemberDetails(detail);
					}
				} else if (result != null) {
					app.logger.d("reason: ", result.reason);

					if ("server_error".equals(result.reason)) {
						setLastError(1, result.extra);
					} else if ("invalid_parameter".equals(result.reason)) {
						setLastError(2, result.extra);
					} else if ("out".equals(result.reason)) {
						// The reason "out" gets its own code, 5, which only this method maps.
						setLastError(5, result.extra);
					} else {
						setLastError(0, result.extra);
					}

					// The listener receives the LastError stored just above, so onError always
					// sees this response's code.
					if (listener != null) {
						listener.onError(lastError);
					}
				}
			}
		});
	}

	/**
	 * 회원 정보 설정
	 */
	public void setMemberInfo(MemberDetails data, final ResultCallback2 callback) {
		// Birthday, hobby, interest and occupation pass through the inherited encrypt helper. The
		// other fields are sent as MemberDetails returns them.
		EncodedParams params = new EncodedParams();
		params.add("nick", data.getNick());
		params.add("gender", data.getGender());
		params.add("genderFavorite", data.getGenderFavorite());
		params.add("birthday", encrypt(data.getBirthday()));
		params.add("ethnicity", data.getEthnicity());
		params.add("bodyType", data.getBodyType());
		params.add("height", data.getHeight());
		params.add("personality", data.getPersonality());
		params.add("hobby", encrypt(data.getHobby()));
		params.add("interest", encrypt(data.getInterest()));
		params.add("education", data.getEducation());
		params.add("occupation", encrypt(data.getOccupation()));
		params.add("intro", data.getIntro());
		params.add("matchingAge", data.getMatchingAge());
		params.add("matchingBodyType", data.getMatchingBodyType());
		params.add("matchingHeight", data.getMatchingHeight());
		params.add("matchingPersonality", data.getMatchingPersonality());
		params.add("purpose", data.getPurpose());
		params.add("greeting", data.getGreeting());

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		// The referrer stored in the default SharedPreferences is added only when it is non-empty,
		// so requests without one carry no referrer key.
		if (!StringUtil.isEmpty(pref.getString("referrer", null))) {
			params.add("referrer", pref.getString("referrer", null));
		}

		// This wrapper only decrypts session payloads and never touches lastError. When the
		// callback is null, the result is dropped without being decrypted.
		final ResultCallback2 listener = new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				if (callback != null) {
					if (result.success) {
						if (result.type == Result.EncryptionType.SESSION.getValue()) {
							result.extra = decryptSessionBaseDes(result.extra);
						}
					}

					callback.onResult(result);
				}
			}

		};

		post(getBaseUrl(), "setMemberInfo", params, listener);

	}

	public void getMyInfo(final MemberDetailsListener listener) {

		// Unlike getMemberDetails, a success with no usable payload still reaches
		// onGetMemberDetails, just with a null MemberDetails, rather than onError.
		post(getBaseUrl(), "getMyInfo", null, new ResultCallback2() {

			@Override
			public void onResult(Result result) {

				// 조회 성공 여부에 따른 처리
				if (result != null && result.success) {

					// 응답 데이터 복호화
					String json;
					if (result.type == Result.EncryptionType.SESSION.getValue()) {
						json = decryptSessionBaseDes(result.extra);
					} else {
						json = result.extra;
					}

					// JSON을 객체로 변환하고 콜백 메소드 호출
					MemberDetails detail = null;
					// MemberDetails.getInstance is skipped whenever json is null.
					if (json != null) {
						detail = MemberDetails.getInstance(json);
					}

					if (listener != null) {
						listener.onGetMemberDetails(detail);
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
						listener.onError(lastError);
					}
				}
			}
		});
	}

	/**
	 * 지정된 이메일로 그로부터 사용자의 신규 비밀번호를 생성하도록 요청합니다.
	 */
	public void requestNewPassword(String email, ResultCallback2 callback) {

		// Only the email is sent, and the raw Result reaches the callback with no error mapping.
		EncodedParams params = new EncodedParams("email", email);

		post(getBaseUrl(), "requestNewPassword", params, callback);
	}

	/**
	 * 기본 이미지를 선택(저장)한다.
	 */
	public void setDefaultPhoto(final int photoId, final ResultCallback2 callback) {
		// Callers select the photo by id here; the URL overload below sends photoId -1 instead.
		EncodedParams params = new EncodedParams("photoId", photoId);

		post(getBaseUrl(), "setDefaultPhoto", params, callback);
	}

	public void setDefaultPhoto(final String photoUrl, final ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("photoUrl", photoUrl);
		// A photoId of -1 is sent together with the URL in place of a real id.
		params.add("photoId", -1);

		post(getBaseUrl(), "setDefaultPhoto", params, callback);
	}

	/**
	 * 지정된 사진을 삭제한다.
	 */
	public void deletePhoto(final int photoId, final boolean force, final ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("photoId", photoId);

		// force is sent as 1 only when it is true; otherwise the key is left out entirely rather
		// than sent as 0.
		if (force) {
			params.add("force", 1);
		}

		post(app.getBaseUrl() + "Photo.action", "deletePhoto", params, callback);
	}

	public void deletePhoto(final String photoUrl, final boolean force, final ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("photoUrl", photoUrl);
		params.add("photoId", -1);

		if (force) {
			params.add("force", 1);
		}

		post(app.getBaseUrl() + "Photo.action", "deletePhoto", params, callback);
	}

	public void deleteAccount(int account, ResultCallback2 callback) {
		// The account value is sent as given, and the callback receives the server Result
		// unchanged.
		EncodedParams params = new EncodedParams("account", account);

		post(getBaseUrl(), "deleteAccount", params, callback);
	}

	public void getAuthTypeList(ResultCallback2 callback) {
		post(getBaseUrl(), "getAuthTypeList", null, callback);
	}

	public void setLocation(boolean ipOnly, final ResultCallback2 callback) {
		final GeoCoder coder = new GeoCoder(app.getBaseContext());
		// Location sources are tried in order: the app's last location, then GeoCoder.getLocation,
		// then the IP-address lookup. Passing ipOnly=true skips the first two.
		Location location = null;

		if (!ipOnly) {
			location = app.getLastLocation();
			if (location == null) {
				location = coder.getLocation();
			}
		}

		if (location == null) {
			// On the IP path, a successful lookup supplies the address in extra and the Location
			// as the object extra. A failed lookup sends the caller "no_location" and posts
			// nothing.
			coder.getLocationByIpAddress(new ResultCallback2() {

				@Override
				public void onResult(Result result) {
					logger.d("아이피 주소로 위치 정보 구함: %s", Boolean.toString(result.success));

					if (result.success) {
						String address = result.getExtra();
						logger.d("address: %s", address);

						Location location = (Location) result.getObjectExtra();
						// Locale.US keeps a dot as the decimal separator, and %f prints six
						// decimals. For example, latitude 37.5 and longitude 127 become
						// "37.500000,127.000000" before encryption.
						String str = String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
						String loc = encrypt(str);
						logger.d("location: %s", loc);

						EncodedParams params = new EncodedParams();
						params.add("location", loc);
						params.add("address", address);

						post(getBaseUrl(), "setLocation", params, callback);
					} else {
						if (callback != null) {
							callback.onResult(new Result(false, "no_location"));
						}
					}
				}

			});
		} else {
			// Coordinates are formatted and encrypted before reverse geocoding starts. The post
			// happens once getCountryAndCity reports back.
			final String str = String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
			final String loc = encrypt(str);

			coder.getCountryAndCity(location, new ResultCallback2() {

				@Override
				public void onResult(Result result) {
					// The address is read from extra without checking result.success, so this path
					// always posts setLocation, whatever the geocoding outcome.
					String address = result.getExtra();
					logger.d("address: %s", address);

					EncodedParams params = new EncodedParams();
					params.add("location", loc);
					params.add("address", address);

					post(getBaseUrl(), "setLocation", params, callback);
				}
			});
		}
	}

	public void searchRegion(String region, ResultCallback2 callback) {
		// The region text is sent as given and the Result goes to the caller unchanged.
		EncodedParams params = new EncodedParams("region", region);

		post(getBaseUrl(), "searchRegion", params, callback);
	}

	/**
	 * 새로운 정보를 읽어들이도록 서버에 요청한다.
	 */
	public void reloadCache(int memberId, ResultCallback2 callback) {
		// reloadCache, kickout, toggleGender and deleteProfile all send only memberId, each under
		// its own operation name, and forward the raw Result.
		EncodedParams params = new EncodedParams();
		params.add("memberId", memberId);

		post(getBaseUrl(), "reloadCache", params, callback);
	}

	/**
	 * 계정이지만 관리자 권한으로 탈퇴 시킨다.
	 */
	public void kickout(int memberId, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("memberId", memberId);

		post(getBaseUrl(), "kickout", params, callback);
	}

	/**
	 * 동성 프로파일을 이성으로 전환하고 이성 프로파일을 동성으로 전환한다.
	 */
	public void toggleGender(int memberId, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("memberId", memberId);

		post(getBaseUrl(), "toggleGender", params, callback);
	}

	/**
	 * 프로파일 정보를 삭제한다.
	 */
	public void deleteProfile(int memberId, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("memberId", memberId);

		post(getBaseUrl(), "deleteProfile", params, callback);
	}

	public void sendCube(int memberId, int amount, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("memberId", memberId);
		// amount is sent exactly as passed.
		params.add("amount", amount);

		post(getBaseUrl(), "sendCube", params, callback);
	}

	public void getProvince(ResultCallback2 callback) {
		post(getBaseUrl(), "getProvince", null, callback);
	}

	public void getCity(String keyword, ResultCallback2 callback) {
		// The keyword is passed unchanged, and any filtering of cities by it is left to the
		// server.
		EncodedParams params = new EncodedParams("keyword", keyword);

		post(getBaseUrl(), "getCity", params, callback);
	}

	public LastError getLastError() {
		// Returns null until the first failure has been recorded on this instance.
		return lastError;
	}

	/**
	 * This overload stores a plain message. The Result overload below is used by login for reasons
	 * it does not recognise.
	 */
	public void setLastError(int code, String message) {
		lastError = new LastError(code, message);
	}

	public void setLastError(int code, Result result) {
		lastError = new LastError(code, result);
	}
}

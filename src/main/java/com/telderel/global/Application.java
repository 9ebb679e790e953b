/*
 * Holds the process-wide state behind getInstance. onCreate opens the talk database and the cookie
 * store, then sets up icons, permissions, Parse and the visibility tracker. The URL getters
 * resolve each address in order: developer setting, then the setter's value, then the default. The
 * auth token and the last location live in the default shared preferences, while cube, admin mode,
 * ad settings and notice fields are kept only in memory. A synchronized list tracks the open
 * screens so terminate can finish them all.
 */
package com.telderel.global;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import com.common.helpers.AppLogger;
import com.facebook.ads.NativeAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.karumi.dexter.Dexter;
import com.loopj.android.http.PersistentCookieStore;
import com.parse.Parse;
import com.shamanland.fonticon.FontIconTypefaceHolder;
import com.telderel.R;
import com.telderel.session.TalkDatabase;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The app object: the shared logger, the local talk database, the server addresses, the auth
 * token and the session state that every screen reads.
 */
public class Application extends android.app.Application
{
	private static final String DEFAULT_BASE_URL = "https://app.example/service/";
	private static final String DEFAULT_PHOTO_URL = "https://images.example/";
	private static final String TRACKING_ID = "YOUR_GA_TRACKING_ID";
	private static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";

	/**
	 * Set in the constructor, which the platform runs before onCreate, so getInstance returns null
	 * only before the app object exists.
	 */
	private static Application instance;

	public AppLogger logger = new AppLogger();
	public TalkDatabase database;

	private PersistentCookieStore cookieStore;
	private Tracker tracker;

	// null means the built-in default
	private String baseUrl;
	private String urlPhoto;
	private String urlPhotoUploading;
	private String urlPurchase;

	/**
	 * Every access synchronizes on this list itself.
	 */
	private final List<Activity> activities = new ArrayList<>();

	/**
	 * Kept only in memory, so cube and admin mode start at 0 and false each time the process
	 * starts.
	 */
	private int cube;
	private boolean adminMode;
	private String lastError;

	private List<NativeAd> adList;
	private int adIntervalCountForFun = 10;
	private int adIntervalCountForMember = 10;
	private String funNoticeUrl;
	private String funNoticeTitle;

	public Application()
	{
		instance = this;
	}

	public static Application getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here and not in field initializers because both need the app context, which is
		// not attached yet when the constructor runs.
		database = new TalkDatabase(this);
		cookieStore = new PersistentCookieStore(this);

		// Order of setup: Parse reads getBaseUrl() once at this point, so a later change to the
		// developer server setting reaches Parse only after the app restarts.
		FontIconTypefaceHolder.init(getAssets(), "fonts/icons.ttf");
		Dexter.initialize(this);
		// Parse objects (error and debug reports) go to the service's own server
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(PARSE_APPLICATION_ID)
				.server(getBaseUrl() + "parse/")
				.build());

		// A fresh tracker resets the shared started count to zero before any screen starts.
		registerActivityLifecycleCallbacks(new AppVisibilityTracker());
	}

	//==============================================================================================
	//     서버 주소: 개발자 설정(<package>.dev_settings)이 먼저, 없으면 기본값
	//==============================================================================================
	public String getBaseUrl()
	{
		// Example: with dev_server_url unset and setBaseUrl never called, the default comes back.
		// After setBaseUrl(x), x comes back unless the developer setting holds a non-empty value.
		return devSetting("dev_server_url", baseUrl == null ? DEFAULT_BASE_URL : baseUrl);
	}

	public void setBaseUrl(String url)
	{
		baseUrl = url;
	}

	/**
	 * Where attached files and photos are read.
	 */
	public String getBaseFileUrl()
	{
		// This getter and getBasePhotoUrl share the dev_server_url_photo key, so one developer
		// setting redirects both reading and uploading of photos.
		return devSetting("dev_server_url_photo", urlPhoto == null ? DEFAULT_PHOTO_URL : urlPhoto);
	}

	public void setUrlPhoto(String url)
	{
		urlPhoto = url;
	}

	/**
	 * Where profile photos are uploaded.
	 */
	public String getBasePhotoUrl()
	{
		return devSetting("dev_server_url_photo", urlPhotoUploading == null ? DEFAULT_PHOTO_URL : urlPhotoUploading);
	}

	public void setUrlPhotoUploading(String url)
	{
		urlPhotoUploading = url;
	}

	public String getBasePurchaseUrl()
	{
		// With nothing set, purchases go to the same default as getBaseUrl.
		return devSetting("dev_server_url_purchase", urlPurchase == null ? DEFAULT_BASE_URL : urlPurchase);
	}

	public void setUrlPurchase(String url)
	{
		urlPurchase = url;
	}

	private String devSetting(String key, String defaultValue)
	{
		// The developer settings are read on every call, so a change takes effect at the next
		// getter call without a restart. An empty stored value counts as unset.
		String value = getSharedPreferences(getPackageName() + ".dev_settings", Context.MODE_PRIVATE).getString(key, null);
		return StringUtil.isEmpty(value) ? defaultValue : value;
	}

	//==============================================================================================
	//     인증
	//==============================================================================================
	public PersistentCookieStore getCookieStore()
	{
		return cookieStore;
	}

	public String getAuthToken()
	{
		// Null when no token is stored. Because putString with null removes the key,
		// setAuthToken(null) makes this return null again.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("authToken", null);
	}

	public void setAuthToken(String authToken)
	{
		// apply writes to disk in the background but updates the in-memory preferences at once, so
		// an immediate getAuthToken sees the new value.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("authToken", authToken).apply();
	}

	//==============================================================================================
	//     앱 정보
	//==============================================================================================
	public int getVersionCode()
	{
		PackageInfo info = getPackageInfo();
		// 0 here, and an empty string in getVersion, stand for an unknown version when the package
		// lookup fails.
		return info == null ? 0 : info.versionCode;
	}

	public String getVersion()
	{
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	private PackageInfo getPackageInfo()
	{
		try
		{
			// Returns null on NameNotFoundException, so both version getters fall back instead of
			// throwing.
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public Context getThemeContext(Context context)
	{
		// Wraps any context in the app theme, so views inflated through the wrapper use
		// Theme_Telderel whatever the caller's own theme is.
		return new ContextThemeWrapper(context, R.style.Theme_Telderel);
	}

	/**
	 * The last location MainActivity stored, or null when none was stored.
	 */
	public Location getLastLocation()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both keys must be present; one without the other gives null rather than a half-filled
		// location.
		if (!prefs.contains("location.lat") || !prefs.contains("location.lng"))
		{
			return null;
		}
		Location location = new Location("");
		// Coordinates are stored as the raw long bits of the double, so longBitsToDouble restores
		// the exact value. The 0 defaults are never used because both keys were checked above.
		location.setLatitude(Double.longBitsToDouble(prefs.getLong("location.lat", 0)));
		location.setLongitude(Double.longBitsToDouble(prefs.getLong("location.lng", 0)));
		return location;
	}

	//==============================================================================================
	//     세션 상태
	//==============================================================================================
	public int getCube()
	{
		return cube;
	}

	public void setCube(int cube)
	{
		this.cube = cube;
	}

	public boolean isAdminMode()
	{
		return adminMode;
	}

	public void setAdminMode(boolean adminMode)
	{
		this.adminMode = adminMode;
	}

	public void setLastError(String lastError)
	{
		this.lastError = lastError;
	}

	//==============================================================================================
	//     광고, 공지
	//==============================================================================================
	public List<NativeAd> getAdList()
	{
		// Null until setAdList is called.
		return adList;
	}

	public void setAdList(List<NativeAd> adList)
	{
		this.adList = adList;
	}

	public int getAdIntervalCountForFun()
	{
		return adIntervalCountForFun;
	}

	public void setAdIntervalCountForFun(int count)
	{
		adIntervalCountForFun = count;
	}

	public int getAdIntervalCountForMember()
	{
		return adIntervalCountForMember;
	}

	public void setAdIntervalCountForMember(int count)
	{
		adIntervalCountForMember = count;
	}

	public String getFunNoticeUrl()
	{
		return funNoticeUrl;
	}

	public void setFunNoticeUrl(String url)
	{
		funNoticeUrl = url;
	}

	public String getFunNoticeTitle()
	{
		return funNoticeTitle;
	}

	public void setFunNoticeTitle(String title)
	{
		funNoticeTitle = title;
	}

	//==============================================================================================
	//     열린 화면 목록
	//==============================================================================================
	public void addActivity(Activity activity)
	{
		synchronized (activities)
		{
			// Duplicates are not checked, so a screen added twice is listed twice, and each
			// removeActivity call takes out only its first entry.
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity)
	{
		synchronized (activities)
		{
			activities.remove(activity);
		}
	}

	public int getActivityCount()
	{
		synchronized (activities)
		{
			return activities.size();
		}
	}

	/**
	 * The position of the first open screen of this class, or -1.
	 */
	public int indexOfActivity(Class<?> activityClass)
	{
		synchronized (activities)
		{
			for (int i = 0; i < activities.size(); i++)
			{
				// Compares exact classes, so a subclass of activityClass does not match. Example:
				// with screens [A, B, A] open, indexOfActivity(A) is 0.
				if (activities.get(i).getClass().equals(activityClass))
				{
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Closes every open screen.
	 */
	public void terminate()
	{
		List<Activity> open;
		synchronized (activities)
		{
			// Copies the list under the lock and finishes the screens outside it, so the loop
			// neither holds the lock nor walks the live list while screens close.
			open = new ArrayList<>(activities);
		}
		for (Activity activity : open)
		{
			activity.finish();
		}
	}

	//==============================================================================================
	//     분석
	//==============================================================================================
	public boolean isSupportGoogleAnalytics()
	{
		return true;
	}

	public synchronized Tracker getTracker()
	{
		// Created on first use and kept. The method is synchronized so that two threads cannot
		// each create a tracker.
		if (tracker == null)
		{
			tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		}
		return tracker;
	}

	/**
	 * Wipes the app's data, as the server's "clear" push asks.
	 */
	public void clearApplicationUserData()
	{
		((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
	}
}

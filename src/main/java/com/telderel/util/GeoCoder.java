/*
 * Converts between device position, coordinates and place names using three sources: the platform
 * LocationManager and Geocoder, a remote JSON geocoding service over HTTP, and an IP-based
 * geolocation lookup. Results come back through callbacks. GeoListener handles
 * address-to-coordinates, and ResultCallback2 handles the rest, with a Result carrying a success
 * flag, a text extra and an object extra. getCountryAndCity reads the platform Geocoder's address
 * lines and, when either is missing, falls back to getAddressFromLocation. getLocationByAddress
 * runs on its own thread, while the two HTTP lookups use the async client on the main thread and
 * the synchronous one elsewhere.
 */
package com.telderel.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.common.helpers.AppLogger;
import com.common.helpers.UiHelper;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.global.Application;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  geo coding utility
 */

public class GeoCoder {
    /**
     * Used for runtime permission checks, the location system service and the platform Geocoder.
     */
    private Context context;
    private AppLogger logger;

    public GeoCoder(Context context) {
        this.context = context;

        logger = Application.getInstance().logger;
    }

    /**
     * Listener for getLocationByAddress; its methods are called on that method's worker thread,
     * never on the caller's.
     */
    public interface GeoListener {
        void onFoundLocation(double lat, double lng);
        void onError(String message);
    }

    /**
     * Returns the provider's last cached fix without requesting a new one. Returns null when
     * neither location permission is granted on API 23 and later, when no provider qualifies, or
     * when nothing is cached.
     */
    public Location getLocation() {
        Location result = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            String bestProviderName = getBestProviderName(context);

            if (bestProviderName != null) {
                LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

                result = locationManager.getLastKnownLocation(bestProviderName);
            }
        }

        return result;
    }

    /**
     * Converts the cached fix to map coordinates; the result is null whenever getLocation gives
     * null.
     */
    public LatLng getLatLng() {
        Location location = getLocation();
        return location == null ? null :
                new LatLng(location.getLatitude(), location.getLongitude());
    }

    public void getCountryAndCity(Location location, final ResultCallback2 callback) {
        // Shared with the fallback callback below, which sets its success flag and extra before
        // passing it on.
        final Result result = new Result(false);

        if (location == null) {
            if (callback != null) {
                callback.onResult(new Result(false, "no_location"));
            }
        } else {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;

            try {
                logger.d("location=(lat: %f, lng: %f)", location.getLatitude(), location.getLongitude());

                // Asks for at most one address; this call blocks until the platform geocoder
                // answers or fails.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if ((addresses == null) || (addresses.size() == 0) || (addresses.get(0) == null)) {
                    if (callback != null) {
                        callback.onResult(new Result(false, "no_location"));
                    }
                } else {
                    // Line index 1 is taken as country and index 2 as city. getAddressLine gives
                    // null when the address has fewer lines, which sends the lookup to the
                    // fallback.
                    String country = addresses.get(0).getAddressLine(1);
                    String city = addresses.get(0).getAddressLine(2);

                    if ((country != null) && (city != null)) {
                        result.extra = city + ", " + country;
                        result.success = true;

                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }

                    // This test is the exact complement of the one above, so only one of the two
                    // branches runs for each lookup.
                    if ((country == null) || (city == null)) {
                        getAddressFromLocation(location.getLatitude(), location.getLongitude(), new ResultCallback2() {
                            @Override
                            public void onResult(Result r) {
                                // On success, objectExtra holds the Address that
                                // getAddressFromLocation filled in.
                                result.success = r.success;

                                if (r.success) {
                                    Address address = (Address)r.objectExtra;

                                    result.extra = String.format(
                                            "",
                                            address.getLocality(),
                                            address.getAdminArea(),
                                            address.getCountryName());
                                }

                                if (callback != null) {
                                    callback.onResult(result);
                                }
                            }
                        });
                    }
                }
            } catch (IOException e) {
                // Geocoder raises IOException on network or other I/O problems, and the callback
                // then gets a bare failure with no message.
                e.printStackTrace();

                if (callback != null) {
                    callback.onResult(new Result(false));
                }
            }
        }
    }

    /**
     * 주소로부터 현재 위치 추적
     * @param address the address.
     */
    public void getLocationByAddress(String address, final GeoListener callback) {
        // A local class, so the blocking HTTP request and the JSON parsing run on a separate
        // thread, capturing callback from the enclosing call.
        class LocationByAddressRunnable implements Runnable {
            private String address = null;

            public LocationByAddressRunnable(String address) {
                // A null or empty input leaves address null; URLEncoder.encode then throws, and
                // the catch below reports it through onError.
                if (!StringUtil.isEmpty(address)) {
                    this.address = address.trim();
                }
            }

            @Override
            public void run() {
                // With no listener there is nowhere to report, so the request is skipped entirely.
                if (callback == null) {
                    return;
                }

                logger.d("LocationByAddressRunnable::address-%s", address);

                StringBuilder stringBuilder = new StringBuilder();
                try {
                    // Form-encodes the text for the query string; for example 'Main St' becomes
                    // 'Main+St'.
                    address = URLEncoder.encode(address, "UTF-8");

                    HttpPost httppost = new HttpPost("http://maps.google.com/maps/api/geocode/json?address=" + address + "&sensor=false");
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse response;

                    stringBuilder = new StringBuilder();
                    response = client.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    int b;

                    // Each byte becomes one char, with no charset decoding.
                    while ((b = stream.read()) != -1) {
                        stringBuilder.append((char) b);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Request or encoding failures report the exception message and stop before
                    // parsing.
                    callback.onError(e.getMessage());
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(stringBuilder.toString());
                    double lng, lat;

                    try {
                        // An empty results array reports 'not_found'. A missing key, or a missing
                        // nested geometry.location, throws JSONException, which is caught just
                        // below.
                        JSONArray array = (JSONArray) jsonObject.get("results");

                        if ((array == null) || (array.length() == 0)) {
                            callback.onError("not_found");
                        } else {
                            // Coordinates come from the first result only.
                            lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                                    .getJSONObject("geometry").getJSONObject("location")
                                    .getDouble("lng");
                            lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                                    .getJSONObject("geometry").getJSONObject("location")
                                    .getDouble("lat");

                            // Latitude is passed first, matching the listener's parameter order.
                            callback.onFoundLocation(lat, lng);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(e.getMessage());
                    }
                } catch (JSONException e) {
                    // Reached when the response body is not a JSON object.
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }
        }

        // Starts a new thread for each call and does not wait for it, so the method returns before
        // any callback.
        Thread loadThread = new Thread(new LocationByAddressRunnable(address));
        loadThread.start();
    }

    /**
     * IP 주소로부터 현재 위치 추적
     */
    public void getLocationByIpAddress(final ResultCallback2 callback) {
        // Resolves an approximate Location and a 'city,country' text from the device's public IP,
        // delivered as objectExtra and extra of a successful Result.
        logger.d("getLocationByIpAddress()");

        // On the main thread the async client returns at once and calls the handler later.
        // Elsewhere, SyncHttpClient completes the request and runs the handler before get returns.
        AsyncHttpClient client = UiHelper.isMainThread() ? new AsyncHttpClient() : new SyncHttpClient();

        try {
            // The timeout is 5 seconds, given in milliseconds.
            client.setTimeout(5 * 1000);
            client.get("http://ipinfo.io/geo", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String contents = new String(responseBody);

                    logger.d("contents: %s", contents);

                    // An empty body ends with no callback at all.
                    if (!"".equals(contents) && contents.length() != 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(contents);
                            String loc = jsonObject.getString("");
                            Location l = null;

                            // Fields 0 and 1 of loc, as split by StringUtil.getCsv, become
                            // latitude and longitude; an empty loc leaves l null.
                            if (!StringUtil.isEmpty(loc)) {
                                l =  new Location("");
                                l.setLatitude(Double.parseDouble(StringUtil.getCsv(loc, 0)));
                                l.setLongitude(Double.parseDouble(StringUtil.getCsv(loc, 1)));
                            }

                            // City and country are joined with a comma and no space, for example
                            // 'Seoul,KR'; a JSON-null city leaves just the country.
                            String extra = (jsonObject.isNull("city") ? "" : jsonObject.getString("city") + ",") +
                                    jsonObject.getString("country");

                            // Success needs both a location and non-empty text; if either is
                            // missing, the callback is not called.
                            if ((l != null) && !StringUtil.isEmpty(extra) && (callback != null)) {
                                Result result = new Result(true);

                                result.setExtra(extra);
                                result.setObjectExtra(l);

                                callback.onResult(result);
                            }
                        } catch (JSONException e) {
                            logger.e("getLocationByIpAddress(): error -> %s", e.getMessage());

                            if (callback != null) {
                                callback.onResult(new Result(false));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // HTTP error statuses and network failures, including the timeout, report a
                    // bare failure.
                    logger.e("getLocationByIpAddress(): error -> %s", error.getMessage());

                    if (callback != null) {
                        callback.onResult(new Result(false));
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while setting up the request are only logged, and the callback is not
            // invoked.
            logger.e("getLocationByIpAddress(): error -> %s", e.getMessage());
        }
    }

    /**
     * 위치로부터 주소 가져오기
     */
    public void getAddressFromLocation(double lat, double lng, final ResultCallback2 callback) {
        // Reverse-geocodes coordinates through the HTTP service into an Address holding country,
        // admin area and locality, passed as objectExtra on success.
        logger.d("getAddressFromLocation()");

        // Declared final so the response handler can fill it field by field; the same instance is
        // handed back in the Result.
        final Address address = new Address(Locale.getDefault());
        String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng={latlng}&sensor=false";

        url = url.replace("{latlng}", String.format(Locale.getDefault(),
                "",
                lat, lng));

        logger.d("url: %s", url);

        // Uses the same main-thread client choice and 5-second timeout as getLocationByIpAddress.
        AsyncHttpClient client = UiHelper.isMainThread() ? new AsyncHttpClient() : new SyncHttpClient();

        try {
            if ("org.example.app".equals("com.telderel")) {
                client.addHeader("Accept-Language", "");
            }

            client.setTimeout(5 * 1000);
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String contents = new String(responseBody);

                    // An empty body gives no callback.
                    if (!"".equals(contents) && contents.length() != 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(contents);

                            // Only the first result's components are scanned; an empty or missing
                            // results array throws JSONException and reports failure.
                            JSONArray jsonArray = jsonObject.getJSONArray("results")
                                    .getJSONObject(0)
                                    .getJSONArray("address_components");

                            int len = jsonArray.length();
                            boolean continueLoop = true;
                            int i = 0;

                            while (i < len && continueLoop) {
                                JSONObject component = jsonArray.getJSONObject(i);

                                JSONArray types = component.getJSONArray("types");
                                String type = null;

                                if (types != null && types.length() > 0) {
                                    // Only the first listed type of each component decides which
                                    // field it fills.
                                    type = types.getString(0);
                                }

                                // While the loop is still running, a later component of a type
                                // already seen overwrites the earlier value.
                                if ("country".equals(type)) {
                                    address.setCountryName(component.getString("long_name"));
                                } else if ("administrative_area_level_1".equals(type)) {
                                    address.setAdminArea(component.getString("long_name"));
                                } else if ("locality".equals(type)) {
                                    address.setLocality(component.getString("long_name"));
                                }

                                // Scanning stops as soon as all three fields are set, so
                                // continueLoop being false means the Address is complete.
                                if ((address.getCountryName() != null) &&
                                        (address.getAdminArea() != null) &&
                                        (address.getLocality() != null)) {
                                    continueLoop = false;
                                }

                                i ++;
                            }

                            // If any of the three fields is still missing after the last
                            // component, the method reports failure.
                            if ((!continueLoop) && (callback != null)) {
                                Result result = new Result(true);

                                result.setObjectExtra(address);

                                callback.onResult(result);
                            } else if (callback != null) {
                                callback.onResult(new Result(false));
                            }
                        } catch (JSONException e) {
                            logger.e("getAddressFromLocation(): error -> %s", e.getMessage());

                            if (callback != null) {
                                callback.onResult(new Result(false));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    logger.e("getAddressFromLocation(): error -> %s", error.getMessage());

                    if (callback != null) {
                        callback.onResult(new Result(false));
                    }
                }
            });
        } catch (Exception e) {
            logger.e("getAddressFromLocation(): error -> %s", e.getMessage());
        }
    }

    /**
     * Picks only among enabled providers (second argument true), for coarse, low-power, cost-free
     * fixes without altitude, bearing or speed. It may return null, which getLocation treats as no
     * location.
     */
    private static String getBestProviderName(Context context) {
        Criteria criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setSpeedRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.getBestProvider(criteria, true);
    }

}

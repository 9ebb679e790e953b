/*
 * Wraps the item endpoint by sending named actions through the inherited post() to the app's base
 * URL plus "Item.action". The two list queries use Gson to parse the JSON in a successful result's
 * extra field and hand the list to a listener. On failure they store a LastError and hand the
 * listener null. The other calls pass their ResultCallback2 straight to post(). lastError keeps
 * only the most recent failure.
 */
package com.telderel.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telderel.domain.Item;
import com.telderel.domain.LastError;
import com.telderel.domain.Product;
import com.telderel.domain.Result;
import com.telderel.listener.ItemListListener;
import com.telderel.listener.ProductListListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.util.DeviceInfo;

import java.lang.reflect.Type;
import java.util.List;

public class ItemApi extends BaseApi {
	
	private LastError lastError = null;
	
	@Override
	protected String getBaseUrl() {
		return app.getBaseUrl() + "Item.action";
	}

	/**
	 * This replaces any earlier error, and nothing here clears it after a later success.
	 */
	public void setLastError(int errorCode, String msg) {
		lastError = new LastError(errorCode, msg);
	}
	
	public void getItemList(final ItemListListener listener) {
		post(getBaseUrl(), "getItemList", null, new ResultCallback2() {

			@Override
			public void onResult(Result result) {
				// A null result matches neither branch, so the listener is not called at all.
				if(result != null && result.success) {
					Gson gson = new GsonBuilder().serializeNulls().create();
					// The anonymous TypeToken subclass keeps the List<Item> element type, which
					// erasure would otherwise lose, so Gson builds Item objects rather than
					// generic maps.
					Type listType = new TypeToken<List<Item>>() {}.getType();
					List<Item> itemList = gson.fromJson(result.extra, listType);
					if(listener != null) {
						listener.onGetItemList(itemList);
					}
				}
				else if(result != null) {
					app.logger.d("reason: ", result.reason);
					if("server_error".equals(result.reason)) {
						// 1: server_error
						setLastError(1, result.extra);
					}
					else if("invalid_parameter".equals(result.reason)) {
						// 2: invalid_parameter
						setLastError(2, result.extra);
					}
					else {
						// 0: error
						setLastError(0, result.extra);
					}
					if(listener != null) {
						// Null here tells the listener that the call failed, and the reason is
						// stored in lastError.
						listener.onGetItemList(null);
					}
				}
			}
			
		});
	}
	
	public void getCube(ResultCallback2 callback) {
		post(getBaseUrl(), "getCube", null, callback);
	}
	
	/**
	 * itemId and count are sent as given, with no range checks here.
	 */
	public void buyItem(int itemId, int count, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("itemId", itemId);
		params.add("count", count);
		post(getBaseUrl(), "buyItem", params, callback);
	}
	
	/**
	 * This follows the same flow as getItemList, with lang as the only parameter and Product as
	 * the element type.
	 */
	public void getProductList(String lang, final ProductListListener listener) {
		post(getBaseUrl(), "getProductList", new EncodedParams("lang", lang), 
			new ResultCallback2() {

				@Override
				public void onResult(Result result) {
					if(result != null && result.success) {
						Gson gson = new GsonBuilder().serializeNulls().create();
						Type listType = new TypeToken<List<Product>>() {}.getType();
						List<Product> productList = gson.fromJson(result.extra, listType);
						if(listener != null) {
							listener.onGetProductList(productList);
						}
					}
					else if(result != null) {
						app.logger.d("reason: ", result.reason);
						if("server_error".equals(result.reason)) {
							// 1: server_error
							setLastError(1, result.extra);
						}
						else if("invalid_parameter".equals(result.reason)) {
							// 2: invalid_parameter
							setLastError(2, result.extra);
						}
						else {
							// 0: error
							setLastError(0, result.extra);
						}
						if(listener != null) {
							listener.onGetProductList(null);
						}
					}
				}
			});
	}
	
	public void exchangeCandyIntoCube(ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		DeviceInfo info = new DeviceInfo();
		// The device's phone number and device ID are read through the application context, and
		// each is passed through encrypt() before being sent.
		String phone = info.getPhoneNumber(app.getBaseContext());
		String deviceId = info.getDeviceId(app.getBaseContext());
		params.add("mobile", encrypt(phone));
		params.add("deviceId", encrypt(deviceId));
		post(getBaseUrl(), "exchangeCandyIntoCube", params, callback);
	}
}

/*
 * Posts purchase requests to Purchase.action under the app's separate purchase base URL,
 * forwarding raw Results. purchaseItem sends data unchanged and the signature's bytes, taken in
 * the platform default charset, passed through Base64.encode; consumeItem sends only the order id.
 */
package com.telderel.api;

import com.telderel.domain.LastError;
import com.telderel.callback.ResultCallback2;
import com.telderel.helper.error.Base64;

/**
 * 구매와 관련된 웹서버 API 호출 서비스
 * 
 */
public class PurchaseService extends BaseApi {
	private LastError lastError = null;

	@Override
	public String getBaseUrl() {
		return app.getBasePurchaseUrl() + "Purchase.action";
	}

	public void purchaseItem(String data, String signature, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("data", data);
		params.add("signature", Base64.encode(signature.getBytes()));

		post(getBaseUrl(), "purchaseItem", params, callback);
	}

	public void consumeItem(String orderId, ResultCallback2 callback) {
		EncodedParams params = new EncodedParams();
		params.add("orderId", orderId);

		post(getBaseUrl(), "consumeItem", params, callback);
	}
}

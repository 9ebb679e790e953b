/*
 * Shows the user's cube balance and a list of purchasable cube products, and runs in-app purchases
 * through IabHelper, with the server granting cubes for each verified purchase. The flow starts in
 * initialize, which checks for Google Play services and a logged-in member, then asks ItemApi for
 * the product list. onGetProductList fills the list and starts billing setup, whose inventory
 * query picks up purchases that were never consumed. New purchases run item click, then
 * purchaseFinishedListener, then PurchaseService.purchaseItem, then consumeAsync, then
 * consumeItem, then a fresh inventory query. All the listeners share the cubes list, iabHelper and
 * the query counters.
 */
package com.telderel.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.common.GoogleApiAvailability;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.telderel.R;
import com.telderel.adapter.CubeAdapter;
import com.telderel.api.ItemApi;
import com.telderel.api.PurchaseService;
import com.telderel.listener.ProductListListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Cube;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.Product;
import com.telderel.domain.Result;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.DesCipher;
import com.telderel.helper.error.Base64;
import com.telderel.helper.error.ErrorResult;
import com.telderel.helper.error.IabHelper;
import com.telderel.helper.error.Inventory;
import com.telderel.helper.error.Purchase;
import com.telderel.session.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class CubeActivity extends ActionBarBaseActivity implements ProductListListener  {
	
	private CubeAdapter cubeAdapter;
	private ArrayList<Cube> cubes;
	private ProgressDialog progressDialog;
	/**
	 * Set from the size of the product list. It is the cut-off that stops inventory re-queries
	 * once inventoryQueryCount climbs above it.
	 */
	private int productCount;
	/**
	 * Starts at -1 so the first inventory query raises it to 0.
	 */
	private int inventoryQueryCount = -1;
	
	// 인앱 과금
	IabHelper iabHelper;
	
	/**
	 * initialize runs after setContentView because it looks up views in activity_cube through
	 * query.id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)	{

		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_cube);

		initialize();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		logger.d("Destroying helper.");
		// Setting the field to null after dispose is the signal every billing listener checks, so
		// late callbacks return instead of using a disposed helper.
		if(iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
		
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-reads the balance held by app on every resume, so a change made while this screen was
		// in the background is shown.
		displayCubeCount();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		logger.d("onCreateOptionsMenu()");
		
		if("nsc.cuckoo".equals("com.telderel")) {
			MenuItem menuItemTrade = menu.add(Menu.NONE, 1000, Menu.NONE, "");
			menuItemTrade.setIcon(getFontIcon(R.xml.ic_exchange));
			MenuItemCompat.setShowAsAction(menuItemTrade, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Item 1000 is the menu entry added in onCreateOptionsMenu and leads to the cube exchange.
		switch(item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			finish();
			break;
		case 1000:
			requestCubeExchange();
			break;
		}
		
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 9009 is the request code used when LoginActivity is started. RESULT_OK runs the whole
		// setup again, and any other result sends the user to the join screen and closes this one.
		// Other codes go to the billing helper only when it exists, so with no helper the super
		// call is skipped.
		if(requestCode == 9009) {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == RESULT_OK) {
				initialize();
			}
			else {
				LoginManager.getInstance().showJoinActivity(activityContext, CubeActivity.class);
				finish();
			}
		}
		else if(iabHelper != null) {
			// Pass on the activity result to the helper for handling
			if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app billing...
				super.onActivityResult(requestCode, resultCode, data);
			}
			else {
				logger.d("onActivityResult handled by IABUtil.");
			}
		}
	}
	
	private void initialize() {
		
		// Setup stops at the first check that fails, and only the last branch builds the list and
		// loads products.
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(getBaseContext());
		// A non-zero result means Play services are not usable. The error dialog is shown with
		// request code 10 and nothing else is set up.
		if(resultCode != 0) {
			apiAvailability.getErrorDialog(this, resultCode, 10).show();
		}
		else {
			MemberDetails memberDetails = LoginManager.getInstance().getMemberDetails();
			if(memberDetails == null) {
				// Without a member, setup waits for the login result under request code 9009,
				// which calls initialize again.
				startActivityForResult(new Intent(this, LoginActivity.class), 9009);
			}
			else {
				cubes = new ArrayList<>();
				cubeAdapter= new CubeAdapter(this, R.layout.list_cube, cubes);
				// The click handler is named by a string, so onItemClicked must keep its name and
				// signature for list taps to reach it.
				query.id(R.id.lvCube).adapter(cubeAdapter).itemClicked(this, "onItemClicked");
				
				// The list stays hidden until onGetProductList makes it visible.
				query.id(R.id.cvCubeList).gone();
				
				loadProductList();
			}
		}
	}
	
	private void startIabSetup() {
		
		// Called only from onGetProductList, so cubes is already filled when the inventory query
		// walks it.
		logger.d("Creating IAB helper.");
		iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		
		iabHelper.enableDebugLogging(false);
		
		logger.d("Starting setup.");
		iabHelper.startSetup(new IabHelper.SetupListener() {
			public void onIabSetupFinished(ErrorResult result) {
				logger.d("Setup finished.");

				// On failure, {1} in the message is replaced with the helper's message and
				// response code, for example "... (CODE: 3)". No inventory query follows.
				if(!result.isSuccess()) {
					// Oh noes, there was a problem.
					logger.d("인앱 결제 초기화 실패");

					String errorMessage = getString(R.string.iab_setting_up_error).replace("{1}",
							String.format("%s(CODE: %d)", result.getMessage(), result.getResponse()));
					alert(getString(R.string.iab_title_common), errorMessage);
					
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if(iabHelper == null) {
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				logger.d("Setup successful. Querying inventory.");
				try {
					iabHelper.queryInventoryAsync(inventoryListener);
				}
				catch(Exception e) {
					logger.e("Error with mHelper.queryInventoryAsync() -> " + e.getMessage());
				}
			}
		});
		
		// Runs as soon as startSetup returns, before the setup callback fires. It hides the
		// progress that loadProductList showed.
		showProgress(false);
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
		// Handles purchases that are owned but not yet consumed. It runs after setup and again
		// after every consume attempt or failed server grant, so it drains them one at a time.
		public void onQueryInventoryFinished(ErrorResult result, Inventory inventory) {
			logger.d("Query inventory finished.");
			if(iabHelper == null)
				return;

			// Is it a failure?
			if(result.isFailure()) {
				logger.d("Failed to query inventory: " + result);
				return;
			}

			logger.d("Query inventory was successful.");
			
			// check for items we own. Notice that for each purchase, we check
			// the developer payload to see if it's correct!
			if(inventoryQueryCount > productCount) {
				showProgress(false);
				return;
			}
			
			// The counter goes up by one per query and down by one for each cube whose SKU has no
			// purchase, so it only grows across queries that keep finding purchases. With
			// productCount 2, queries that each find a purchase move it from -1 to 0, 1, 2 and 3,
			// and the next query sees 3 > 2 and stops.
			inventoryQueryCount++;
			showProgress(true);

			// The loop handles only the first cube with a purchase and then returns. Any further
			// purchases are picked up by the query that follows the consume.
			for(Cube c : cubes) {
				final Purchase purchase = inventory.getPurchase(c.getSku());
				
				if(purchase == null) {
					inventoryQueryCount--;
					continue;
				}

				logger.d("소비되지 않은 아이템 보유: %s -> 아이템 지급 요청", c.getSku());
				
				// A verified payload sends the purchase to the server to grant cubes. A payload
				// that fails verification, or a forceConsume extra on the intent, falls through to
				// consuming the purchase without any server grant.
				if(verifyPurchasePayload(purchase) && ! getIntent().getBooleanExtra("forceConsume", false)) {

					// The server receives the purchase JSON Base64-encoded together with the store
					// signature.
					final String iabData = Base64.encode(purchase.getOriginalJson().getBytes());
					logger.d("Purchase Data: " + iabData);
					
					ResultCallback2 responseListener = new ResultCallback2() {
						@Override
						public void onResult(Result result) {

							// On success the server's cube total replaces the local balance. A
							// positive intExtra is the granted amount, used for analytics and for
							// the {1} in the alert. The purchase is consumed in either case.
							if(result.success) {
								logger.d("cube: %d", result.cube);
								app.setCube(result.cube);
								displayCubeCount();
								
								if(result.getIntExtra() > 0) {
									trackPurchase(purchase);
									alert(getString(R.string.iab_title_result), getString(R.string.iab_item_purchased).replace("{1}", Integer.toString(result.getIntExtra())));
								}
								
								logger.d("아이템 소비 요청");
								try {
									iabHelper.consumeAsync(purchase, consumeFinishedListener);
								}
								catch(Exception e) {
									logger.e("Error with mHelper.consumeAsync() -> " + e.getMessage());
								}
							}
							else {
								// Reasons map to alerts: not_login, invalid, any reason starting
								// with invalid_, and anything else as an unknown error followed by
								// the reason. The purchase stays unconsumed and the inventory is
								// queried again.
								if("not_login".equals(result.reason)) {
									alert(R.string.iab_title_result, R.string.error_not_login);
								}
								else if("invalid".equals(result.reason)) {
									alert(R.string.iab_title_result, R.string.iab_item_not_valid);
								}
								else if("exception".equals(result.reason)) {
									alert(getString(R.string.iab_title_result), String.format("%s<br><br>%s", getString(R.string.error_unknown), result.reason));
								}
								else {
									if(result.reason != null && result.reason.startsWith("invalid_")) {
										alert(R.string.iab_title_result, R.string.iab_item_not_valid);
									}
									else {
										alert(getString(R.string.iab_title_result), String.format("%s<br><br>%s", getString(R.string.error_unknown), result.reason));
									}
								}
								
								try {
									iabHelper.queryInventoryAsync(inventoryListener);
								}
								catch(Exception e) {
									logger.e("Error with mHelper.queryInventoryAsync() -> " + e.getMessage());
								}
							}
						}
					};
					
					new PurchaseService().purchaseItem(iabData, purchase.getSignature(), responseListener);

					// Returning here keeps only one purchase in flight. The chain continues from
					// the server callback.
					return;
				}
				
				logger.d("아이템 강제 소비 요청");
				try {
					iabHelper.consumeAsync(purchase, consumeFinishedListener);
				}
				catch(Exception e) {
					logger.e("Error with mHelper.consumeAsync() -> " + e.getMessage());
				}

				return;
			}

			showProgress(false);
			logger.d("Initial inventory query finished; enabling main UI.");
		}
	};
	
	
	// Callback for when a purchase is finished
	IabHelper.PurchaseListener purchaseFinishedListener = new IabHelper.PurchaseListener() {
		// Called by the helper after a purchase launched in onItemClicked. The verified purchase
		// is sent to the server, and the item is consumed only after the server accepts it.
		public void onIabPurchaseFinished(ErrorResult result, Purchase purchase) {
			logger.d("Purchase finished: " + result + ", purchase: " + purchase);
			// if we were disposed of in the meantime, quit.
			if(iabHelper == null) {
				showProgress(false);
				return;
			}

			// Is it a failure?
			if(result.isFailure()) {
				// Response 7 shows the already-owned message. Response -1005 shows no alert, and
				// every other failure shows the helper's message.
				if(result.getResponse() == 7) {
					alert(R.string.iab_title_result, R.string.iab_item_already_owned);
				}
				else if(result.getResponse() != -1005) {
					alert(getString(R.string.iab_title_result), result.getMessage());
				}

				showProgress(false);
				return;
			}

			// A payload that does not match the current member and device is rejected and is not
			// sent to the server.
			if(! verifyPurchasePayload(purchase)) {
				alert(R.string.iab_title_result, R.string.iab_item_not_valid);
				showProgress(false);
				return;
			}

			logger.d("Purchase successful.");

			final String iabData = Base64.encode(purchase.getOriginalJson().getBytes());
			logger.d("Purchase Data: " + iabData);
			logger.d("Purchase Signature: " + purchase.getSignature());
			
			// Save purchase data
			prefs.edit().putString("iab_data", iabData).putString("iab_signature", purchase.getSignature()).apply();
			
			// The encoded purchase and signature have just been stored under iab_data and
			// iab_signature before the server call. Nothing in this class reads them back.
			ResultCallback2 responseListener = new ResultCallback2() {
				@Override
				public void onResult(Result result) {

					if(result.success) {
						logger.d("cube: %d", result.cube);
						app.setCube(result.cube);
						displayCubeCount();
						
						if(result.getIntExtra() > 0) {
							trackPurchase(purchase);
							alert(getString(R.string.iab_title_result), getString(R.string.iab_item_purchased).replace("{1}", Integer.toString(result.getIntExtra())));
						}
						
						logger.d("아이템 소비 요청");
						try {
							iabHelper.consumeAsync(purchase, consumeFinishedListener);
						}
						catch(Exception e) {
							logger.e("Error with mHelper.consumeAsync() -> " + e.getMessage());
							showProgress(false);
						}
					}
					else {
						// The progress is hidden before any alert on failure. Unlike the inventory
						// path, this path starts no new query, so the unconsumed purchase is found
						// on the next inventory query.
						showProgress(false);
						
						if("not_login".equals(result.reason)) {
							alert(R.string.iab_title_result, R.string.error_not_login);
						}
						else if("invalid".equals(result.reason)) {
							alert(R.string.iab_title_result, R.string.iab_item_not_valid);
						}
						else if("exception".equals(result.reason)) {
							alert(getString(R.string.iab_title_result), String.format("%s<br><br>%s", getString(R.string.error_unknown), result.reason));
						}
						else {
							if(result.reason != null && result.reason.startsWith("invalid_")) {
								alert(R.string.iab_title_result, R.string.iab_item_not_valid);
							}
							else {
								alert(getString(R.string.iab_title_result), String.format("%s<br><br>%s", getString(R.string.error_unknown), result.reason));
							}
						}
					}
				}
			};
			
			new PurchaseService().purchaseItem(iabData, purchase.getSignature(), responseListener);
		}
	};

	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyPurchasePayload(Purchase purchase) {
		
		// Decrypts the purchase's developer payload and checks that it begins with
		// "memberId,androidId" for the current member and device. For member 42 on device abc, a
		// payload of "42,abc,123456" passes. It returns false when no member is logged in, when
		// decryption throws, or when the prefix differs.
		boolean ret = false;
		
		MemberDetails memberDetails = LoginManager.getInstance().getMemberDetails();
		if(memberDetails != null) {
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// stays null when the payload can't be decrypted
			String payload = null;
			
			//------------------------------------------------------------------------------------
			// DES Encryption
			//------------------------------------------------------------------------------------
			String payloadOriginal = String.format("%d,%s", memberDetails.getMemberId(), androidId);
			
			try {
				payload = new DesCipher().decryptDes(purchase.getDeveloperPayload());
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			// The check is a prefix test because the payload built in onItemClicked carries a
			// timestamp as its third field.
			if(payload != null && payload.startsWith(payloadOriginal)) {
				ret = true;
			}
		}
		
		return ret;
	}

	// Callback for when a consumption is finished
	IabHelper.ConsumeListener consumeFinishedListener = new IabHelper.ConsumeListener() {
		// After a consume, this tells the server the order ID was consumed and then queries the
		// inventory again, which continues the loop through the remaining unconsumed purchases.
		public void onConsumeFinished(final Purchase purchase, ErrorResult result) {
			logger.d("Consumption finished. Purchase: " + purchase + ", result: " + result);
			// if we were disposed of in the meantime, quit.
			if(iabHelper == null) {
				showProgress(false);
				return;
			}

			if(result.isSuccess()) {
				logger.d("Consumption successful. Provisioning.");
				if(purchase != null) {

					ResultCallback2 responseListener = new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							// The query runs whatever the server answers, and its result is only
							// logged.
							logger.d("서버에 아이템이 소비되었음 알림 -> %s%s", Boolean.toString(result.success), result.success ? "" : " (" + result.reason + ")");

							showProgress(false);
							try {
								iabHelper.queryInventoryAsync(inventoryListener);
							}
							catch(Exception e) {
								logger.e("Error with mHelper.queryInventoryAsync() -> " + e.getMessage());
							}
						}
					};
					
					new PurchaseService().consumeItem(purchase.getOrderId(), responseListener);
				}
				else {
					showProgress(false);
				}
			}
			else {
				// A failed consume leaves the purchase owned, so the re-query meets it again. Each
				// such pass adds to inventoryQueryCount until the productCount cut-off ends the
				// loop.
				showProgress(false);
				
				try {
					iabHelper.queryInventoryAsync(inventoryListener);
				}
				catch(Exception e) {
					logger.e("Error with mHelper.queryInventoryAsync() -> " + e.getMessage());
				}
			}

			logger.d("End consumption flow.");
		}
	};
	
	private void displayCubeCount() {
		logger.d("displayCubeCount()");
		
		// Shows the balance cached in app, which the server callbacks update through setCube.
		int cube = app.getCube();
		query.id(R.id.tvMyCube).text(Integer.toString(cube));
	}
	
	private void loadProductList() {
		
		showProgress(true);
		// Products are requested for the current locale string, for example "ko_KR". The answer
		// arrives in onGetProductList.
		String lang = app.getResources().getConfiguration().locale.toString();
		logger.d("lang: %s", lang);
		new ItemApi().getProductList(lang, this);
	}
	
	/**
	 * Starts a purchase for the tapped cube's SKU. A missing member starts login instead.
	 */
	public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
		
		logger.d("onItemClicked(position=%d)", position);
		
		Cube c = (Cube)parent.getItemAtPosition(position);
		logger.d("sku: %s", c.getSku());
		
		MemberDetails memberDetails = LoginManager.getInstance().getMemberDetails();
		if(memberDetails == null) {
			
			startActivityForResult(new Intent(this, LoginActivity.class), 9009);
		}
		else {
			showProgress(true);

			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			
			String payload = String.format("%d,%s", memberDetails.getMemberId(), androidId);
			
			//------------------------------------------------------------------------------------
			// DES Encryption
			//------------------------------------------------------------------------------------
			try {
				// The payload is "memberId,androidId,currentTimeMillis" encrypted with DES, which
				// verifyPurchasePayload later decrypts and checks by prefix.
				payload = new DesCipher().encryptDes(String.format("%d,%s,%d", memberDetails.getMemberId(), androidId, System.currentTimeMillis()));
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			// 10001 is the purchase request code. Its result comes back through onActivityResult
			// into handleActivityResult, which calls purchaseFinishedListener.
			iabHelper.launchPurchaseFlow(this, c.getSku(), 10001, purchaseFinishedListener, payload);
		}
	}

	@Override
	public void onGetProductList(List<Product> articles) {
		
		query.id(R.id.cvCubeList).visible();
		
		if(articles != null) {
			for(Product article : articles) {
				Cube c = new Cube();
				c.setCubeId(article.getProductId());
				c.setAmount(article.getCube());
				c.setUnit(article.getUnit());
				c.setPrice(article.getPrice());
				c.setSku(article.getProductName());
				cubes.add(c);
			}
			cubeAdapter.notifyDataSetChanged();
			
			// Each call adds to cubes without clearing it, and productCount takes only the size of
			// the latest batch.
			productCount = articles.size();
			
			startIabSetup();
		}
	}
	
	/**
	 * Track a new purchase.
	 *
	 * @param purchase
	 *            Google Play billing purchase object.
	 */
	private void trackPurchase(Purchase purchase) {
		// Sends an analytics purchase event priced from the matching list entry. A SKU missing
		// from the list sends nothing.
		Cube cube = findCubeBySku(purchase.getSku());
		if(cube != null) {
			com.google.android.gms.analytics.ecommerce.Product product = new com.google.android.gms.analytics.ecommerce.Product()
			.setId(Integer.toString(cube.getCubeId()))
			.setName(cube.getSku())
			.setCategory("Cube")
			.setBrand("UNIROID")
			.setPrice(cube.getPrice())
			.setQuantity(1);

			ProductAction action = new ProductAction(ProductAction.ACTION_PURCHASE)
			.setTransactionId(purchase.getOrderId())
			.setTransactionAffiliation("Google Play Store");

			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
			.addProduct(product)
			.setProductAction(action);

			Tracker tracker = app.getTracker();
			tracker.setScreenName("cube");
			tracker.send(builder.build());
		}
	}
	
	private Cube findCubeBySku(String sku) {
		
		// Returns the first cube whose SKU equals the given one, or null for a null SKU or an
		// empty list.
		if(sku == null || cubes == null || cubes.size() == 0)
			return null;
		
		for(Cube cube : cubes) {
			if(sku.equals(cube.getSku()))
				return cube;
		}
		
		return null;
	}
	
	private void requestCubeExchange() {
		
		// Does nothing while another permission request is in progress. Otherwise it asks for
		// READ_PHONE_STATE and runs the exchange only if the permission is granted.
		if(! Dexter.isRequestOngoing()) {
			MultiplePermissionsListener permissionListener = new MultiplePermissionsListener() {
				@Override
				public void onPermissionsChecked(MultiplePermissionsReport report) {
					if(report.areAllPermissionsGranted()) {
						showProgress(true);
						
						new ItemApi().exchangeCandyIntoCube(new ResultCallback2() {
							@Override
							public void onResult(Result result) {

								if(result.success) {
									app.setCube(result.cube);
									// On success the balance is replaced by the server's total,
									// and a positive intExtra picks the exchanged message over the
									// nothing-to-exchange one. Reasons other than not_login and
									// not_found show nothing.
									toast(result.intExtra>0 ? R.string.cube_exchanged : R.string.cube_nothing);
								}
								else if("not_login".equals(result.reason)) {
									toast(R.string.error_not_login);
								}
								else if("not_found".equals(result.reason)) {
									toast(R.string.cube_error_member_not_found);
								}
							}
						});
					}
				}
				
				@Override
				public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { token.continuePermissionRequest(); }
			};
			
			// When any permission is denied, a snackbar with a button that opens the app settings
			// is shown.
			SnackbarOnAnyDeniedMultiplePermissionsListener permissionSnackbar = SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(
				(ViewGroup)findViewById(android.R.id.content), R.string.permission_read_phone_state_exchange)
				.withOpenSettingsButton(R.string.menu_settings)
				.withCallback(new Snackbar.Callback() {
					@Override
					public void onShown(Snackbar snackbar) {
						// Event handler for when the given Snackbar is visible
						super.onShown(snackbar);
					}

					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						// Event handler for when the given Snackbar has been dismissed
						super.onDismissed(snackbar, event);
					}
				})
				.build();
			
			// The composite listener passes the same report to both the exchange logic and the
			// denial snackbar.
			Dexter.checkPermissions(
				new CompositeMultiplePermissionsListener(
				permissionListener,
				permissionSnackbar
				),
				Manifest.permission.READ_PHONE_STATE
				);
		}
		
	}
}

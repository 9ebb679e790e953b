/*
 * Shows a Google map where the user picks a location, either by tapping or by searching an
 * address. It returns lat, lng and address to the caller when the save menu item is chosen.
 * setupMap checks Play services and requests the map asynchronously. onMapReady then chooses a
 * start point from the intent: given coordinates (read-only unless "edit" is set), a place to
 * geocode, or the device's current location. selectedLatLng, marker and address are shared by the
 * tap, search and save paths.
 */
package com.telderel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.GeoCoder;
import com.telderel.util.StringUtil;

public class LocationSettingsActivity extends ActionBarBaseActivity implements GoogleMap.OnMapClickListener, OnMapReadyCallback {

	/**
	 * Null until onMapReady runs, so handlers that use it depend on the map being ready.
	 */
	private GoogleMap map;
	/**
	 * Created in onMapReady or on the first successful search. onMapClick moves it only if it
	 * exists.
	 */
	private Marker marker;

	/** 지역정보 */
	private LatLng selectedLatLng;

	/**
	 * Filled only by a successful search and reset by a tap, so a saved result may carry a null
	 * address.
	 */
	private String address;

	/** readonly */
	private boolean readOnly = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_location_settings);

		setupMap();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == 1) {
			Intent intent = new Intent();
			// With no selected point, RESULT_OK is still returned, but with no coordinates or
			// address.
			if (this.selectedLatLng != null) {
				intent.putExtra("lat", this.selectedLatLng.latitude);
				intent.putExtra("lng", this.selectedLatLng.longitude);
				intent.putExtra("address", this.address);
			}
			setResult(RESULT_OK, intent);
			finish();
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// In read-only mode neither search nor save is offered, so the result stays
		// RESULT_CANCELED.
		if (!this.readOnly) {
			// search
			final MenuItem item = menu.add("Search");
			item.setIcon(FontIconDrawable.inflate(LocationSettingsActivity.this, R.xml.ic_search))
					.setActionView(R.layout.collapsible_edittext);
			// Because of COLLAPSE_ACTION_VIEW, the icon expands into the edit text from the
			// collapsible_edittext layout.
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			// save
			MenuItem miSave = menu.add(Menu.NONE, 1, Menu.NONE, R.string.save);
			miSave.setIcon(FontIconDrawable.inflate(LocationSettingsActivity.this, R.xml.ic_save));

			MenuItemCompat.setShowAsAction(miSave, MenuItem.SHOW_AS_ACTION_ALWAYS);

			final EditText searchEditText = (EditText) item.getActionView();
			searchEditText.setTextColor(ContextCompat.getColor(this.activityContext, android.R.color.white));
			searchEditText.setMaxLines(1);
			searchEditText.setSingleLine(true);

			MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					searchEditText.setText("");
					// Focus and the keyboard are requested in a posted runnable, so they run after
					// the action view has been expanded and laid out.
					searchEditText.post(new Runnable() {
						@Override
						public void run() {
							searchEditText.requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
						}
					});

					return true; // Return true to expand action view
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					searchEditText.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

							// Restores the home and up buttons when the search field collapses.
							if (getSupportActionBar() != null) {
								getSupportActionBar().setDisplayShowHomeEnabled(true);
								getSupportActionBar().setDisplayHomeAsUpEnabled(true);
							}
						}
					});
					return true; // Return true to collapse action view
				}
			});

			searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// The null check must come before getKeyCode. A null event counts as a submit
					// and short-circuits the call that would otherwise throw.
					if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						logger.d("search------");
						searchAddress(v.getText().toString());
						// Collapsing after a submit hides the keyboard through the collapse
						// listener above.
						item.collapseActionView();
						handled = true;
					}
					return handled;
				}
			});
		}

		return true;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		this.map.setOnMapClickListener(this);

		try {
			MapsInitializer.initialize(getApplicationContext());
			// Failures in Maps initialization are only reported. Setup then continues with the
			// remaining steps.
			this.map.animateCamera(CameraUpdateFactory.zoomTo(17));
		} catch (Exception e) {
			logger.d("구글맵 지원 안됨");
			toast(R.string.google_map_not_supported, Toast.LENGTH_LONG);
			e.printStackTrace();
		}

		// The fallback point for the current-location case when GeoCoder returns null.
		this.selectedLatLng = new LatLng(0, 0);

		String place = getIntent().getStringExtra("place");
		// Both extras are needed. With only one present, the code takes the other branch.
		if (getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
			this.readOnly = !getIntent().getBooleanExtra("edit", false);
			// 메뉴는 지도가 준비되기 전에 만들어지므로 readOnly 에 맞게 다시 만든다
			supportInvalidateOptionsMenu();
			double latitude = getIntent().getDoubleExtra("lat", 0);
			double longitude = getIntent().getDoubleExtra("lng", 0);
			this.selectedLatLng = new LatLng(latitude, longitude);

			Bitmap bitmap = drawableToBitmap(FontIconDrawable.inflate(LocationSettingsActivity.this, R.xml.ic_map_marker));
			// The anchor at 0.5, 1.0 puts the bottom centre of the marker icon on the coordinate.
			this.marker = this.map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap))
					.position(this.selectedLatLng).anchor(0.5f, 1.0f));

			CameraPosition position = new CameraPosition.Builder().target(this.selectedLatLng).zoom(17).build();

			this.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
		} else {
			// With no place and no coordinates, the map starts at the device location, or at 0, 0
			// if that is unknown.
			if (place == null) {
				GeoCoder geoCoder = new GeoCoder(this.activityContext);
				LatLng latLng = geoCoder.getLatLng();
				if (latLng != null) {
					this.selectedLatLng = latLng;
				}

				Bitmap bitmap = drawableToBitmap(FontIconDrawable.inflate(LocationSettingsActivity.this, R.xml.ic_map_marker));
				this.marker = this.map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap))
						.position(this.selectedLatLng).anchor(0.5f, 1.0f));

				CameraPosition position = new CameraPosition.Builder().target(this.selectedLatLng).zoom(17).build();

				this.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
			} else {
				// 장소를 찾기 전에는 저장할 좌표가 없다
				this.selectedLatLng = null;
				// The marker and camera are set later, by searchAddress's callback, once the place
				// is found.
				searchAddress(place);
			}
		}
	}

	private void setupMap() {
		// Set first so that backing out, or an early finish, reports cancellation.
		setResult(RESULT_CANCELED);

		// Without Play services the map is never requested, and the activity closes at once.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.activityContext) != ConnectionResult.SUCCESS) {
			logger.d("구글맵 지원 안됨");
			toast(R.string.google_map_not_supported, Toast.LENGTH_LONG);

			finish();
		} else {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mvLocation);

			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// In read-only mode a tap only recentres the camera. The point and marker stay where they
		// are.
		if (!this.readOnly) {
			this.selectedLatLng = latLng;
			// 검색한 주소는 새로 누른 위치의 주소가 아니다
			this.address = null;
			if (this.marker != null) {
				this.marker.setPosition(latLng);
			}
		}

		this.map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
	}

	/**
	 * 주소로 좌표를 찾아 마커와 지도 위치를 갱신
	 * 
	 * @param address
	 *            주소
	 */
	private void searchAddress(final String address) {
		// Empty input is ignored with no message.
		if (!StringUtil.isEmpty(address)) {
			logger.d("address: %s", address);

			GeoCoder geoCoder = new GeoCoder(this.activityContext);
			geoCoder.getLocationByAddress(address, new GeoCoder.GeoListener() {
				@Override
				public void onFoundLocation(double latitude, double longitude) {
					// Set before posting to the UI thread, so a save in between already sees the
					// new point.
					LocationSettingsActivity.this.selectedLatLng = new LatLng(latitude, longitude);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Bitmap bitmap = drawableToBitmap(FontIconDrawable.inflate(LocationSettingsActivity.this.activityContext,
									R.xml.ic_map_marker));
							// The place case reaches here with no marker yet, so one is created on
							// the first result.
							if (LocationSettingsActivity.this.marker == null) {
								LocationSettingsActivity.this.marker = LocationSettingsActivity.this.map.addMarker(new MarkerOptions()
										.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
										.position(LocationSettingsActivity.this.selectedLatLng).anchor(0.5f, 1.0f));
							} else {
								LocationSettingsActivity.this.marker.setPosition(LocationSettingsActivity.this.selectedLatLng);
							}

							CameraPosition position = new CameraPosition.Builder().target(LocationSettingsActivity.this.selectedLatLng)
									.zoom(17)
									.build();
							LocationSettingsActivity.this.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
							// The searched text is saved as the address only after a match, and a
							// later tap resets it.
							LocationSettingsActivity.this.address = address;
						}
					});
				}

				@Override
				public void onError(String message) {
					app.logger.d("Error-findingAddress(): (%s)", message);
					toast(R.string.ttime_write_place_not_found);
				}
			});
		}

	}

	/**
	 * A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a new ARGB_8888
	 * bitmap at its intrinsic size, so it needs a positive intrinsic width and height.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}
}

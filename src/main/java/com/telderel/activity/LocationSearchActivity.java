/*
 * Lets the user choose a region from a list that starts with provinces, can drill into cities, and
 * can be replaced by a text search. All three requests go through MemberService with this activity
 * as the single ResultCallback2. Because of that, onResult rebuilds the list from whichever answer
 * arrives, and it keeps regions and the adapter index-aligned so that a tapped position maps back
 * to its Data. A tap either loads cities for the tapped entry or returns that Data to the caller.
 */
package com.telderel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telderel.R;
import com.telderel.api.MemberService;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Data;
import com.telderel.domain.Result;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationSearchActivity extends ActionBarBaseActivity implements ResultCallback2 {

	/**
	 * Backed by regionNames. Its clear() and add() calls change that list in place.
	 */
	private ArrayAdapter<CharSequence> regionAdapter;
	private ArrayList<CharSequence> regionNames;
	/**
	 * Holds only entries that have a name. Its indices must match the adapter positions, because
	 * clicks look up entries here by position.
	 */
	private List<Data> regions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_location_search);

		initViews();
	}

	@Override
	public void finish() {
		// Plays the exit animation that matches the one set in onCreate.
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	private void initViews() {
		this.regionNames = new ArrayList<CharSequence>();
		this.regionAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, this.regionNames);

		// The click handler is bound by the string "onRegionItemClicked". Renaming that method, or
		// changing its public signature, silently breaks the binding.
		this.query.id(R.id.lvRegion).adapter(this.regionAdapter).itemClicked(this, "onRegionItemClicked");

		// 지역 설정
		this.query.id(R.id.etLocation).getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Searches only once the text has three or more characters. Each further keystroke
				// past that point sends a new request.
				if (s != null && s.length() > 2) {
					searchRegion(s.toString());
				}
			}
		});

		this.loadProvinces();
	}

	@Override
	public void onResult(Result result) {
		// The list is cleared even when the request failed. On failure the user sees an empty list
		// while regions keeps its previous content.
		this.regionAdapter.clear();

		if (result.success) {
			this.logger.d("region: %s", result.extra);

			try {
				Gson gson = new GsonBuilder().serializeNulls().create();
				Type token = new TypeToken<List<Data>>() {
				}.getType();
				// The reply's extra field is parsed as a JSON array of Data. If parsing throws,
				// the catch below leaves the list empty or only partly filled.
				this.regions = gson.fromJson(result.extra, token);
				this.logger.d("found: %d", this.regions.size());

				this.regionAdapter.clear();
				// 이름 없는 지역은 목록에서도 빼서 어댑터 위치와 regions 인덱스를 맞춘다
				for (Iterator<Data> it = this.regions.iterator(); it.hasNext(); ) {
					Data data = it.next();
					if (!StringUtil.isEmpty(data.getStringValue1())) {
						this.regionAdapter.add(data.getStringValue1());
					} else {
						it.remove();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Runs on every outcome, so the progress indicator is always hidden.
		this.regionAdapter.notifyDataSetChanged();
		showProgress(false);
	}

	public void onRegionItemClicked(AdapterView<?> parent, View view, int position, long id) {
		// Relies on the index alignment kept in onResult. Position 2 in the list is
		// regions.get(2).
		Data data = this.regions.get(position);

		// When intValue1 is 1, the list moves down a level using this entry's name. Any other
		// value ends the selection.
		if (data.getIntValue1() == 1) {
			loadCities(data.getStringValue1());
		} else {
			Intent intent = new Intent();
			intent.putExtra("region", data);
			setResult(RESULT_OK, intent);

			// RESULT_OK carries the chosen Data under "region".
			finish();
		}
	}

	protected void searchRegion(String region) {
		this.logger.d("searchRegion(region: %s)", region);
		showProgress(true);
		new MemberService().searchRegion(region, this);
	}

	private void loadProvinces() {
		this.logger.d("getProvince()");
		showProgress(true);
		new MemberService().getProvince(this);
	}

	private void loadCities(String province) {
		this.logger.d("getCity(%s)", province);
		showProgress(true);
		new MemberService().getCity(province, this);
	}
}

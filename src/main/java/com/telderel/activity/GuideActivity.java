/*
 * Loads guide pages for the device language and pages through them in a ViewPager with a row of
 * dot indicators. loadGuideList shows a modal progress and asks CommonApi for the list. onResult
 * parses the JSON array of strings in result.extra, then attaches the pager adapter, the page
 * listener and one dot per entry. A failed or null result closes the screen. onPageSelected relies
 * on the indicator row having one child per guide entry, which addPageIndicators creates.
 */
package com.telderel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telderel.R;
import com.telderel.api.CommonApi;
import com.telderel.domain.Result;
import com.telderel.callback.ResultCallback2;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.ui.GuidePageFragment;

import java.lang.reflect.Type;
import java.util.List;

public class GuideActivity extends ActionBarBaseActivity implements ViewPager.OnPageChangeListener, ResultCallback2 {
	private ViewPager viewPager;
	/**
	 * Stays null until onResult parses a successful response; the pager adapter checks for this.
	 */
	private List<String> guideList;
	private LinearLayout pageIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

		setContentView(R.layout.activity_guide);

		initViews();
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
		}

		return true;
	}

	private void initViews() {
		pageIndicator = (LinearLayout) query.id(R.id.llPageInfo).getView();
		loadGuideList();
	}

	public void onClickSkip(View view) {
		finish();
	}

	private void loadGuideList() {
		showModalProgress(true, R.string.loading);

		Resources resources = activityContext.getResources();
		String lang;
		// From API 24 the first locale in the configuration's list is used, and earlier versions
		// fall back to the single locale field; Locale.toString gives values such as "en_US".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			lang = resources.getConfiguration().getLocales().get(0).toString();
		} else{
			lang = resources.getConfiguration().locale.toString();
		}
		logger.d("lang: %s", lang);

		CommonApi commonApi = new CommonApi();
		commonApi.getGuideList(lang, this);
	}

	@Override
	public void onResult(Result result) {
		showModalProgress(false);

		if (result != null && result.success) {
			logger.d("guideList", result.extra);
			Gson gson = new GsonBuilder().serializeNulls().create();
			// The anonymous TypeToken subclass keeps the generic type List<String>, which Gson
			// needs to build a list of strings rather than raw objects.
			Type listType = new TypeToken<List<String>>(){}.getType();
			guideList = gson.fromJson(result.extra, listType);
			viewPager = (ViewPager) findViewById(R.id.viewpager);
			// The adapter is attached only after guideList is filled, so its first getCount
			// already sees the parsed size.
			viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager(), this));
			viewPager.addOnPageChangeListener(this);
			addPageIndicators();
		}
		else {
			finish();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		int size = guideList.size();
		// Every dot is reset first, then only the selected one is marked, so exactly one dot shows
		// as selected after each page change.
		for (int i = 0; i < size; i++) {
			pageIndicator.getChildAt(i).setBackgroundResource(R.drawable.ic_page_not_selected);
		}

		pageIndicator.getChildAt(position).setBackgroundResource(R.drawable.ic_page_selected);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	private void addPageIndicators() {
		int size = guideList.size();
		for (int i = 0; i < size; i++) {
			ImageView pageView = new ImageView(activityContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// LayoutParams margins are in pixels, so the gap between dots does not scale with
			// screen density.
			params.rightMargin = 10;
			pageView.setLayoutParams(params);
			
			// The first dot starts selected because the pager opens on page 0 and onPageSelected
			// is not called for that first page.
			if (i == 0) {
				pageView.setBackgroundResource(R.drawable.ic_page_selected);
			}
			else {
				pageView.setBackgroundResource(R.drawable.ic_page_not_selected);
			}
			pageIndicator.addView(pageView);
		}
	}
	
	/**
	 * An inner, non-static class, so getCount and getItem read the outer activity's guideList
	 * directly.
	 */
	public class GuidePagerAdapter extends FragmentPagerAdapter {
		private Context context;
	    
		public GuidePagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			
			this.context = context;
		}

		@Override
		public int getCount() {
			return guideList == null ? 0 : guideList.size();
		}
		
		@Override
		public Fragment getItem(int position) {
			logger.d("getItem(position=%d)", position);
			// The cast to Activity holds because the only construction passes the GuideActivity
			// itself.
			return GuidePageFragment.newInstance((Activity)context, guideList == null ? null : guideList.get(position));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
	}
}

/*
 * Shows buddies in two swipeable tabs: favorites at position 0 and blocked at position 1. A
 * FragmentPagerAdapter creates one BuddyPageFragment per position, and its titles set the tab
 * labels. The ViewPager and TabLayout follow each other, so swiping moves the tab and tapping a
 * tab moves the page.
 */
package com.telderel.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.telderel.R;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.ui.BuddyPageFragment;

public class BuddyActivity extends ActionBarBaseActivity implements TabLayout.OnTabSelectedListener {

	private ViewPager viewPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_buddy);
		setupViews();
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
	
	private void setupViews() {
		// 탭 레이아웃 적용
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The activity itself is handed in as the context the adapter later casts to Activity.
		viewPager.setAdapter(new BuddyPagerAdapter(this.getSupportFragmentManager(), this));
		// Swipes update the selected tab, and setupWithViewPager below takes its labels from
		// getPageTitle.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.addOnTabSelectedListener(this);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			// A transparent logo keeps the home area shown while drawing nothing in it.
			getSupportActionBar().setLogo(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	
	public class BuddyPagerAdapter extends FragmentPagerAdapter {
		private Context context;
		
		/**
		 * Resolved through the outer activity when the adapter is built; its length, 2, sets the
		 * page count.
		 */
		private String[] titles = {
				getString(R.string.buddy_favorite),
				getString(R.string.buddy_blocked)
		};
		
		public BuddyPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			logger.d("getItem(position=%d)", position);
			// FragmentPagerAdapter calls this only for a position whose fragment is not already
			// held by the fragment manager.
			return BuddyPageFragment.newInstance((Activity) context, position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		logger.d("onTabSelected()");
		// Tapping a tab moves the pager to the matching page.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

}

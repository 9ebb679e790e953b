/*
 * Shows a paged list of members for one tab: tab 0 loads buddies and any other tab loads blocked
 * buddies, and the next page is fetched when the list is scrolled to its end. buddyInfos backs the
 * adapter, so each load or removal edits that list and then notifies the adapter. page holds the
 * next page to request, or -1 once an empty page came back, and loading keeps scroll events from
 * starting overlapping requests. Bus events either confirm and remove a member or open that
 * member's profile.
 */
package com.telderel.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.common.helpers.UiHelper;
import com.telderel.R;
import com.telderel.activity.ProfileActivity;
import com.telderel.adapter.MemberInfoAdapter;
import com.telderel.api.BuddyApi;
import com.telderel.api.ImageDownloader;
import com.telderel.event.ActionEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.listener.MemberListCallback;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.global.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuddyPageFragment extends BaseFragment implements AbsListView.OnScrollListener {
	private int tabType;
	private List<MemberInfo> buddyInfos;
	private MemberInfoAdapter adapter;
	/**
	 * This field is static, so every instance shares the Activity the latest one was created in.
	 * Dialogs, toasts and runOnUiThread all use it.
	 */
	private static Activity activity;
	private AQuery q;
	private int page = 1;
	private boolean loading = false;
	private ListView listView;

	/**
	 * Stores the context in the static field before the fragment exists; the tab type travels in
	 * the arguments under "ARG_URL", where onCreate reads it back.
	 */
	public static BuddyPageFragment newInstance(Activity context, int tabType) {
		activity = context;
		Bundle args = new Bundle();
		args.putInt("ARG_URL", tabType);
		BuddyPageFragment fragment = new BuddyPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabType = getArguments().getInt("ARG_URL");
		// Replaces the static activity with the one this fragment is attached to.
		activity = getActivity();
		logger.d("create tab: %d", tabType);
		buddyInfos = new ArrayList<MemberInfo>();
		// The adapter wraps buddyInfos itself, so rows change only by editing that list and
		// calling notifyDataSetChanged.
		adapter = new MemberInfoAdapter(context, R.layout.list_buddy, buddyInfos, tabType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_buddy_page, container, false);
		listView = (ListView) v;
		statusView = v.findViewById(R.id.status);
		q = new AQuery(listView);
		listView.setAdapter(adapter);
		q.id(listView).adapter(adapter).scrolled(this);
		// Each new view clears the rows and restarts at page 1, so a rebuilt view refetches from
		// the start instead of appending to old rows.
		buddyInfos.clear();
		page = 1;
		logger.d("buddyInfos.clear()");
		loadPage();
		return listView;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final ActionEvent.ConfigEvent event) {
		logger.d("onEventMainThread(%d)", event.getUniqueId());
		// Both branches act only when the event's double value equals this tab's type, so only the
		// matching tab reacts; 1001 removes the member with id getIntValue() after confirmation,
		// and 1000 opens the profile of the event's MemberInfo.
		if (event.getUniqueId() == 1001 && event.getDoubleValue() == tabType * 1d) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					BuddyApi api = new BuddyApi();
					api.removeBuddy(event.getIntValue(), new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							if (result.success) {
								page = 1;
								// Lookup is by member id, not position; if the id is no longer
								// listed nothing is removed, but the toast is still shown.
								int index = indexOfBuddy(buddyInfos, event.getIntValue());
								if (index != -1) {
									buddyInfos.remove(index);
									adapter.notifyDataSetChanged();
								}
							}
							UiHelper.showToast(activity, result.success ? R.string.remove_buddy_success : R.string.remove_buddy_fail, Toast.LENGTH_SHORT);
						}
					});
				}
			};
			UiHelper.showAlertDialog(activity, R.string.confirm_remove_buddy_caption, R.string.confirm_remove_buddy, listener, UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R.string.no);
		} else if (event.getUniqueId() == 1000 && event.getDoubleValue() == tabType * 1d) {
			MemberInfo buddyInfo = (MemberInfo) event.getObject();
			Intent intent = new Intent(activity, ProfileActivity.class);
			intent.putExtra("path", buddyInfo);
			intent.putExtra("caller", "buddyList");
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// -1 means an empty page was returned, so scrolling no longer loads.
		if (page == -1)
			return;
		logger.d("onScroll()");
		// Loads once the last row is visible, e.g. first 10 + visible 5 >= total 15; the loading
		// flag stops the repeated onScroll calls from requesting the same page twice.
		if (firstVisibleItem + visibleItemCount >= totalItemCount && !loading) {
			loadPage();
		}
	}

	private void loadPage() {
		loading = true;
		showProgress(true);
		BuddyApi api = new BuddyApi();
		MemberListCallback callback = new MemberListCallback() {
			@Override
			public void onGetMemberList(List<MemberInfo> list) {
				showProgress(false);
				loading = false;
				// A null list leaves page unchanged, so the next scroll retries the same page.
				if (list != null) {
					if (list.size() > 0)
						page += 1;
					else
						page = -1;
					// Downloads run on threads started below, so a finished download redraws the
					// list through the activity's UI thread; the int overload does nothing.
					DownloadListener downloadListener = new DownloadListener() {
						@Override
						public void onDownloaded(boolean success, int downloadType) {

						}

						@Override
						public void onDownloaded(boolean success, String fileName) {
							if (success) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										listView.invalidateViews();
									}
								});
							}
						}
					};
					for (MemberInfo info : list) {
						// Members already listed by id are skipped so overlapping pages add no
						// duplicate rows; each new member with a photo starts one download thread.
						if (!containsBuddy(buddyInfos, info.getMemberId())) {
							buddyInfos.add(info);
							if (info.getPhoto() != null) {
								ImageDownloader imageDownloader = new ImageDownloader(context, info, downloadListener);
								new Thread(imageDownloader).start();
							}
						}
					}
					q.id(R.id.lvBuddy).adapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
		};
		if (tabType == 0) {
			api.getBuddies(page, callback);
		} else {
			api.getBlockedBuddies(page, callback);
		}
	}

	/**
	 * Linear scan by member id, so merging a page of m members into n rows costs about n*m
	 * comparisons.
	 */
	private boolean containsBuddy(List<MemberInfo> infos, int buddyMemberId) {
		for (MemberInfo b : infos) {
			if (buddyMemberId == b.getMemberId())
				return true;
		}
		return false;
	}

	/**
	 * Returns the position of the first row with that member id, or -1 if none.
	 */
	private int indexOfBuddy(List<MemberInfo> infos, int buddyMemberId) {
		int index = 0;
		for (MemberInfo b : infos) {
			if (buddyMemberId == b.getMemberId())
				return index;
			index++;
		}
		return -1;
	}
}

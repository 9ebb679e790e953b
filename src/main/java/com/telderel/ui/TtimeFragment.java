/*
 * Shows a paged, scrolling list of Ttime entries in one of four modes (all entries with an
 * optional category, the user's own, one member's, or a keyword search) and keeps it in step with
 * the login, write, search and refresh flows. The first onResume after a view is created calls
 * checkLoginAndLoad, which opens LoginActivity for a signed-out user and otherwise loads page 1.
 * Every load goes through loadTtimes: it picks the API call by mode, and its callback appends
 * unseen entries, advances page or sets it to -1 at the end, and ignores stale or detached
 * results. Pull-to-refresh, reaching the list end, event-bus events and activity results all set
 * page, mode, keyword or category and then call loadTtimes, sharing those fields and the loading
 * flag.
 */
package com.telderel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.telderel.R;
import com.telderel.activity.LoginActivity;
import com.telderel.activity.MainActivity;
import com.telderel.activity.TtimeSearchActivity;
import com.telderel.activity.TtimeViewActivity;
import com.telderel.activity.TtimeWriteActivity;
import com.telderel.adapter.TtimeAdapter;
import com.telderel.api.ImageDownloader;
import com.telderel.api.TtimeApi;
import com.telderel.event.TtimeRefreshEvent;
import com.telderel.event.SearchEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.callback.TtimeListCallback;
import com.telderel.domain.LastError;
import com.telderel.domain.Ttime;
import com.telderel.global.BaseFragment;
import com.telderel.session.LoginManager;
import com.telderel.util.StringUtil;
import com.telderel.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TtimeFragment extends BaseFragment {
	/**
	 * The int values are what newInstance stores in the arguments Bundle and what onCreate reads
	 * back through valueOf(int).
	 */
	public enum TtimeMode {
		ALL(0), MINE(1), MEMBERS(2), SEARCH(3);
		
		int value;
		TtimeMode(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Any value that matches no other mode maps to ALL, so valueOf(7) returns ALL rather than
		 * null.
		 */
		public static TtimeMode valueOf(int value) {
			TtimeMode mode = null;
			
			if (MINE.getValue() == value) {
				mode = MINE;
			} else if (MEMBERS.getValue() == value) {
				mode = MEMBERS;
			} else if (SEARCH.getValue() == value) {
				mode = SEARCH;
			} else {
				mode = ALL;
			}
			
			return mode;
		}
	}
	private static final int REQ_CODE_LOGIN = 9009;
	private static final int REQ_CODE_WRITE = 1000;
	private static final int REQ_CODE_SEARCH_TTIME = 9000;

	private RecyclerView ttimeList;
	private SwipeRefreshLayout refreshLayout;
	private ArrayList<Ttime> ttimes;
	private TtimeAdapter adapter;
	/**
	 * Next page to request, starting at 1; the load callback sets it to -1 after an empty page,
	 * which stops further scroll-triggered loads until something resets it to 1.
	 */
	private int page = 1;
	/**
	 * True from the start of loadTtimes until its callback runs on an attached fragment; the
	 * refresh and scroll listeners skip starting a load while it is set.
	 */
	private boolean loading = false;
	/**
	 * Incremented by each loadTtimes call; a callback whose captured number no longer equals it
	 * belongs to a superseded load and is ignored.
	 */
	private int loadCount = 0;
	
	private String keyword = null;
	private int memberId = -1;
	/**
	 * -1 means no category filter; other values are passed to getTtimeList when the mode is ALL.
	 */
	private int category = -1;
	/**
	 * Set while TtimeWriteActivity is open so repeated write requests do not launch it twice;
	 * cleared by the write result.
	 */
	private boolean writePending = false;
	private TtimeMode mode = TtimeMode.ALL;
	/**
	 * Reset in onCreateView, so a recreated view loads again on its next resume.
	 */
	private boolean initialLoadDone = false;
	
	public static TtimeFragment newInstance(TtimeMode mode) {
		Bundle args = new Bundle();
		args.putInt("mode", mode.getValue());
		TtimeFragment frag = new TtimeFragment();
		frag.setArguments(args);
		
		return frag;
	}
	
	/**
	 * Only this factory stores memberId; Bundle.getInt returns 0 for a missing key, so onCreate
	 * sets memberId to 0 for fragments made by the one-argument factory.
	 */
	public static TtimeFragment newInstance(TtimeMode mode, int memberId) {
		Bundle args = new Bundle();
		args.putInt("mode", mode.getValue());
		args.putInt("memberId", memberId);
		TtimeFragment frag = new TtimeFragment();
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mode = TtimeMode.valueOf(getArguments().getInt("mode"));
		memberId = getArguments().getInt("memberId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ttime, container, false);
		helper = new AQuery(view);
		statusView = view.findViewById(R.id.status);
		 
		initViews();
		// Clearing the flag here makes onResume load into the freshly built list.
		initialLoadDone = false;
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Only the first resume of a view loads. Later resumes keep the list and the current page.
		if (!initialLoadDone) {
			checkLoginAndLoad();
			initialLoadDone = true;
		}
	}
	
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(TtimeRefreshEvent event) {
		if (event.getEventType() == TtimeRefreshEvent.EventType.WRITE) {
			onClickWrite(null);
		} else if (event.getEventType() == TtimeRefreshEvent.EventType.REFRESH) {
			page = 1;
			loadTtimes();
		}
	}
	
	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SearchEvent event) {
		// The event is handled only when its target class has this class's simple name.
		if (event.getTargetClass().getSimpleName().equals(this.getClass().getSimpleName())) {
			openSearch();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results are handled only while the fragment is attached to an activity; on versions
		// before Honeycomb only a non-null activity is required.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) {
			if (getActivity() == null) return;
		} else {
			return;
		}
		
		if (requestCode == REQ_CODE_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				checkLoginAndLoad();
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) {
					if (getActivity() == null) return;
				} else {
					return;
				}
				
				try {
					// A login that did not return RESULT_OK leads to the join screen, and the host
					// activity is finished; exceptions from either step are dropped.
					LoginManager.getInstance().showJoinActivity(context, MainActivity.class);
					getActivity().finish();
				} catch (Exception e) {}
			}
		} else if (requestCode == REQ_CODE_WRITE) {
			showProgress(false);
			
			if (resultCode == Activity.RESULT_OK) {
				// A successful write switches to the ALL mode from page 1, so the new entry shows
				// in the full list.
				onClickAllTtime(null);
			}
			
			writePending = false;
		} else if (requestCode == REQ_CODE_SEARCH_TTIME && resultCode == Activity.RESULT_OK) {
			keyword = data.getStringExtra("keyword");
			category = data.getIntExtra("category", -1);
			logger.d("keyword: %s", keyword);
			logger.d("category: %d", category);
			
			// A search with an empty keyword and no category starts no load and leaves the list as
			// it was.
			if (!StringUtil.isEmpty(keyword) || category!=-1) {
				showProgress(true);
				page = 1;
				// A category choice searches through the ALL mode, where getTtimeList filters by
				// category and the keyword is not sent; for example keyword "a" with category 3
				// loads category 3 in ALL mode.
				mode = (category==-1) ? TtimeMode.SEARCH : TtimeMode.ALL;
				loadTtimes();
			}
		}
	}
	
	private void initViews() {
		ttimeList = (RecyclerView) helper.id(R.id.rvTtime).getView();
		ttimes = new ArrayList<Ttime>();
		adapter = new TtimeAdapter(getActivity(), ttimes);
		ttimeList.setLayoutManager(new WrapContentLinearLayoutManager(ttimeList.getContext(), LinearLayoutManager.VERTICAL, false));
		ttimeList.setAdapter(adapter);
		ttimeList.addOnScrollListener(scrollListener);
		
		refreshLayout = (SwipeRefreshLayout) helper.id(R.id.swipeContainer).getView();
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull while a load is running is ignored. Otherwise the keyword and category
				// filters are cleared and a search returns to ALL, while MINE and MEMBERS keep
				// their mode.
				if (!loading) {
					page = 1;
					keyword = null;
					category = -1;
					if (mode == TtimeMode.SEARCH) mode = TtimeMode.ALL;
					loadTtimes();
				}
			}
		});
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
	}
	
	/**
	 * Uses the presence of member details as the sign that a user is logged in.
	 */
	private void checkLoginAndLoad() {
		if (LoginManager.getInstance().getMemberDetails() == null) {
			startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQ_CODE_LOGIN);
		} else {
			page = 1;
			loadTtimes();
		}
	}
	
	/**
	 * Page 1 clears the list first, so later pages append to what earlier pages loaded.
	 */
	private void loadTtimes() {
		loading = true;
		showProgress(true);
		
		if (page == 1) {
			ttimes.clear();
			adapter.notifyDataSetChanged();
		}
		
		final TtimeApi api = new TtimeApi();
		// The callback captures this number to tell whether a newer load started before it
		// returned.
		final int load = ++loadCount;
		TtimeListCallback listCallback = new TtimeListCallback() {
			@Override
			public void onGetTtimeList(List<Ttime> list) {
				// The callback may run after detach, when views and activity are no longer usable,
				// or after a newer load replaced it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) {
					if (getActivity() == null || load != loadCount) return;
				} else {
					return;
				}
				
				refreshLayout.setRefreshing(false);
				showProgress(false);
				loading = false;
				
				// A null list means the request failed; only an error whose code is 4 sends the
				// user to LoginActivity and finishes the host activity, and any other failure
				// leaves the list as it is.
				if (list == null) {
					LastError lastError = api.getLastError();
					if (lastError != null) {
						if (4 == lastError.getCode()) {
							startActivity(new Intent(context, LoginActivity.class));
							getActivity().finish();
						}
					}
				} else {
					// An empty page marks the end of the data: page becomes -1 and the scroll
					// listener stops requesting more.
					if (list.size() > 0) page++;
					else page = -1;
					
					DownloadListener downloadListener = new DownloadListener() {
						
						@Override
						public void onDownloaded(boolean success, int progress) {
						}
						
						@Override
						public void onDownloaded(boolean success, String path) {
							// A downloaded thumbnail only triggers a redraw of the list on the UI
							// thread; the listener is shared by all downloads started from this
							// page.
							if (success) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										ttimeList.invalidate();
									}
								});
							}
						}
					};
					
					for (Ttime ttime: list) {
						// Entries already listed with the same ttimeId are skipped, so overlapping
						// pages do not show duplicates.
						if (!containsTtime(ttimes, ttime.getTtimeId())) {
							ttimes.add(ttime);
							
							if (ttime.getPhoto() != null) {
								// Each new entry with a photo starts its own download thread for
								// the photo value with "t" appended.
								new Thread(new ImageDownloader(context, ttime.getPhoto() + "t", downloadListener)).start();
							}
						}
					}
					
					// The empty-state view is hidden once there is at least one entry; nothing
					// here shows it again.
					if (ttimes.size() > 0) {
						helper.id(R.id.llNoTtime).gone();
					}
					
					logger.d("page: %d, ttimes.count: %d", page, ttimes.size());
					adapter.notifyDataSetChanged();
				}
			}
		};

		// SEARCH, and any mode not matched above it, uses the keyword search; memberId is only
		// used by MEMBERS.
		if (mode == TtimeMode.ALL) {
			api.getTtimeList(category, page, listCallback);
		} else if (mode == TtimeMode.MINE) {
			api.getMyTtimeList(page, listCallback);
		} else if (mode == TtimeMode.MEMBERS) {
			api.getMembersTtimes(memberId, page, listCallback);
		} else {
			api.searchTtimeList(keyword, page, listCallback);
		}
	}

	public void onClickAllTtime(View view) {
		logger.d("onClickAllTtime()");
		page = 1;
		mode = TtimeMode.ALL;
		loadTtimes();
	}
	
	public void onClickMyTtime(View view) {
		logger.d("onClickMyTtime()");
		page = 1;
		mode = TtimeMode.MINE;
		loadTtimes();
	}
	
	private void openSearch() {
		startActivityForResult(new Intent(context, TtimeSearchActivity.class), REQ_CODE_SEARCH_TTIME);
	}
	
	public void onClickWrite(View view) {
		if (!writePending) {
			logger.d("onClickWrite()");
			showProgress(true);
			writePending = true;
			startActivityForResult(new Intent(context, TtimeWriteActivity.class), REQ_CODE_WRITE);
		}
	}
	
	/**
	 * The clicked position is read back from the parent and cast to Ttime, then passed to
	 * TtimeViewActivity as the "ttime" extra.
	 */
	public void onItemClicked(final AdapterView<?> parent, View v, int position, long id) {
		logger.d("onTtimeItemClicked--(position=%d)", position);
		Ttime ttime = (Ttime) parent.getItemAtPosition(position);
		Intent intent = new Intent(context, TtimeViewActivity.class);
		intent.putExtra("ttime", ttime);
		startActivity(intent);
	}
	
	/**
	 * Linear scan by ttimeId; it runs once for each new entry on a page.
	 */
	private boolean containsTtime(ArrayList<Ttime> ttimes, long ttimeId) {
		boolean contains = false;
		
		for (Ttime ttime: ttimes) {
			if (ttimeId == ttime.getTtimeId()) {
				contains = true;
				break;
			}
		}
		
		return contains;
	}
	
	// loads the next page once the end of the list is reached
	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			int visibleItemCount = recyclerView.getChildCount();
			int totalItemCount = recyclerView.getLayoutManager().getItemCount();
			int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
			
			if (page != -1) {
				// The end counts as reached when the first visible position plus the visible child
				// count covers all items, e.g. first 8, 3 visible, 11 items gives 11 >= 11 and
				// loads page by its current value.
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
					if (loading == false) {
						loadTtimes();
					}
				}
			}
		}
		
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
	};
}

/*
 * Shows one fun, whose id comes from an ACTION_VIEW link, in a one-row RecyclerView after making
 * sure a member is logged in. initialize sends logged-out users to LoginActivity and runs again
 * from onActivityResult on success. Otherwise it builds the list and adapter and requests details
 * from FunApi. onGetFunDetails fills funList and starts background image downloads whose listeners
 * update rows on the UI thread. EventBus events then patch the same single entry in place, close
 * the screen on deletion, or reload when details for this screen's own id are asked for.
 */
package com.telderel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.telderel.R;
import com.telderel.adapter.FunAdapter;
import com.telderel.api.FunApi;
import com.telderel.api.ImageDownloader;
import com.telderel.api.MemberService;
import com.telderel.event.FunEvent;
import com.telderel.event.ProgressEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.listener.FunDetailsListener;
import com.telderel.listener.MemberInfoListener;
import com.telderel.domain.Fun;
import com.telderel.domain.Link;
import com.telderel.domain.MemberInfo;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.LoginManager;
import com.telderel.util.StringUtil;
import com.telderel.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.hashids.Hashids;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds at most one Fun in funList once details arrive; the event handlers and download listeners
 * all read index 0 or a captured index.
 */
public class FunViewActivity extends ActionBarBaseActivity implements FunDetailsListener, MemberInfoListener {
	private List<Fun> funList;
	private FunAdapter funAdapter;
	private RecyclerView recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

		setContentView(R.layout.activity_fun_view);
		initialize();
	}

	@Override
	public void onDestroy()	{
		// When the app's count reports exactly one activity, the launcher screen is started before
		// this one goes away, so leaving a screen opened straight from a link still lands the user
		// in the app.
		int activityCount = app.getActivityCount();
		logger.d("activityCount: %d", activityCount);
		if (activityCount == 1) {
			startActivity(new Intent(this, LauncherActivity.class));
		}

		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 9009 is the request code used in initialize for LoginActivity, pairing the login result
		// with this branch; a successful login reruns the whole setup, and a cancelled one hands
		// off to the join screen and closes.
		if (requestCode == 9009) {
			if (resultCode == RESULT_OK) {
				initialize();
			}
			else {
				LoginManager.getInstance().showJoinActivity(this, MainActivity.class);
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return true;
	}

	// region Event handling
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(FunEvent event) {
		logger.d("onEventMainThread(FunEvent event)");
		// 펀 갱신
		if (event.getEventType() == FunEvent.FunEventType.REFRESH) {
			if (event.getFun() != null) {
				// Only contents and link are copied onto the existing object, so other fields such
				// as the message count keep their local values.
				Fun fun = funList.get(0);
				fun.setContents(event.getFun().getContents());
				fun.setLink(event.getFun().getLink());
			}
			funAdapter.notifyDataSetChanged();
		}
		// 펀이 삭제된 경우
		else if (event.getEventType() == FunEvent.FunEventType.DELETED) {
			finish();
		}
		// 펀에 노티가 들어온 경우
		else if (event.getEventType() == FunEvent.FunEventType.COMMENT_ADDED || event.getEventType() == FunEvent.FunEventType.COMMENT_REMOVED) {
			// The message count moves by one per event: a count of 5 becomes 6 on COMMENT_ADDED
			// and 4 on COMMENT_REMOVED.
			Fun fun = funList.get(0);
			int messageCount = fun.getMessageCount();
			fun.setMessageCount(messageCount + (event.getEventType() == FunEvent.FunEventType.COMMENT_ADDED ? 1 : -1));
			funAdapter.notifyDataSetChanged();
		}
		// 펀 상세 조회 요청
		else if (event.getEventType() == FunEvent.FunEventType.DETAILS && event.getFunId() != -1
				&& event.getFunId() == parseFunId(getIntent())) {
			// An id of -1 marks "no fun" and is skipped by the condition above. Another fun's
			// details, asked for by another screen's list, are left to that list.
			loadFun(event.getFunId());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ProgressEvent event) {
		// Events are matched by simple class name, so a ProgressEvent aimed at another screen is
		// ignored here.
		if (event.getTargetClass().getSimpleName().equals(getClass().getSimpleName())) {
			showProgress(event.isVisible());
		}
	}
	// endregion

	private void initialize() {
		logger.d("FunViewActivity.initialize()");
		// 로그인이 되었는지 확인하고,
		if (LoginManager.getInstance().getMemberDetails() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			// The result comes back through onActivityResult with the same 9009 code.
			startActivityForResult(intent, 9009);
		}
		else {
			// Intent 로 넘어온 펀 아이디를 파싱한 후,
			long funId = -1;
			// funId stays -1 when there is no intent, which takes the not-found branch below.
			if (getIntent() != null)
				funId = parseFunId(getIntent());

			if (funId == -1) {
				toast(R.string.fun_error_fun_not_found);
				finish();
			}
			else {
				// The progress indicator stays up until onGetFunDetails hides it, whether or not a
				// fun was found.
				showProgress(true);
				setupRecyclerView();
				loadFun(funId);
			}
		}
	}

	/**
	 * Takes the last path segment of an ACTION_VIEW data string. A value ending in "/123" gives
	 * 123. A segment that is not numeric is passed to Hashids decode, and its first value is used. Any
	 * other action, null data, an empty segment or an empty decode result gives -1.
	 */
	private long parseFunId(Intent intent) {
		long funId = -1;
		String action = intent.getAction();
		String dataString = intent.getDataString();
		if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
			// lastIndexOf returns -1 when there is no slash, so +1 gives 0 and the whole string is
			// used; a trailing slash leaves an empty segment.
			String funIdStr = dataString.substring(dataString.lastIndexOf("/") + 1);
			if (!StringUtil.isEmpty(funIdStr)) {
				try {
					// A failed parse is caught and leaves funId at -1, which is the signal for the
					// hash decode below; a literal "-1" segment also goes on to decoding.
					funId = Long.parseLong(funIdStr);
				}
				catch (Exception e) {
				}

				// 숫자가 아니면 해시 아이디로 보고 디코딩
				if (funId == -1) {
					long[] decoded = new Hashids("IntToStringHashSalt").decode(funIdStr);
					if (decoded.length != 0) {
						funId = decoded[0];
					}
				}
			}
		}

		return funId;
	}

	private void setupRecyclerView() {
		// A fresh list and adapter are created on every initialize, so a rerun after login does
		// not keep rows from before.
		funList = new ArrayList<>();
		funAdapter = new FunAdapter(this, funList);
		recyclerView = (RecyclerView) query.id(R.id.rvFun).getView();
		recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayout.VERTICAL, false));
		recyclerView.setAdapter(funAdapter);
	}

	private void loadFun(long funId) {
		FunApi funApi = new FunApi();
		// The result arrives in onGetFunDetails through this activity's FunDetailsListener
		// implementation.
		funApi.getFunDetails(funId, this);
	}

	@Override
	public void onGetFunDetails(Fun fun) {
		showProgress(false);

		if (fun == null) {
			toast(R.string.fun_error_fun_not_found);
			finish();
		}
		else {
			// Downloads run on their own threads, so every listener posts its view change through
			// runOnUiThread.
			DownloadListener photoDownloadListener = new DownloadListener() {
				@Override
				public void onDownloaded(boolean result, String photoUrl) {
					if (result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// This listener gets no position, so the whole RecyclerView is
								// invalidated instead of a single item.
								recyclerView.invalidate();
							}
						});
					}
				}

				@Override
				public void onDownloaded(boolean result, int position) {
				}
			};

			DownloadListener attachDownloadListener = new DownloadListener() {
				@Override
				public void onDownloaded(boolean result, String photoUrl) {
				}

				@Override
				public void onDownloaded(boolean result, int position) {
					if (result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Fun targetFun = funList.get(position);
								targetFun.setLoadedAttach(true);
								// The adapter position is the list index plus one, so list index 0
								// is refreshed at adapter position 1.
								funAdapter.notifyItemChanged(position + 1);
							}
						});
					}
				}
			};

			DownloadListener linkDownloadListener = new DownloadListener() {
				@Override
				public void onDownloaded(boolean result, String photoUrl) {
				}

				@Override
				public void onDownloaded(boolean result, int position) {
					if (result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Fun targetFun = funList.get(position);
								// The link is stored as a JSON string, so it is parsed, marked
								// loaded and written back as JSON for the adapter to read.
								Link targetLink = Link.getInstance(targetFun.getLink());
								if (targetLink != null) {
									targetLink.setLoaded(true);
									targetFun.setLink(targetLink.toJsonString());

									funAdapter.notifyItemChanged(position + 1);
								}
							}
						});
					}
				}
			};

			// 단일 fun 조회를 한 경우에는 더보기 기능을 숨기자.
			fun.setHasMoreContents(false);
			// The fun is added before any download starts, so funList.size() - 1 is its index (0
			// for the single fun, which a reload replaces).
			funList.clear();
			funList.add(fun);
			// The photo download gets the photo value with "t" appended and reports by URL, not by
			// position.
			if (fun.getPhoto() != null) {
				new Thread(new ImageDownloader(activityContext, fun.getPhoto() + "t", photoDownloadListener)).start();
			}
			if (!StringUtil.isEmpty(fun.getAttach())) {
				logger.d("첨부 이미지 다운로드 요청: %s, %d, %s", app.getBaseFileUrl() + fun.getAttach(), funList.size() - 1, fun.getContents());
				// The index passed is funList.size() - 1, which is 0 here because the fun was just
				// added to a cleared list.
				new Thread(new ImageDownloader(activityContext, app.getBaseFileUrl() + fun.getAttach(), funList.size() - 1, attachDownloadListener)).start();
			}
			if (fun.getLink() != null) {
				Link link = Link.getInstance(fun.getLink());
				if (link != null) {
					// Only a link that parses into a Link object starts a download of its image.
					new Thread(new ImageDownloader(activityContext, link.getImage(), funList.size() - 1, linkDownloadListener)).start();
				}
			}
			funAdapter.notifyDataSetChanged();

			// Member info is requested only for a positive member id; its callback onGetMemberInfo
			// does nothing with the result.
			if (fun.getMemberId() > 0) {
				MemberService memberService = new MemberService();
				memberService.getMemberInfo(fun.getMemberId(), this);
			}
		}
	}

	@Override
	public void onGetMemberInfo(MemberInfo memberInfo) {
	}
}

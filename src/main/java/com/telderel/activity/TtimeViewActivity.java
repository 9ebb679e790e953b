/*
 * Shows one ttime's details screen. It first finds which ttime to show, from a VIEW link or a
 * serialized intent extra. It then loads the host's member info, the ttime details and pages of
 * comments side by side, and hides the progress indicator only once onGetMemberInfo,
 * onGetTtimeDetails and commentListListener have each set their loaded flag. The loads start in
 * the ActivityEvent subscriber, reacting to the event that initialize posts for this class. Join,
 * leave, edit, copy, remove, kick-out and link sharing call TtimeApi with callbacks that update
 * the shared guests list, joined flag and counters.
 */
package com.telderel.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.common.helpers.UiHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.AndroidAppUri;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.adapter.TtimeCommentAdapter;
import com.telderel.adapter.TtimeMemberAdapter;
import com.telderel.event.ActivityEvent;
import com.telderel.event.CommentEvent;
import com.telderel.event.NoticeEvent;
import com.telderel.event.TtimeRefreshEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.listener.MemberInfoListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.callback.TtimeDetailsListener;
import com.telderel.domain.Comment;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.domain.Ttime;
import com.telderel.domain.Ttime.TtimeState;
import com.telderel.api.CommentApi;
import com.telderel.api.ImageDownloader;
import com.telderel.api.MemberService;
import com.telderel.api.TtimeApi;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.LoginManager;
import com.telderel.util.DateUtil;
import com.telderel.util.DeviceInfo;
import com.telderel.util.ListViewUtils;
import com.telderel.util.StringUtil;
import com.telderel.view.SmartNestedScrollView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TtimeViewActivity extends ActionBarBaseActivity
        implements AppBarLayout.OnOffsetChangedListener, View.OnKeyListener, AbsListView.OnScrollListener, PopupMenu.OnMenuItemClickListener, OnMapReadyCallback,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        MemberInfoListener, TtimeDetailsListener, ResultCallback2, SmartNestedScrollView.ScrollEventListener {

	/**
	 * Holds the TtimeApi from the latest details request so onGetTtimeDetails can read its last
	 * error. loadTtimeDetails replaces it on every call, while join, leave, remove and kick-out
	 * each create their own instance.
	 */
	private TtimeApi ttimeApi;

	/**
	 * This is the root view of the screen. It inflates activity_ttime_view into itself and watches
	 * its own measured height to react to the keyboard. It is an inner class because it reaches
	 * the activity's query and commentEditor.
	 */
	public class TtimeLayout extends RelativeLayout {

		public TtimeLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Inflating with this view as root attaches the layout's children directly under
			// TtimeLayout, so the activity's findViewById and query calls find them once
			// setContentView has run.
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.activity_ttime_view, this);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The offered height is compared with the height from the previous layout pass, for
			// example current 1800 against offered 1100. On the very first measure getHeight is 0,
			// so the else branch runs and vBottom shows.
			int height = MeasureSpec.getSize(heightMeasureSpec);
			if (getHeight() > height) {
				// The layout shrank: the soft keyboard is shown.
				setEmojiconVisible(false);
				// While the keyboard is up vBottom is hidden to give room. The else branch
				// restores it on any measure that does not shrink.
				query.id(R.id.vBottom).gone();
				commentEditor.requestFocus();
				// The scroll to the editor waits 500 ms so the resize can settle, and the body is
				// posted with runOnUiThread because it touches views.
				timerTask(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								scrollToBottom(commentEditor);
							}
						});
					}
				}, 500);
			} else {
				query.id(R.id.vBottom).visible();
			}
			// super.onMeasure runs after the visibility changes, so this measure pass already sees
			// vBottom's new state.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private Toolbar toolbar;
	/**
	 * The ttime on screen. It starts as either a stub holding only the id from a link or the
	 * object passed in the intent. onGetTtimeDetails swaps in the loaded details only when their
	 * host id is positive.
	 */
	private Ttime ttime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These start animations pair with the end animations that finish applies.
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		// The root is built in code with null attributes. initialize must follow it, because every
		// findViewById below needs the inflated views.
		setContentView(new TtimeLayout(this, null));
		initialize();
	}

	private void initialize() {
		logger.d("TtimeViewActivity.initialize()");

		// A stored positive memberId while LoginManager reports no login sends the user to
		// LoginActivity first. onActivityResult calls initialize again on success or finishes
		// otherwise, so nothing else is wired on this path.
		if (prefs.getInt("memberId", -1) > 0 && !LoginManager.getInstance().isLoggedIn()) {
			Intent intent = new Intent(this, LoginActivity.class);
			String caller = TtimeViewActivity.class.getSimpleName();
			intent.putExtra("caller", caller);
			startActivityForResult(intent, 9009);
		} else {
			// The comment editor starts hidden. It appears on reaching the bottom of the scroll
			// view, on a reply event, or on choosing message from a member menu.
			query.id(R.id.editor).gone();

			// 링크로 진입한 경우, 처리
			long ttimeId = -1;
			if (getIntent() != null) {
				// getTtimeIdFromIntent returns -1 unless the intent is a VIEW with data, so a
				// normal launch falls through to the serialized extra below.
				ttimeId = getTtimeIdFromIntent(getIntent());
				if (ttimeId != -1) {
					ttime = new Ttime();
					ttime.setTtimeId(ttimeId);
					openedByLink = true;
					logger.d("링크로부터 진입함");
				}
			}
			// 링크 진입이 아니면
			if (ttime == null) {
				// Without a link id, the ttime must arrive as the "ttime" extra. If it is absent,
				// the screen finishes before any view is wired.
				ttime = (Ttime) getIntent().getSerializableExtra("ttime");
				if (ttime == null) {
					logger.d("티타임 아이디 없어서 종료");
					finish();
					return;
				}
			}

			AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
			if (appBarLayout != null) {
				// The offset listener drives onOffsetChanged, which keeps the bar collapsed
				// without an attachment and otherwise swaps title and image.
				appBarLayout.addOnOffsetChangedListener(this);
			}

			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// The title stays blank here. bindTtime sets it, and onOffsetChanged may later set or
			// blank it again.
			toolbar.setTitle("");

			setSupportActionBar(toolbar);

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
			// The collapsing layout's own title is turned off, so only the toolbar title shows and
			// onOffsetChanged manages it.
			collapsingToolbarLayout.setTitleEnabled(false);

			scrollView = (SmartNestedScrollView) query.id(R.id.svMain).getView();
			scrollView.setOnScrollListener(this);
			// The scroll view reports to this activity's ScrollEventListener methods, with 600 as
			// the threshold passed to it. onScrollToUpThreshold hides the editor and
			// onScrollToBottom shows it.
			scrollView.setUpThreshold(600);

			commentEditor = (EmojiconEditText) findViewById(R.id.etComment);
			if (commentEditor != null) {
				// This gives onKey the editor's DEL and BACK handling.
				commentEditor.setOnKeyListener(this);
			}

			// AQuery's clicked binds the named public method by reflection, so onClickSend,
			// onClickEmoji and onClickBuddy must keep these names and their single View parameter.
			query.id(R.id.ivEnter).clicked(this, "onClickSend");
			query.id(R.id.ivEmoji).clicked(this, "onClickEmoji");
			// The reply target label starts hidden. Tapping it calls onClickBuddy, which clears
			// the target.
			query.id(R.id.tvBuddy).gone().clicked(this, "onClickBuddy");

			// Places the emoji grid fragment in the emojicons container, using the library's own
			// emoji images rather than system ones.
			addEmojiconFragment(false);

			query.id(R.id.ivTime).image(this.getFontIcon(R.xml.ic_clock_blue));
			query.id(R.id.ivPlace).image(this.getFontIcon(R.xml.ic_place_blue));

			query.id(R.id.llJoin).gone();
			query.id(R.id.btJoin).clicked(this, "onClickJoin");

			// guests is the adapter's backing list, so any code that adds or removes guests must
			// call memberAdapter.notifyDataSetChanged for the grid to follow.
			guests = new ArrayList<>();
			memberAdapter = new TtimeMemberAdapter(this, R.layout.list_ttime_member, guests);

			query.id(R.id.gvTtimeMembers).adapter(memberAdapter).itemClicked(this, "onTtimeMemberClicked");

			// comments backs commentAdapter in the same way. commentListListener appends pages to
			// it and the CommentEvent handler edits it in place.
			comments = new ArrayList<>();
			commentAdapter = new TtimeCommentAdapter(this, R.layout.list_comment, comments);

			// Registering this activity as the list's scroll listener makes onScroll fetch the
			// next comment page.
			commentList = query.id(R.id.lvTtimeMessage).adapter(commentAdapter).scrolled(this)
					.itemClicked(this, "onTtimeMessageClicked").getListView();

			// In admin mode the editor text takes the primary colour, marking that sends may go
			// out as admin.
			if (app.isAdminMode()) {
				query.id(R.id.etComment).textColor(getResources().getColor(R.color.colorPrimary));
			}

			// handleReferrer only records an analytics event for browser and Google app referrers.
			// It does not change what the screen shows.
			handleReferrer();

			// The event carries this class. onEventMainThread(ActivityEvent) compares it with
			// getClass before starting the three loads, so loading begins when this post is
			// delivered.
			EventBus.getDefault().post(new ActivityEvent(getClass()));
		}
	}

	/**
	 * 이 액티비티가 실행되기 전의 액티비티를 반환한다.
	 */
	@Override
	public Uri getReferrer() {
		// Before API 22 the platform getReferrer is not available, so the referrer is read from
		// intent extras instead.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? super.getReferrer() : getReferrerFromIntent();
	}

	private Uri getReferrerFromIntent() {
		Intent intent = getIntent();
		Uri referrer = null;
		// EXTRA_REFERRER is checked from API 17 on. When it is missing, or on older versions, the
		// EXTRA_REFERRER_NAME string is parsed instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
			if (referrer != null) {
				return referrer;
			}
		}

		String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
		if (referrerName != null) {
			// A failed parse leaves referrer null, which handleReferrer treats as no referrer.
			try {
				referrer = Uri.parse(referrerName);
			} catch (Exception ignored) {
			}
		}
		return referrer;
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the end animations replace the default exit transition.
		overridePendingTransition(com.telderel.R.anim.end_enter, com.telderel.R.anim.end_exit);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 9009 is the login request from initialize, 9000 the edit request from startEdit and 9001
		// the copy request from startCopy. Other request codes, such as 0 from the profile menu,
		// are ignored.
		if (requestCode == 9009) {
			if (resultCode == Activity.RESULT_OK) {
				initialize();
			} else {
				finish();
			}
		} else if (requestCode == 9000) {
			if (resultCode == Activity.RESULT_OK) {
				showProgress(true);
				// After an edit, the ttime is reloaded through loadTtime, which passes a null
				// secret.
				loadTtime(ttime.getTtimeId());
			}
		} else if (requestCode == 9001) {
			if (resultCode == Activity.RESULT_OK) {
				// After a copy, other screens are told to refresh and this one closes.
				EventBus.getDefault().post(new TtimeRefreshEvent(TtimeRefreshEvent.EventType.REFRESH));
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids match those given in onCreateOptionsMenu: 1 join or leave, 2 edit, 4 copy, 3
		// remove, 5 copy link, 6 share link.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == 1) {
			// Join or leave is chosen by comparing the item's title text. onCreateOptionsMenu and
			// the join and leave callbacks keep that title in step with joined.
			if (joinItem.getTitle().equals(getString(R.string.ttime_join))) {
				joinTtime();
			} else {
				leaveTtime();
			}
		} else if (item.getItemId() == 2) {
			startEdit();
		} else if (item.getItemId() == 4) {
			startCopy();
		} else if (item.getItemId() == 3) {
			removeTtime();
		} else if (item.getItemId() == 5) {
			copyLink();
		} else if (item.getItemId() == 6) {
			shareLink();
		}

		// Every item is reported as handled, including ids not listed above.
		return true;
	}

	/**
	 * Kept so onCreateOptionsMenu and the join and leave callbacks can change visibility, title
	 * and icon. They stay null until the menu is first created, and onClickJoin reads joinItem's
	 * title.
	 */
	private MenuItem joinItem;
	private MenuItem menuEdit;
	private MenuItem menuCopy;
	private MenuItem menuRemove;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		logger.d("onCreateOptionsMenu()");

		// Join, edit and copy start hidden and are shown below only when ttime is set.
		// onGetTtimeDetails calls supportInvalidateOptionsMenu so this method runs again with the
		// loaded data.
		joinItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.ttime_join);
		joinItem.setIcon(FontIconDrawable.inflate(activityContext, R.xml.ic_join)).setVisible(false);
		MenuItemCompat.setShowAsAction(joinItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menuEdit = menu.add(Menu.NONE, 2, Menu.NONE, R.string.ttime_edit);
		menuEdit.setIcon(FontIconDrawable.inflate(activityContext, R.xml.ic_edit)).setVisible(false);
		MenuItemCompat.setShowAsAction(menuEdit, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menuCopy = menu.add(Menu.NONE, 4, Menu.NONE, R.string.ttime_copy);
		menuCopy.setIcon(FontIconDrawable.inflate(activityContext, R.xml.ic_copy)).setVisible(false);
		MenuItemCompat.setShowAsAction(menuCopy, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// The overflow is an untitled submenu shown as a more icon. Copy link and share link are
		// always added to it, while remove is hidden unless the checks below allow it.
		SubMenu subMenu = menu.addSubMenu("");
		MenuItem more = subMenu.getItem();
		more.setIcon(FontIconDrawable.inflate(this, R.xml.ic_more));
		MenuItemCompat.setShowAsAction(more, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menuRemove = subMenu.add(Menu.NONE, 3, Menu.NONE, R.string.ttime_remove).setVisible(false);

		MenuItem copyLink = subMenu.add(Menu.NONE, 5, Menu.NONE, R.string.copy_link);
		MenuItemCompat.setShowAsAction(copyLink, MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem shareLink = subMenu.add(Menu.NONE, 6, Menu.NONE, R.string.ttime_share_link);
		MenuItemCompat.setShowAsAction(shareLink, MenuItem.SHOW_AS_ACTION_ALWAYS);

		MemberDetails md = LoginManager.getInstance().getMemberDetails();
		if (ttime != null) {
			// Join shows only for an open ttime (state OPENED and opened 1) to a logged-in member
			// who is not the host, and who either has joined already or has room to join.
			// memberAllowed 0 or less means unlimited. For example, 3 joined of 4 allowed shows
			// it, while 4 of 4 hides it unless joined.
			joinItem.setVisible(ttime.getState() == TtimeState.OPENED.getValue() && ttime.getOpened() == 1 &&
					md != null && md.getMemberId() != ttime.getHost() && (joined || (ttime.getMemberAllowed() <= 0 ||
					ttime.getMemberJoined() < ttime.getMemberAllowed())));

			// The same item toggles between leave and join, so its title must change together with
			// its icon.
			if (joined) {
				joinItem.setTitle(R.string.ttime_leave).setIcon(FontIconDrawable.inflate(activityContext,
						R.xml.ic_leave));
			} else {
				joinItem.setIcon(FontIconDrawable.inflate(activityContext, R.xml.ic_join)).setTitle(R.string
						.ttime_join);
			}

			// Edit is for the host while the ttime is open, and copy is for the host once it is
			// not, so the two are never visible together.
			menuEdit.setVisible(md != null && md.getMemberId() == ttime.getHost() && ttime.getState() == TtimeState
					.OPENED.getValue() && ttime.getOpened() == 1);
			menuCopy.setVisible(md != null && md.getMemberId() == ttime.getHost() && (ttime.getState() != TtimeState
					.OPENED.getValue() || ttime.getOpened() != 1));
			// Remove shows for the host, or for anyone in admin mode.
			menuRemove.setVisible((md != null && md.getMemberId() == ttime.getHost()) || app.isAdminMode());
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// BACK while the emoji panel is showing only hides the panel and returns without
			// calling super.onKeyDown for that press.
			if (query.id(R.id.emojicons).getView().getVisibility() != View.GONE) {
				setEmojiconVisible(false);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private ListView commentList;
	private TtimeCommentAdapter commentAdapter;
	private List<Comment> comments;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(CommentEvent e) {
		logger.d("onEventMainThread()");

		Comment comment = e.getComment();
		try {
			// The event's comment is matched by id against the loaded list and replaced by the
			// listed instance, so changes land on the object the adapter shows. An unmatched id
			// returns early, but the finally block still refreshes the adapter.
			boolean found = false;
			// 댓글 목록에서 해당 코멘트를 찾는다.
			for (Comment listedComment : comments) {
				if (listedComment.getCommentId() == comment.getCommentId()) {
					comment = listedComment;
					found = true;
					break;
				}
			}
			if (!found)
				return;

			if (e.getEventType() == CommentEvent.CommentEventType.DELETE) {
				comments.remove(comment);
				// After the local removal, a DELETE event carrying the parent id from the incoming
				// event is posted.
				EventBus.getDefault().post(new CommentEvent(CommentEvent.CommentEventType.DELETE, e.getParentId()));
			} else if (e.getEventType() == CommentEvent.CommentEventType.REPLY) {
				logger.d("onEventMainThread(reply, %s, %d)", e.getComment().getSenderNick(), e.getComment().getSender());
				// A reply sets the label to the sender's nick and its tag to the sender id.
				// sendComment later reads that tag as the receiver.
				query.id(R.id.tvBuddy).text(e.getComment().getSenderNick()).tag(e.getComment().getSender()).visible();
				query.id(R.id.editor).visible();
				commentEditor.requestFocus();
			} else {
				// Any other event type hides the keyboard and copies the event's message text into
				// the listed comment.
				new DeviceInfo().hideKeyboard(this);
				comment.setMessage(e.getComment().getMessage());
			}
		} finally {
			// Runs on every path, including the early return for an unmatched comment.
			commentAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		if (map != null) {
			try {
				// Initialization errors are caught and shown as a toast. The touch overlay and
				// marker below are still set up afterwards.
				MapsInitializer.initialize(getApplicationContext());
				map.animateCamera(CameraUpdateFactory.zoomTo(2f));
				map.getUiSettings().setZoomControlsEnabled(false);
			} catch (Exception e) {
				logger.d("구글맵 지원 안됨");
				toast(R.string.google_map_not_supported, Toast.LENGTH_LONG);
				e.printStackTrace();
			}

			// The tvMap overlay consumes every touch, so gestures do not reach the map. Lifting a
			// finger opens onClickMap.
			query.id(R.id.tvMap).getView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						onClickMap(v);
					}
					return true;
				}
			});
			// Puts the marker at the ttime's coordinates. showLocation then moves the camera to
			// zoom 17 after the zoom to 2 requested above.
			showLocation(new LatLng(ttime.getLat(), ttime.getLng()));
		}
	}

	/**
	 * Determine if it is already Joined.
	 */
	private boolean joined;

	@Override
	public void onGetMemberInfo(MemberInfo mi) {
		// Host info feeds the intro line, so bindTtime runs again. This is one of the three
		// callbacks whose flags must all be set before the progress indicator hides.
		host = mi;

		bindTtime();
		hostLoaded = true;
		if (ttimeLoaded && commentsLoaded) {
			showProgress(false);
		}
	}

	@Override
	public void onGetTtimeDetails(final Ttime ttime) {
		// A null result is an error. Code 1000 passes the current ttime to TtimeUnlockActivity and
		// closes this screen, code 3 shows a network alert, and any other code leaves the screen
		// as it is.
		if (ttime == null) {
			if (ttimeApi.getLastError().getCode() == 1000) {
				showProgress(false);
				Intent intent = new Intent(this, TtimeUnlockActivity.class);
				intent.putExtra("ttime", this.ttime);
				startActivity(intent);
				finish();
			} else if (ttimeApi.getLastError().getCode() == 3) {
				alert(R.string.error_network_title, R.string.error_network);
			}
		} else {
			// The field takes the loaded object only when its host id is positive, and host info
			// is then fetched again. The rest of this method reads the parameter for some checks
			// and this.ttime for others.
			if (ttime.getHost() > 0) {
				this.ttime = ttime;
				new MemberService().getMemberInfo(ttime.getHost(), this);
			}

			// The private marker follows the loaded ttime's secret: shown when there is one,
			// hidden when it is empty.
			if (StringUtil.isEmpty(ttime.getSecret())) {
				query.id(R.id.fatPrivate).gone();
			} else {
				query.id(R.id.fatPrivate).visible();
			}

			MemberDetails md = LoginManager.getInstance().getMemberDetails();
			if (md != null) {
				logger.d("md.getMemberId(): %d, ttime.getHost(): %d", md.getMemberId(), this.ttime.getHost());
			}
			// Rebuilding the menu makes onCreateOptionsMenu recompute item visibility from the new
			// ttime and joined values.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					supportInvalidateOptionsMenu();
				}
			});

			// A null members string leaves the guest list untouched. Otherwise, when getGuests is
			// not null, the list is rebuilt from it and null entries are skipped.
			String members = ttime.getMembers();
			if (members == null) {
				query.id(R.id.vBottom).visible();
			} else {
				logger.d("members: " + members);
				if (ttime.getGuests() != null) {
					guests.clear();

					for (MemberInfo mi : ttime.getGuests()) {
						if (mi != null) {
							guests.add(mi);

							// Each guest with a photo gets its own download thread.
							// downloadListener, created in the ActivityEvent handler, redraws the
							// grid when a file arrives.
							if (mi.getPhoto() != null) {
								new Thread(new ImageDownloader(activityContext, mi, downloadListener)).start();
							}

							// joined becomes true when the logged-in member appears among the
							// guests. It is only set here, never cleared.
							if (md != null && mi.getMemberId() == md.getMemberId())
								joined = true;
						}
					}
				}
				logger.d("ttimeMembers: %d명 추가", guests.size());
				memberAdapter.notifyDataSetChanged();
			}

			// This is the same condition that controls the join menu item, applied to the in-page
			// join row.
			boolean join = this.ttime.getState() == TtimeState.OPENED.getValue() && this.ttime.getOpened() == 1 && md != null &&
					md.getMemberId() != this.ttime.getHost() && (joined || this.ttime.getMemberAllowed() <= 0 ||
					this.ttime.getMemberJoined() < this.ttime.getMemberAllowed());
			if (join) {
				query.id(R.id.llJoin).visible();
			} else {
				query.id(R.id.llJoin).gone();
			}
			// The button label follows joined, while onClickJoin decides what to do from the menu
			// item's title.
			query.id(R.id.btJoin).text(joined ? R.string.ttime_leave : R.string.ttime_join);

			// Marks the new-ttime notice for this id as checked in the local database. A true
			// return posts a READ notice event.
			if (app.database.setNewTtimeNoticeChecked(this.ttime.getTtimeId())) {
				EventBus.getDefault().post(new NoticeEvent(NoticeEvent.ActionType.READ));
			}

			// Only ttimes with no secret and a non-empty title are indexed and recorded as a view
			// action. onStop ends the same action under the same condition.
			if (StringUtil.isEmpty(ttime.getSecret()) && !StringUtil.isEmpty(ttime.getTitle())) {
				FirebaseAppIndex.getInstance().update(buildAppIndexable(ttime));
				FirebaseUserActions.getInstance().start(getAction(ttime)).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task.isSuccessful()) {
							logger.d("App Indexing API: Recorded ttime " + ttime.getTitle() + " view successfully" +
									".");
						} else {
							logger.e("App Indexing API: There was an error recording the ttime view." + (task
									.getException() == null ? "" : task.getException().getMessage()));
						}
					}
				});
			}

			// Whichever of the three load flags is set last hides the progress indicator.
			ttimeLoaded = true;
			if (hostLoaded && commentsLoaded) {
				showProgress(false);
			}
		}
	}

	@Override
	public void onResult(Result result) {
		logger.d("ttimeMessageSend::onResult()");
		sending = false;
		showProgress(false);

		if (result.success) {
			// On success the text, reply target and keyboard are cleared. The list then reloads
			// from page 1, which loadComments empties before fetching.
			commentEditor.setTag(null);
			commentEditor.setText("");
			query.id(R.id.tvBuddy).text(null).tag(null).gone();
			(new DeviceInfo()).hideKeyboard(this);

			commentPage = 1;
			loadComments(ttime.getTtimeId(), ttime.getSecret());
		} else {
			logger.d("reason: %s", result.reason);
			String message = getString(R.string.talk_sending_fail);
			// Known server reasons get their own toasts. Any other reason shows the generic send
			// failure message.
			if ("no_login".equals(result.reason) || "not_login".equals(result.reason)) {
				toast(R.string.error_not_login);
			} else if ("blocked_by_host".equals(result.reason)) {
				toast(R.string.blocked_by_host);
			} else if ("blocked_by_buddy".equals(result.reason)) {
				toast(R.string.blocked_by_buddy);
			} else if ("restriction".equals(result.reason)) {
				// For a restriction, {1} takes result.extra and {2} takes
				// DateUtil.getDaysFromHours of longExtra, formatted with one decimal place.
				toast(message + "\n" + getString(R.string.blocked_restriction)
						.replace("{1}", result.extra)
						.replace("{2}", String.format(Locale.getDefault(), "%.1f", DateUtil
								.getDaysFromHours(result.longExtra))), Toast.LENGTH_LONG);
			} else if ("blocked".equals(result.reason)) {
				toast(message + "\n" + getString(R.string.blocked_word), Toast.LENGTH_LONG);
			} else if ("no_chat_item".equals(result.reason)) {
				// no_chat_item puts intExtra into {1}, shows the toast and opens ItemListActivity.
				toast(getString(R.string.comment_no_chat_item).replace("{1}", Integer.toString(result
						.intExtra)), Toast.LENGTH_LONG);
				startActivity(new Intent(activityContext, ItemListActivity.class));
			} else {
				toast(message);
			}
		}
	}

	@Override
	public void onDestroy() {
		int count = app.getActivityCount();
		logger.d("activityCount: %d", count);
		// When the app counts this as its only activity, LauncherActivity is started before
		// teardown, so the app still has a screen after this one goes.
		if (count == 1) {
			startActivity(new Intent(this, LauncherActivity.class));
		}

		super.onDestroy();
	}

	@Override
	public void onStop() {
		if (this.ttime != null) {
			// Ends the view action that onGetTtimeDetails started, under the same no-secret and
			// non-empty-title check.
			if (StringUtil.isEmpty(this.ttime.getSecret()) && !StringUtil.isEmpty(ttime.getTitle())) {
				FirebaseUserActions.getInstance().end(getAction(ttime));
			}
		}

		super.onStop();
	}

	/**
	 * The next comment page to fetch, starting at 1. commentListListener increments it after each
	 * non-empty page and sets -1 when the pages run out, which stops onScroll from fetching.
	 */
	private int commentPage = 1;
	/**
	 * Created in the ActivityEvent handler. Guest and joiner photo downloads report to it.
	 */
	private DownloadListener downloadListener;
	private TtimeMemberAdapter memberAdapter;
	private List<MemberInfo> guests;
	/**
	 * Set by onGetMemberInfo. It stays null until then, so bindTtime shows no intro and
	 * onClickHostInfo offers no menu.
	 */
	private MemberInfo host;
	private GoogleMap map;
	/**
	 * Each flag is set by one of the three load callbacks and checked by the other two. None is
	 * ever reset, so later reloads hide the progress indicator as soon as their own callback
	 * returns.
	 */
	private boolean hostLoaded = false;
	private boolean ttimeLoaded = false;
	private boolean commentsLoaded = false;
	/**
	 * Set when the ttime id came from a VIEW link rather than an intent extra.
	 */
	private boolean openedByLink = false;
	/**
	 * Created on the first showLocation call and moved on later calls.
	 */
	private Marker mapMarker;
	private SmartNestedScrollView scrollView;

	private EmojiconEditText commentEditor;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ActivityEvent e) {
		// Only the event posted for this class starts loading. Host info, details and comments are
		// requested one after another without waiting for each other.
		if ((e.isSameObject(getClass()))) {
			logger.d("onEventMainThread(InitializationEvent event)");
			if (ttime != null) {
				// The indicator shown here is hidden by the last of the three load callbacks.
				showProgress(true);
				// 1. 닉네임, 프로필사진 등
				downloadListener = new DownloadListener() {
					@Override
					public void onDownloaded(boolean successful, String fileName) {
						// Downloads run on their own threads, so the grid redraw is posted to the
						// UI thread.
						if (successful) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									query.id(R.id.gvTtimeMembers).getGridView().invalidateViews();
								}
							});
						}
					}

					@Override
					public void onDownloaded(boolean successful, int position) {

					}
				};
				// Host info is requested only for a positive host id.
				if (ttime.getHost() > 0) {
					MemberService memberService = new MemberService();
					memberService.getMemberInfo(ttime.getHost(), this);
				}

				// 2. 티타임 정보
				bindTtime();
				loadTtimeDetails(ttime.getTtimeId(), ttime.getSecret());

				// 3. 의견나누기 정보
				comments.clear();
				// comments is emptied just above, and loadComments empties it again when
				// commentPage is 1.
				loadComments(ttime.getTtimeId(), ttime.getSecret());
				// Hides the keyboard after 500 ms, after the screen has had time to appear.
				timerTask(new TimerTask() {
					@Override
					public void run() {
						new DeviceInfo().hideKeyboard(TtimeViewActivity.this);
					}
				}, 500);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fetches the next page when the last row is visible, for example first 5 plus 6 visible
		// against 11 in total. It is skipped when the pages are exhausted (-1) or a fetch is
		// already in flight.
		if (commentPage != -1) {
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				if (loadingComments) {
					return;
				}

				logger.d("onScroll()");
				showProgress(true);
				loadComments(ttime.getTtimeId(), ttime.getSecret());
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * 연속 전송을 방지한다.
	 */
	private boolean sending = false;

	/**
	 * Empty text does nothing. In admin mode a dialog asks whether to send as the user or as
	 * admin, and the answer becomes sendComment's isAdm flag.
	 */
	public void onClickSend(View view) {
		final String text = commentEditor.getText().toString();
		if (StringUtil.isEmpty(text))
			return;

		if (app.isAdminMode()) {
			DialogInterface.OnClickListener userListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendComment(text, false);
				}
			};
			DialogInterface.OnClickListener adminListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendComment(text, true);
				}
			};
			UiHelper.showAlertDialog(activityContext, getString(R.string.adm_reply_user_title), getString(R.string
					.adm_reply_user_message), userListener, adminListener, UiHelper.EMPTY_LISTENER, getString(R
					.string.adm_me), getString(R.string.adm_admin), getString(android.R.string.cancel));
		} else {
			sendComment(text, false);
		}
	}

	private void sendComment(String text, boolean isAdm) {
		// sending blocks a second submit until onResult arrives, or until the request throws while
		// being queued. The typed text stays until onResult reports the comment sent.
		if (sending)
			return;
		sending = true;

		try {
			showProgress(true);

			CommentApi commentApi = new CommentApi();
			// The reply target's tag holds the receiver member id. With no tag the receiver is 0.
			int receiver = query.id(R.id.tvBuddy).getTag() == null ? 0 : (Integer) query.id(R.id.tvBuddy).getTag();
			Comment comment = new Comment();
			comment.setCommentType(Comment.CommentType.TTIME.getValue());
			comment.setParent(ttime.getTtimeId());
			comment.setReceiver(receiver);
			comment.setReceiverNick(query.id(R.id.tvBuddy).getText().toString());
			comment.setMessage(text);
			// The sender is set to 0 for an admin send and -1 for a user send. These are the only
			// sender values this method sets.
			comment.setSender(isAdm ? 0 : -1);

			commentApi.add(comment, this);

			// The emoji panel closes once the request has been handed to CommentApi.
			setEmojiconVisible(false);
		} catch (Exception e) {
			sending = false;
		}
	}

	public void onClickEmoji(View view) {
		AQuery emojicons = query.id(R.id.emojicons);
		// Toggles the panel. TtimeLayout also hides it whenever the keyboard shrinks the layout.
		setEmojiconVisible(emojicons.getView().getVisibility() == View.GONE);

		// When the panel opens, the keyboard is hidden and the scroll view goes to the bottom, so
		// the panel and editor are in view.
		if (emojicons.getView().getVisibility() == View.VISIBLE) {
			new DeviceInfo().hideKeyboard(this);
			scrollToBottom(null);
		}
	}

	public void onClickBuddy(View view) {
		// Clears the reply target, so the next comment goes out with receiver 0.
		query.id(R.id.tvBuddy).text(null).tag(null).gone();
	}

	public void onClickHostInfo(View view) {
		logger.d("onClickHostInfo(v)");
		MemberDetails md = LoginManager.getInstance().getMemberDetails();
		// The host menu is offered only once host info has loaded, and never to the host themself.
		if (host != null && !(ttime != null && md != null && md.getMemberId() == ttime.getHost())) {
			showMemberMenu(view, host);
		}
	}

	/**
	 * OnClickJoin
	 *
	 * @param view : 호출한 뷰
	 */
	public void onClickJoin(View view) {
		// Relies on joinItem, which exists only after onCreateOptionsMenu has run, and whose title
		// the join and leave callbacks keep current.
		if (joinItem.getTitle().equals(getString(R.string.ttime_join))) {
			joinTtime();
		} else {
			leaveTtime();
		}
	}

	public void onTtimeMemberClicked(AdapterView<?> parent, View view, int position, long id) {
		logger.d("onTtimeMemberClicked(position=%d)", position);
		MemberInfo mi = (MemberInfo) parent.getItemAtPosition(position);
		MemberDetails md = LoginManager.getInstance().getMemberDetails();
		// A tap on any guest other than the viewer opens the member menu.
		if (mi != null && (!(ttime != null && md != null && md.getMemberId() == mi.getMemberId()))) {
			logger.d("path: %d", mi.getMemberId());
			showMemberMenu(view, mi);
		}
	}

	public void onTtimeMessageClicked(AdapterView<?> parent, View view, int position, long id) {
		logger.d("onTtimeMessageClicked(position=%d)", position);
		Comment tm = (Comment) parent.getItemAtPosition(position);
		// Builds a MemberInfo from the comment's sender fields, so the same member menu as for
		// guests can be shown.
		MemberInfo mi = new MemberInfo();
		mi.setMemberId(tm.getSender());
		mi.setNick(tm.getSenderNick());
		mi.setPhoto(tm.getPhoto());
		logger.d("mi: %s", mi);
		MemberDetails md = LoginManager.getInstance().getMemberDetails();
		// Unlike the guest grid, a tap here needs a logged-in member.
		if (md != null && (mi != null && mi.getMemberId() != md.getMemberId())) {
			showMemberMenu(view, mi);
		}
	}

	private void showMemberMenu(View anchor, MemberInfo mi) {
		if (mi != null) {
			final Intent intent = new Intent();
			// Each item carries this intent with the member under "path", and onMenuItemClick
			// reads it back from the clicked item.
			intent.putExtra("path", mi);
			PopupMenu popupMenu = new PopupMenu(this, anchor);
			popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.ttime_profile).setIntent(intent);
			popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.ttime_message).setIntent(intent);
			MemberDetails md = LoginManager.getInstance().getMemberDetails();
			// Kick-out is added only for the host of an open ttime, and only when the member is
			// among the loaded guests.
			if (md != null && md.getMemberId() == ttime.getHost() && ttime.getState() == TtimeState.OPENED.getValue
					() && ttime.getOpened() == 1 && containsMember(mi.getMemberId())) {
				popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.ttime_kickout).setIntent(intent);
			}
			popupMenu.setOnMenuItemClickListener(this);
			popupMenu.show();
		}
	}

	private boolean containsMember(int memberId) {
		// A linear scan by member id over the guest list.
		for (MemberInfo mi : guests) {
			if (mi.getMemberId() == memberId)
				return true;
		}
		return false;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Popup ids 1 profile, 2 message and 3 kick-out are separate from the options menu ids.
		MemberInfo mi = (MemberInfo) item.getIntent().getSerializableExtra("path");
		if (mi != null) {
			if (item.getItemId() == 1) {
				Intent intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("path", mi);
				intent.putExtra("caller", "memberList");
				// Request code 0 has no branch in onActivityResult.
				startActivityForResult(intent, 0);
			} else if (item.getItemId() == 2) {
				if (!StringUtil.isEmpty(mi.getNick())) {
					// Message sets the reply target in the same way a comment reply does, and is
					// skipped when the member's nick is empty.
					query.id(R.id.tvBuddy).text(mi.getNick()).tag(mi.getMemberId()).visible();
					query.id(R.id.editor).visible();
					commentEditor.requestFocus();
				}
			} else if (item.getItemId() == 3) {
				kickoutMember(mi);
			}
		}
		return true;
	}

	private void setEmojiconVisible(boolean visible) {
		AQuery emojicons = query.id(R.id.emojicons);
		if (visible) {
			emojicons.visible();
		} else {
			emojicons.gone();
		}
	}

	private static final int PHOTO_SIZE = 256;

	/**
	 * Fills the header, host line, counts, state, text, time, place and map from ttime and host.
	 * It can run more than once, so each view is set to a definite state.
	 */
	private void bindTtime() {
		toolbar.setTitle(ttime.getTitle());

		query.id(R.id.rlMap).visible();

		if (!StringUtil.isEmpty(ttime.getAttach())) {
			String attachFile;
			// Attachment paths starting with http are used as they are; others get the app's base
			// file URL in front. A cached bitmap is used when present instead of loading the URL
			// again.
			if (ttime.getAttach().startsWith("http")) {
				attachFile = ttime.getAttach();
			} else {
				attachFile = app.getBaseFileUrl() + ttime.getAttach();
			}
			logger.d("attachFile: %s", attachFile);
			Bitmap bitmap = query.getCachedImage(attachFile);
			if (bitmap == null) {
				query.id(R.id.ivImage).image(attachFile).visible().clicked(this, "onClickImage");
			} else {
				query.id(R.id.ivImage).image(bitmap).visible().clicked(this, "onClickImage");
			}
			// Only a ttime with an attachment gets the taller app bar. onOffsetChanged keeps the
			// bar collapsed otherwise.
			query.id(R.id.appbar).height(PHOTO_SIZE);
		}

		if (ttime.getPhoto() == null) {
			query.id(R.id.llProfilePhoto).visible();
		} else {
			// The photo URL plus "t" is loaded with memory cache off, file cache on and the
			// placeholder drawable as fallback. The placeholder block is hidden.
			query.id(R.id.ivPhoto).image(ttime.getPhoto() + "t", false, true, 0, R.drawable.photo_box_female);
			query.id(R.id.llProfilePhoto).gone();
		}
		query.id(R.id.ivPhoto).clicked(this, "onClickHostInfo");

		// A positive age is appended in brackets, for example "Nick (30)". Otherwise only the nick
		// shows.
		query.id(R.id.tvNick).text(ttime.getAge() <= 0 ?
				ttime.getNick() :
				String.format("%s (%d)", ttime.getNick(), ttime.getAge()));
		query.id(R.id.tvMemberInfo).text(this.host == null ? "" : this.host.getIntro());
		if (this.host == null || StringUtil.isEmpty(this.host.getIntro())) {
			query.id(R.id.tvMemberInfo).gone();
		} else {
			query.id(R.id.tvMemberInfo).visible();
		}

		// Shows joined over allowed, for example "3/5", or "3/∞" when memberAllowed is 0 or less.
		query.id(R.id.tvCount).text(String.format("%d/%s", ttime.getMemberJoined(),
				ttime.getMemberAllowed() <= 0 ? "∞" : Integer.toString(ttime.getMemberAllowed())));

		query.id(R.id.tvState).text(getStateLabel(ttime));
		// The blue icon marks an open ttime (state OPENED and opened 1), and the gray icon marks
		// every other case.
		query.id(R.id.ivState).image(ttime.getState() == TtimeState.OPENED.getValue() && ttime.getOpened() == 1 ?
				R.drawable.ic_now_blue :
				R.drawable.ic_now_gray);

		query.id(R.id.tvTitle).text(ttime.getTitle());
		// Newlines, including a newline followed by a space, become <br> before the HTML is
		// parsed, so the line breaks survive.
		query.id(R.id.tvDesc).text(StringUtil.isEmpty(ttime.getDescription()) ?
				"" :
				StringUtil.fromHtml(ttime.getDescription().replace("\n ", "<br>").replace("\n", "<br>")));
		// The begin time is converted from UTC to local time, or left blank when missing.
		String ttimeDate = (StringUtil.isEmpty(ttime.getTimeBegin())) ?
				"" :
				String.format("%s", DateUtil.getLocalDateTimeStringFromUtc(ttime.getTimeBegin()));
		query.id(R.id.tvDate).text(ttimeDate);
		query.id(R.id.tvPlace).text(ttime.getPlace());

		final int playServicesStatus = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(activityContext);
		// Without Google Play services the map fragment is hidden. Otherwise getMapAsync calls
		// onMapReady, which places the marker.
		if (playServicesStatus != ConnectionResult.SUCCESS) {
			logger.d("구글맵 지원 안됨");
			query.id(R.id.mvLocation).gone();
		} else {
			try {
				((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mvLocation))
						.getMapAsync(this);
			} catch (Exception e) {
			}
		}

	}

	private void loadTtime(long ttimeId) {
		// Reloads with a null secret, as after an edit.
		loadTtimeDetails(ttimeId, null);
	}

	/**
	 * Without member details, the guest request is sent with the code from getTtimeCode; otherwise
	 * the id and secret are sent. Both report to onGetTtimeDetails.
	 */
	private void loadTtimeDetails(long ttimeId, String secret) {
		logger.d("getTtimeDetails(ttimeId: %d)", ttimeId);
		ttimeApi = new TtimeApi();
		if (LoginManager.getInstance().getMemberDetails() == null) {
			ttimeApi.getTtimeDetails4Guest(getTtimeCode(ttimeId), this);
		} else {
			ttimeApi.getTtimeDetails(ttimeId, secret, this);
		}
	}

	private void loadComments(long ttimeId) {
		loadComments(ttimeId, null);
	}

	private boolean loadingComments = false;

	private void loadComments(long ttimeId, String password) {
		// Marks a fetch as in flight for onScroll. Page 1 empties the list first, so a reload does
		// not duplicate rows. The reply goes to commentListListener.
		loadingComments = true;

		if (commentPage == 1) {
			this.comments.clear();
			commentAdapter.notifyDataSetChanged();
		}

		new CommentApi().list(Comment.CommentType.TTIME.getValue(), ttimeId, password, commentPage, commentListListener);
	}

	/**
	 * OnClickMap
	 *
	 * @param view : 호출한 뷰
	 */
	public void onClickMap(View view) {
		// Opens LocationSettingsActivity with the ttime's coordinates as "lat" and "lng" extras.
		Intent intent = new Intent(activityContext, LocationSettingsActivity.class);
		intent.putExtra("lat", ttime.getLat());
		intent.putExtra("lng", ttime.getLng());

		startActivity(intent);
	}

	/**
	 * OnClickImage
	 *
	 * @param v : 호출한 뷰
	 */
	public void onClickImage(View v) {

		Intent intent = new Intent(activityContext, PhotoViewActivity.class);
		// Builds the URL with the same http-prefix rule as bindTtime, and passes it with the title
		// to PhotoViewActivity.
		String attachFile = ttime.getAttach() != null && ttime.getAttach().startsWith("http") ?
				ttime.getAttach() :
				app.getBaseFileUrl() + ttime.getAttach();
		intent.putExtra("url", attachFile);
		intent.putExtra("title", ttime.getTitle());

		startActivity(intent);
	}

	/**
	 * Needs a logged-in member. The request is sent straight away with no confirmation, unlike
	 * leaving.
	 */
	private void joinTtime() {
		final MemberDetails md = LoginManager.getInstance().getMemberDetails();
		if (md == null) {
			toast(R.string.error_not_login);
		} else {
			showProgress(true);
			ResultCallback2 cb = new ResultCallback2() {
				@Override
				public void onResult(Result result) {
					showProgress(false);
					if (result.success) {
						MemberInfo self = new MemberInfo();
						self.setMemberId(md.getMemberId());
						self.setPhoto(md.getPhoto());
						self.setNick(md.getNick());
						// On success the viewer is added locally instead of reloading, and
						// memberJoined goes up by one, so 2/4 becomes 3/4 on the counter.
						guests.add(self);
						memberAdapter.notifyDataSetChanged();
						if (self.getPhoto() != null) {
							new Thread(new ImageDownloader(activityContext, self, downloadListener)).start();
						}
						joined = true;
						joinItem.setTitle(R.string.ttime_leave).setIcon(FontIconDrawable.inflate(activityContext,
								R.xml.ic_leave));
						query.id(R.id.btJoin).text(R.string.ttime_leave);
						ttime.setMemberJoined(ttime.getMemberJoined() + 1);
						query.id(R.id.tvCount).text(
								String.format(Locale.getDefault(), "%d/%s", ttime.getMemberJoined(), ttime.getMemberAllowed() <=
										0 ? "∞" : Integer.toString(ttime.getMemberAllowed())));
						query.id(R.id.tvState).text(getStateLabel(ttime));

						// Other screens are told to refresh, since the ttime's member count
						// changed.
						EventBus.getDefault().post(new TtimeRefreshEvent(TtimeRefreshEvent.EventType.REFRESH));

						toast(R.string.ttime_join_ok);
					} else {
						logger.d("reason: %s", result.reason);
						String message = getString(R.string.ttime_join_fail);
						if ("no_login".equals(result.reason) || "not_login".equals(result.reason)) {
							toast(R.string.error_not_login);
						} else if ("blocked_by_host".equals(result.reason)) {
							// Only the not-logged-in, blocked and restriction reasons have their
							// own messages here. A restriction fills {1} and {2} as in the comment
							// send path.
							toast(R.string.blocked_by_host);
						} else if ("restriction".equals(result.reason)) {
							logger.d("제재 시간: %d", result.longExtra);
							message += "\n" + getString(R.string.blocked_restriction)
									.replace("{1}", result.extra)
									.replace("{2}", String.format(Locale.getDefault(),
											"%.1f", DateUtil.getDaysFromHours(result.longExtra)));
							toast(message, Toast.LENGTH_LONG);
						} else {
							toast(message);
						}
					}
				}
			};

			TtimeApi ttimeApi = new TtimeApi();
			ttimeApi.join(ttime.getTtimeId(), cb);
		}
	}

	/**
	 * Asks for confirmation first. The request is sent only from the dialog's positive button.
	 */
	private void leaveTtime() {
		final MemberDetails md = LoginManager.getInstance().getMemberDetails();
		if (md == null) {
			toast(R.string.error_not_login);
		} else {
			DialogInterface.OnClickListener positiveListener = new DialogInterface
					.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress(true);

					ResultCallback2 cb = new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							showProgress(false);
							if (result.success) {
								// removeMember returns false when the viewer is not in the list,
								// and the grid is then left as it is. The count still goes down by
								// one, for example 3/4 to 2/4.
								if (removeMember(md.getMemberId())) {
									memberAdapter.notifyDataSetChanged();
								}
								joined = false;
								joinItem.setIcon(FontIconDrawable.inflate(activityContext,
										R.xml.ic_join)).setTitle(R.string.ttime_join);
								query.id(R.id.btJoin).text(R.string.ttime_join);
								ttime.setMemberJoined(ttime.getMemberJoined() - 1);
								query.id(R.id.tvCount).text(
										String.format(Locale.getDefault(), "%d/%s", ttime
												.getMemberJoined(), ttime
												.getMemberAllowed() <= 0 ?
												"∞" :
												Integer.toString(ttime.getMemberAllowed())));
								query.id(R.id.tvState).text(getStateLabel(ttime));

								EventBus.getDefault().post(new TtimeRefreshEvent(TtimeRefreshEvent.EventType.REFRESH));

								toast(R.string.ttime_leave_ok);
							} else {
								logger.d("reason: %s", result.reason);
								// Failures other than not-logged-in show the generic leave failure
								// as a long toast.
								String message = getString(R.string.ttime_leave_fail);
								if ("no_login".equals(result.reason) || "not_login".equals(result
										.reason)) {
									toast(R.string.error_not_login, Toast.LENGTH_LONG);
								} else {
									toast(message, Toast.LENGTH_LONG);
								}
							}
						}
					};

					TtimeApi ttimeApi = new TtimeApi();
					ttimeApi.leave(ttime.getTtimeId(), cb);
				}
			};
			UiHelper.showAlertDialog(activityContext, getString(R.string.ttime_leave), getString(R.string
					.ttime_leave_confirm), positiveListener, UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R
					.string.cancel);
		}
	}

	/**
	 * Removes only the first guest with this id. Returning right after the remove keeps the cached
	 * size from being used on the shorter list.
	 */
	private boolean removeMember(int memberId) {
		if (guests == null)
			return false;

		for (int i = 0, size = guests.size(); i < size; i++) {
			if (guests.get(i).getMemberId() == memberId) {
				guests.remove(i);
				return true;
			}
		}
		return false;
	}

	private void startEdit() {
		Intent intent = new Intent(activityContext, TtimeWriteActivity.class);
		intent.putExtra("ttime", ttime);
		// The result comes back as 9000 in onActivityResult, which reloads the ttime.
		startActivityForResult(intent, 9000);
	}

	private void startCopy() {
		Intent intent = new Intent(activityContext, TtimeWriteActivity.class);
		// The copy request code also goes out as the "request" extra, and a result of 9001
		// refreshes other screens and closes this one.
		intent.putExtra("request", 9001);
		intent.putExtra("ttime", ttime);
		startActivityForResult(intent, 9001);
	}

	/**
	 * Asks for confirmation before sending the remove request.
	 */
	private void removeTtime() {
		DialogInterface.OnClickListener positiveListener = new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgress(true);

				ResultCallback2 cb = new ResultCallback2() {
					@Override
					public void onResult(Result result) {
						showProgress(false);
						if (result.success) {
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									EventBus.getDefault().post(new TtimeRefreshEvent(TtimeRefreshEvent.EventType.REFRESH));
									finish();
								}
							};
							// exists_message and exists_guest still count as success, but show an
							// alert whose button refreshes and closes. Any other success closes at
							// once with a toast.
							if ("exists_message".equals(result.reason)) {
							    alert(R.string.ttime_remove, R.string.ttime_remove_ok_exists_message, listener);
							} else if ("exists_guest".equals(result.reason)) {
							    alert(R.string.ttime_remove, R.string.ttime_remove_ok_exists_guest, listener);
							} else {
							    toast(R.string.ttime_remove_ok);
								EventBus.getDefault().post(new TtimeRefreshEvent(TtimeRefreshEvent.EventType.REFRESH));
								finish();
							}
						} else {
							logger.d("reason: %s", result.reason);
							String message = getString(R.string.ttime_remove_fail);
							if ("no_login".equals(result.reason) || "not_login".equals(result.reason)) {
								toast(R.string.error_not_login, Toast.LENGTH_LONG);
							} else {
								toast(message, Toast.LENGTH_LONG);
							}
						}
					}
				};

				TtimeApi ttimeApi = new TtimeApi();
				ttimeApi.remove(ttime.getTtimeId(), cb);
			}
		};
		UiHelper.showAlertDialog(activityContext, getString(R.string.ttime_remove), getString(R.string.ttime_remove_confirm), positiveListener,
				UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R.string.cancel);
	}

	private void copyLink() {
		// The link is built from the APP_SCHEME_HOST string resource and the ttime code from
		// getTtimeCode, and the clip is labelled with the title.
		String server = getString(R.string.APP_SCHEME_HOST);
		String ttimeCode = getTtimeCode(ttime.getTtimeId());
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(ttime.getTitle(),"http://{APP_SCHEME_HOST}/t/".replace
				("{APP_SCHEME_HOST}", server) + ttimeCode);
		clipboard.setPrimaryClip(clip);
		toast(R.string.ttime_copy_link_done);
	}

	private void shareLink() {
		String server = getString(R.string.APP_SCHEME_HOST);
		String ttimeCode = getTtimeCode(ttime.getTtimeId());
		// Picks the template with or without a password. {1} takes the code, {2} the title and {3}
		// the secret or an empty string. Newline-space pairs become plain newlines, and the
		// template's app-scheme link prefix becomes an http link on the host.
		String contents = getString(StringUtil.isEmpty(ttime.getSecret()) ? R.string.ttime_copy_link_contents : R
				.string.ttime_copy_link_contents_with_password)
				.replace("{1}", ttimeCode)
				.replace("{2}", ttime.getTitle())
				.replace("{3}", StringUtil.isEmpty(ttime.getSecret()) ? "" : ttime.getSecret())
				.replace("\n ", "\n")
				.replace("telderel://ttime/", "http://{APP_SCHEME_HOST}/t/".replace("{APP_SCHEME_HOST}", server));
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.putExtra(Intent.EXTRA_TEXT, contents);
		share.setType("text/plain");
		startActivity(Intent.createChooser(share, getString(R.string.ttime_share_link)));
	}

	/**
	 * Asks for confirmation, then sends the kick-out request for this member.
	 */
	private void kickoutMember(final MemberInfo member) {

		DialogInterface.OnClickListener positiveListener = new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgress(true);

				ResultCallback2 cb = new ResultCallback2() {
					@Override
					public void onResult(Result result) {
						showProgress(false);
						if (result.success) {
							// 게스트에서 추방된 멤버를 제거하고 화면에 반영한다.
							for (int i = 0, size = guests.size(); i < size; i++) {
								if (guests.get(i).getMemberId() == member.getMemberId()) {
									guests.remove(i);
									memberAdapter.notifyDataSetChanged();
									break;
								}
							}

							TtimeViewActivity.this.joined = false;

							toast(R.string.ttime_kickout_ok);
						} else {
							logger.d("reason: %s", result.reason);
							String message = getString(R.string.ttime_kickout_fail);
							if ("no_login".equals(result.reason) || "not_login".equals(result.reason)) {
								toast(R.string.error_not_login, Toast.LENGTH_LONG);
							} else {
								toast(message, Toast.LENGTH_LONG);
							}
						}
					}
				};

				new TtimeApi().kickout(ttime.getTtimeId(), member.getMemberId(), cb);
			}
		};
		UiHelper.showAlertDialog(activityContext, getString(R.string.ttime_kickout), getString(R.string
				.ttime_kickout_confirm), positiveListener, UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R
				.string.cancel);

	}

	/**
	 * A FontIconDrawable is not a BitmapDrawable, so it is drawn onto a new ARGB_8888 bitmap at
	 * its intrinsic size. That size must be positive or createBitmap throws.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bmp;
		if (drawable instanceof BitmapDrawable) {
			bmp = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap
					.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bmp;
	}

	/**
	 * Needs map to be set, so it is called from onMapReady. The anchor 0.5, 1 puts the marker's
	 * bottom centre on the point.
	 */
	private void showLocation(LatLng latLng) {
		if (latLng != null) {
			if (mapMarker == null) {
				FontIconDrawable drawable = FontIconDrawable.inflate(this, R.xml.ic_map_marker);
				Bitmap source = drawableToBitmap(drawable);
				mapMarker = map.addMarker(
						new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromBitmap(source))
								.position(latLng).anchor(0.5f, 1f));
			} else {
				mapMarker.setPosition(latLng);
			}
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(latLng)      // Sets the center of the map to location user
					.zoom(17)                   // Sets the zoom
					.build();                   // Creates a CameraPosition from the builder
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	private String getStateLabel(Ttime ttime) {
		MemberDetails md = LoginManager.getInstance().getMemberDetails();
		// CANCELED comes first. An open ttime reads JOINING when joining is 1 or the viewer is the
		// host, and NOW otherwise; anything else is CLOSED. For example, opened 1, joining 0 and a
		// non-host viewer give NOW.
		return (ttime.getState() == TtimeState.CANCELED.getValue() ?
				"CANCELED" :
				(ttime.getOpened() == 1 && (ttime.getJoining() == 1 ||
						(md != null && md.getMemberId() == ttime.getHost())) ?
						"JOINING" :
						ttime.getOpened() == 1 ? "NOW" : "CLOSED"));
	}

	private ResultCallback2 commentListListener = new ResultCallback2() {
		@Override
		public void onResult(Result result) {
			// A session-type payload is decrypted first. A failed request or a null payload skips
			// straight to the shared tail below.
			if (result.success && result.extra != null) {
				String jsonData;
				if (result.type == Result.EncryptionType.SESSION.getValue()) {
					jsonData = decryptSessionBaseDes(result.extra);
				} else {
					jsonData = result.extra;
				}
				logger.d("list: %s", jsonData);
				// An empty JSON array, or a parsed list that is null or empty, marks the last page
				// by setting commentPage to -1.
				if ("[]".equals(jsonData)) {
					commentPage = -1;
				} else {
					Gson gson = new GsonBuilder().serializeNulls().create();
					Type listType = new TypeToken<List<Comment>>() {
					}.getType();

					List<Comment> pageComments = gson.fromJson(jsonData, listType);

					if (pageComments != null && pageComments.size() > 0) {
						commentPage++;
						comments.addAll(pageComments);
						commentAdapter.notifyDataSetChanged();
						logger.d("comments: %d개 추가", pageComments.size());
						// The list sits inside the scroll view, so its height is set to the summed
						// height of all loaded rows, letting the outer scroll view show every row.
						int height = ListViewUtils.getItemHeightOfListView(commentList, comments.size());
						logger.d("height: %d", height);
						// scroll 크기 계산
						ViewGroup.LayoutParams params = commentList.getLayoutParams();
						params.height = height;
						logger.d("lvTtimeMessage.height: %d", params.height);
						commentList.setLayoutParams(params);
						logger.d("comments.size(): %d", comments.size());

						// Marks the new-comment notice for this ttime as checked. A true return
						// posts a READ notice event.
						if (app.database.setNewCommentNoticeChecked(ttime.getTtimeId())) {
							EventBus.getDefault().post(new NoticeEvent(NoticeEvent.ActionType.READ));
						}
					} else {
						commentPage = -1;
					}
				}
			}
			// These lines run for failures too, so a failed fetch still clears the in-flight flag
			// and counts toward hiding the progress indicator.
			loadingComments = false;

			// Each finished page, including a reload after sending, returns the scroll view to the
			// top.
			scrollToTop();
			commentsLoaded = true;
			if (hostLoaded && ttimeLoaded) {
				showProgress(false);
			}
		}
	};

	private void scrollToBottom(final View v) {
		// Posting delays the scroll until after the pending layout. Clearing and then requesting
		// focus on the given view keeps the editor active after the jump.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				logger.d("scrollToBottom()");
				if (v != null) {
					v.clearFocus();
					v.requestFocus();
					logger.d("requestFocus()");
				}
			}
		});
	}

	private void scrollToTop() {
		// Posted for the same reason as scrollToBottom, so the new list height is laid out before
		// scrolling.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
				logger.d("scrollToTop()");
			}
		});
	}

	private void addEmojiconFragment(boolean useSystemDefaults) {
		Bundle args = new Bundle();
		// The flag is passed in the fragment's arguments under "useSystemDefaults", and replace
		// swaps out any fragment already in the container.
		args.putBoolean("useSystemDefaults", useSystemDefaults);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.emojicons,
						EmojiconsFragment.instantiate(activityContext, EmojiconsFragment.class.getName(), args))
				.commit();
	}

	@Override
	public void onScrollToBottom() {
		// Reaching the bottom of the scroll view, where the comments end, shows the editor.
		query.id(R.id.editor).visible();
	}

	@Override
	public void onScrollToUpThreshold() {
		// Scrolling up past the threshold set in initialize hides the editor again.
		query.id(R.id.editor).gone();
	}

	@Override
	public void onScrollToTop() {

	}

	@Override
	public void onScrollToDownThreshold() {

	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		// Inserts the chosen emoji into the comment editor. onEmojiconBackspaceClicked deletes
		// from the same editor.
		EmojiconsFragment.input(commentEditor, emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(commentEditor);
	}

	/**
	 * InteractionListener for comment
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// DEL on an empty editor drops the reply target. BACK (on its press) first closes the emoji
		// panel, and if text is typed it asks before leaving; either takes the key, so the screen
		// stays. Returning false lets the key continue its normal handling.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (StringUtil.isEmpty(commentEditor.getText().toString())) {
				query.id(R.id.tvBuddy).text(null).tag(null).gone();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (query.id(R.id.emojicons).getView().getVisibility() != View.GONE) {
				setEmojiconVisible(false);
				return true;
			} else if (!StringUtil.isEmpty(commentEditor.getText())) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
				UiHelper.showAlertDialog(activityContext, R.string.fun_comment_label, R.string.fun_comment_confirm_exit,
						positiveListener, UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R.string.no);
				return true;
			}
		}
		return false;
	}

	// AppBarLayout 커지고 작아지기 처리
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// Without an attachment the app bar is kept collapsed; it is collapsed only while it is
		// not, since each layout reports the offset again. The scroll range is read once on the
		// first call.
		AppBarLayout appBar = (AppBarLayout) query.id(R.id.appbar).getView();
		if (ttime == null || StringUtil.isEmpty(ttime.getAttach())) {
			if (appBarLayout.getTotalScrollRange() + verticalOffset != 0) appBar.setExpanded(false);
			appBar.setActivated(false);
		} else {
			if (totalScrollRange == -1) {
				totalScrollRange = appBarLayout.getTotalScrollRange();
			}
			// An offset equal to minus the range means fully collapsed, for example range 400 with
			// offset -400. The title then moves into the toolbar and the image hides. The reverse
			// happens once, on the first expand after that; each layout reports the offset again.
			if (ttime != null && (totalScrollRange + verticalOffset) == 0) {
				if (!titleCollapsed) {
					toolbar.setTitle(ttime.getTitle());
					query.id(R.id.ivImage).gone();
					titleCollapsed = true;
				}
			} else {
				if (titleCollapsed) {
					toolbar.setTitle(" ");
					query.id(R.id.ivImage).visible();
					titleCollapsed = false;
				}
			}
		}
	}

	/**
	 * titleCollapsed records whether the toolbar currently shows the title. totalScrollRange stays
	 * -1 until onOffsetChanged first reads it.
	 */
	private boolean titleCollapsed = false;
	private int totalScrollRange = -1;

	/**
	 * 앱인덱싱을 위해 호출한 액티비티를 기록한다.
	 *
	 * @param referrer the uri of the referrer you wish to track
	 */
	private void trackReferrer(String category, Uri referrer) {
		// Sends one event with the given category, action "view" and the referrer as label, after
		// setting the tracker's screen name to "AppIndexing".
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction("view")
				.setLabel(referrer.toString());
		Tracker tracker = app.getTracker();
		tracker.setScreenName("AppIndexing");
		tracker.send(eventBuilder.build());
	}

	private void handleReferrer() {
		// Browser referrers and the Google app's deep link are tracked. Other android-app
		// referrers, crawlers included, record nothing.
		Uri referrer = getReferrer();
		if (referrer != null) {
			if ("http".equals(referrer.getScheme())
					|| "https".equals(referrer.getScheme())) {
				logger.d("App was opened from a browser");
				trackReferrer("web-browser", referrer);
			} else if ("android-app".equals(referrer.getScheme())) {
				AndroidAppUri androidAppUri = AndroidAppUri.newAndroidAppUri(referrer);
				String referrerPackageName = androidAppUri.getPackageName();
				if ("com.google.android.googlequicksearchbox".equals(referrerPackageName)) {
					Uri sourceUri = androidAppUri.getDeepLinkUri();
					logger.d("App was opened from the Google app");
					trackReferrer("google-app", sourceUri);
				} else if ("com.google.appcrawler".equals(referrerPackageName)) {
					// These are automated crawlers
				}
			}
		}
	}

	/**
	 * Takes the text after the last slash of the data. A number is used as the id directly;
	 * otherwise getTtimeId turns it into an id as a ttime code. For example, data ending "/123"
	 * gives 123.
	 */
	private long getTtimeIdFromIntent(Intent i) {
		String action = i.getAction();
		String data = i.getDataString();

		if (Intent.ACTION_VIEW.equals(action) && data != null) {
			String ttimeCodeStr = data.substring(data.lastIndexOf("/") + 1);
			if (!StringUtil.isEmpty(ttimeCodeStr)) {
				long ttimeId = -1;
				try {
					ttimeId = Long.parseLong(ttimeCodeStr);
				} catch (Exception ignored) {
				}
				if (ttimeId == -1) {
					ttimeId = getTtimeId(ttimeCodeStr);
				}
				return ttimeId;
			}
		}
		return -1;
	}

	/**
	 * The indexable URL uses the same ttime code as getAction, so the indexed item and the
	 * recorded view action point at one address.
	 */
	private Indexable buildAppIndexable(Ttime ttime) {
		String ttimeCode = getTtimeCode(ttime.getTtimeId());
		return new Indexable.Builder()
						.setName(ttime.getTitle())
						.setUrl("android-app://com.telderel/http/links.example/t/" + ttimeCode)
				.build();
	}

	/**
	 * Builds the view action that onGetTtimeDetails starts and onStop ends. Both calls rebuild it
	 * from the same title and code.
	 */
	public Action getAction(Ttime ttime) {
		String ttimeCode = getTtimeCode(ttime.getTtimeId());
		return Actions.newView(
				ttime.getTitle(),
				"android-app://com.telderel/http/links.example/t/" + ttimeCode);
	}
}

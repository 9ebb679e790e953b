/*
 * Shows one member's profile under a collapsing app bar with four tabs (profile, fun, ttime,
 * photos), and treats it as the signed-in user's own profile when the resolved member id equals
 * the stored "memberId" preference. initViews resolves the id from an int extra, then a VIEW
 * intent's URL, then a serialized MemberInfo, builds the pager, and asks MemberService for
 * details, which come back through onGetMemberDetails or onError. The options menu is built
 * differently for own and other profiles, and onOptionsItemSelected routes its numeric item ids to
 * talk, buddy, block, report, photo and admin-only actions, several of which refuse to run until
 * memberDetails has loaded. On the own profile, photo selection and deletion are coordinated with
 * other components through EventBus PhotoActionEvent posts, and the trash icon follows the ENABLED
 * and DISABLED events.
 */
package com.telderel.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.common.helpers.UiHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.androidquery.AQuery;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.api.BuddyApi;
import com.telderel.api.ItemApi;
import com.telderel.api.MemberService;
import com.telderel.domain.Item;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.domain.TalkInfo;
import com.telderel.event.MemberDetailsEvent;
import com.telderel.event.PhotoActionEvent;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.listener.MemberDetailsListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.session.TalkManager;
import com.telderel.ui.FunFragment;
import com.telderel.ui.PhotoListFragment;
import com.telderel.ui.ProfileFragment;
import com.telderel.ui.ProfileSettingsFragment;
import com.telderel.ui.TtimeFragment;
import com.telderel.util.DateUtil;
import com.telderel.util.ProfileUtil;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.hashids.Hashids;

public class ProfileActivity extends ActionBarBaseActivity implements AppBarLayout.OnOffsetChangedListener, TabLayout.OnTabSelectedListener, MemberDetailsListener {

	private ViewPager pager;
	private TabLayout tabLayout;
	/**
	 * Menu items stay null until onCreateOptionsMenu runs, and only the set matching isOwnProfile
	 * is ever assigned; sendTalk also reads talkItem's visibility as the signal that a tap may be
	 * sent.
	 */
	private MenuItem talkItem;
	private MenuItem addBuddyItem;
	private MenuItem blockItem;
	private MenuItem reportItem;
	private MenuItem trashItem;
	private MenuItem plusItem;

	private boolean isOwnProfile;
	/**
	 * Tracks whether the toolbar currently shows the nick title, so the reset branch in
	 * onOffsetChanged runs once after a collapse instead of on every scroll step.
	 */
	private boolean titleShown = false;
	/**
	 * -1 means not measured yet; the app bar's total scroll range is read once, on the first
	 * offset callback.
	 */
	private int scrollRange = -1;
	private Toolbar toolbar;

	/**
	 * 0 means no member could be resolved, in which case initViews finishes the activity.
	 */
	private int memberId;
	/**
	 * Null until onGetMemberDetails receives a result; the click and menu actions that need it
	 * toast a network error while it is null.
	 */
	private MemberDetails memberDetails;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before the layout is set so the entering animation is used for this start;
		// finish() pairs it with the end animations after super.finish().
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_profile);

		initViews();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key on the own profile is intercepted; other keys and other profiles go
		// straight to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && isOwnProfile) {
			// While photo selection is active, back first cancels it by posting DISABLED, and
			// returning without calling super keeps the activity open.
			if (trashItem != null && trashItem.isVisible()) {
				EventBus.getDefault().post(new PhotoActionEvent(PhotoActionEvent.Mode.DISABLED));
				return false;
			}
			// The own profile cannot be left with back until basic info is filled in; the toast
			// explains why nothing happened.
			if(!ProfileUtil.isFilledBasicInfo(prefs)) {
				toast(R.string.enter_profile, Toast.LENGTH_LONG);
				return false;
			}
			else {
				// The "caller" extra picks the exit: from the launcher, the original intent is
				// retargeted to LauncherActivity with CLEAR_TOP and this activity finishes; from
				// login, MainActivity is started and then the normal back handling below also
				// runs.
				if (LauncherActivity.class.getSimpleName().equals(
						getIntent().getStringExtra("caller"))) {
					Intent intent = getIntent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(activityContext, LauncherActivity.class);
					startActivity(intent);
					finish();
				} else if (LoginActivity.class.getSimpleName().equals(
						getIntent().getStringExtra("caller"))) {
					startActivity(new Intent(activityContext, MainActivity.class));
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home mirrors the back-key path without the photo-selection step, and finishes in every
		// case except the own profile with basic info missing.
		if (item.getItemId() == android.R.id.home) {
			if (isOwnProfile) {
				if(!ProfileUtil.isFilledBasicInfo(prefs)) {
					toast(R.string.enter_profile, Toast.LENGTH_LONG);
					return false;
				}
				else {
					if (LauncherActivity.class.getSimpleName().equals(
							getIntent().getStringExtra("caller"))) {
						Intent intent = getIntent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(activityContext, LauncherActivity.class);
						startActivity(intent);
					} else if (LoginActivity.class.getSimpleName().equals(
							getIntent().getStringExtra("caller"))) {
						startActivity(new Intent(activityContext, MainActivity.class));
					}
				}
			}
			finish();
		} else if (item.getItemId() == 1) {
			showSendModeDialog();
		} else if (item.getItemId() == 2 || item.getItemId() == 3) {
			toggleBuddy();
		} else if (item.getItemId() == 4) {
			showBlockDialog();
		} else if (item.getItemId() == 5) {
			showReportDialog();
		} else if (item.getItemId() == 6) {
			startActivity(new Intent(activityContext, AccountActivity.class));
		} else if (item.getItemId() == 7) {
			postDeletePhotos();
		} else if (item.getItemId() == 8) {
			requestAlbumPhoto();
		} else if (item.getItemId() == 9) {
			requestCameraPhoto();
		} else if (item.getItemId() == 10) {
			reloadCache();
		} else if (item.getItemId() == 11) {
			kickout();
		} else if (item.getItemId() == 12) {
			toggleGender();
		} else if (item.getItemId() == 13) {
			deleteProfile();
		}
		// Any item, including an unmatched id, is reported as handled.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		logger.d("onCreateOptionsMenu()");
		// Own profile: a hidden trash item (7) shown while photos are selected, and a hidden plus
		// submenu with album (8) and camera (9) uploads, shown only on the photos tab.
		if (isOwnProfile) {
			trashItem = menu.add(0, 7, 0, "");
			trashItem
					.setIcon(FontIconDrawable.inflate(this, R.xml.ic_trash))
					.setVisible(false);
			MenuItemCompat.setShowAsAction(trashItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			SubMenu plusMenu = menu.addSubMenu("");
			plusItem = plusMenu.getItem();
			plusItem
					.setIcon(FontIconDrawable.inflate(this, R.xml.ic_plus))
					.setVisible(false);
			MenuItemCompat.setShowAsAction(plusItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			MenuItemCompat.setShowAsAction(plusMenu.add(0, 8, 0, R.string.photo_upload_from_album),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			MenuItemCompat.setShowAsAction(plusMenu.add(0, 9, 0, R.string.photo_upload_from_camera),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		} else {
			// Other profiles get a talk item (1), drawn with a font icon in admin mode, and an
			// add-buddy item (2); showMemberDetails later hides add-buddy for existing buddies.
			talkItem = menu.add(0, 1, 0, "");
			if (app.isAdminMode()) {
				talkItem.setIcon(getFontIcon(R.xml.ic_tap));
			} else {
				talkItem.setIcon(R.drawable.ic_tap);
			}
			MenuItemCompat.setShowAsAction(talkItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			addBuddyItem = menu.add(0, 2, 0, "");
			addBuddyItem.setIcon(R.drawable.ic_person_add_white_24dp);
			MenuItemCompat.setShowAsAction(addBuddyItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}

		// An overflow submenu is added for both cases: account settings (6) on the own profile,
		// otherwise block (4), report (5) and, in admin mode only, the commands 10 to 13.
		SubMenu moreMenu = menu.addSubMenu("");
		MenuItem moreItem = moreMenu.getItem();
		moreItem
				.setIcon(FontIconDrawable.inflate(this, R.xml.ic_more));
		MenuItemCompat.setShowAsAction(moreItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		if (isOwnProfile) {
			MenuItemCompat.setShowAsAction(moreMenu.add(0, 6, 0, R.string.account_title),
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		} else {
			blockItem = moreMenu.add(0, 4, 0, R.string.confirm_block_member_caption);
			MenuItemCompat.setShowAsAction(blockItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			reportItem = moreMenu.add(0, 5, 0, R.string.confirm_report_member_caption);
			MenuItemCompat.setShowAsAction(reportItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			if (app.isAdminMode()) {
				MenuItemCompat.setShowAsAction(moreMenu.add(0, 10, 0, R.string.menu_reload_cache_caption),
						MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
				MenuItemCompat.setShowAsAction(moreMenu.add(0, 11, 0, R.string.menu_kickout),
						MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
				MenuItemCompat.setShowAsAction(moreMenu.add(0, 12, 0, R.string.menu_toggle_gender),
						MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
				MenuItemCompat.setShowAsAction(moreMenu.add(0, 13, 0, R.string.menu_delete_profile),
						MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}
		}
		return true;
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// Measured lazily because the range is only known once the app bar has been laid out.
		if (scrollRange == -1) {
			scrollRange = appBarLayout.getTotalScrollRange();
		}
		// Fully collapsed means the offset cancels the range, e.g. range 300 and offset -300 sum
		// to 0; the toolbar then shows the nick with age in parentheses and hides the header,
		// using "N" plus the member id for an empty nick and dropping the age when it is -1.
		if (memberDetails != null && scrollRange + verticalOffset == 0) {
			final String title = String.format("%s %s",
					StringUtil.isEmpty(memberDetails.getNick()) ?
							"N"+Integer.toString(memberDetails.getMemberId()) :
							memberDetails.getNick(),
					(memberDetails.getAge() == -1 ? "" : "(" + memberDetails.getAge() + ")"));
			toolbar.setTitle(title);
			query.id(R.id.llProfile).gone();

			titleShown = true;
		} else if (titleShown) {
			toolbar.setTitle(" ");
			query.id(R.id.llProfile).visible();
			titleShown = false;
		}

		// The tab strip height is set to the theme's action bar size when it differs; setting it
		// requests a layout, which dispatches the offset again.
		final int actionBarSize = getActionBarSize();
		View tabView = query.id(R.id.tab).getView();
		ViewGroup.LayoutParams tabParams = tabView.getLayoutParams();
		if (tabParams.height != actionBarSize) {
			tabParams.height = actionBarSize;
			tabView.setLayoutParams(tabParams);
		}
	}

	private int getActionBarSize() {
		// Resolves the actionBarSize attribute from the current theme, falling back to 0 when the
		// theme does not define it.
		TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
		return (int) styledAttributes.getDimension(0, 0);
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		logger.d("onTabSelected(%d)", tab.getPosition());
		// Keeps the pager on the chosen tab; the tab index doubles as the page index because both
		// come from the same adapter.
		pager.setCurrentItem(tab.getPosition());
		// Changing tabs on the own profile cancels any photo selection: the trash item is hidden,
		// DISABLED is posted, and the plus item appears only on index 3, the photos tab added last
		// in setupViewPager.
		if (isOwnProfile) {
			if (trashItem != null) {
				trashItem.setVisible(false);
			}
			EventBus.getDefault().post(new PhotoActionEvent(PhotoActionEvent.Mode.DISABLED));

			if (plusItem != null) {
				plusItem.setVisible(tab.getPosition() == 3 && isOwnProfile);
			}
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MemberDetailsEvent event) {
		// A second way to show details besides onGetMemberDetails; it only refreshes the views and
		// does not store the memberDetails field, so actions that need that field still wait for
		// the service result.
		if (event.getMemberDetails() != null) {
			showMemberDetails(event.getMemberDetails());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(PhotoActionEvent event) {
		// ENABLED shows the trash item only on the own profile, DISABLED always hides it, and
		// other modes are ignored here.
		if (event.getActionType() == PhotoActionEvent.Mode.ENABLED && trashItem != null) {
			trashItem.setVisible(isOwnProfile);
		}
		if (event.getActionType() == PhotoActionEvent.Mode.DISABLED && trashItem != null) {
			trashItem.setVisible(false);
		}
	}

	private void initViews() {
		// The member id is resolved from three sources in turn, each tried only while the previous
		// one yielded 0.
		String caller = getIntent().getStringExtra("caller");
		memberId = getIntent().getIntExtra("memberId", 0);
		// A missing int extra falls back to the VIEW intent's URL; parseMemberId gives 0 when
		// there is nothing to parse and -1 when a hash decodes to no numbers.
		if(memberId == 0 && getIntent() != null) {
			memberId = parseMemberId(getIntent());
		}
		if(memberId == 0) {
			// Last fallback: a serialized MemberInfo stored under "path".
			MemberInfo memberInfo = (MemberInfo) getIntent().getSerializableExtra("path");
			memberId = (memberInfo == null ? 0 : memberInfo.getMemberId());
		}
		logger.d("memberId: %d", memberId);
		// With no id the activity finishes before any view is wired, so every field set below
		// stays unset.
		if(memberId == 0) {
			finish();
		}
		else {
			// Must be decided before setupViewPager and the menu, since both choose their contents
			// from this flag.
			isOwnProfile = memberId == prefs.getInt("memberId", -1);

			AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
			if (appBarLayout != null) {
				// Registering here drives onOffsetChanged, which swaps the header for the toolbar
				// title as the bar collapses.
				appBarLayout.addOnOffsetChangedListener(this);
			}

			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// Starts with an empty title; onOffsetChanged fills it in only when the bar is fully
			// collapsed.
			toolbar.setTitle("");
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)
					findViewById(R.id.collapsing_toolbar);
			// The collapsing layout's own title is turned off so the toolbar title set in
			// onOffsetChanged is the only one shown.
			collapsingToolbarLayout.setTitleEnabled(false);

			tabLayout = (TabLayout) findViewById(R.id.tab);
			pager = (ViewPager) findViewById(R.id.viewpager);
			// The adapter is set before setupWithViewPager so the tabs are created with the titles
			// from getPageTitle.
			setupViewPager(pager);
			pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
			// A limit of 3 keeps all four pages alive (the current one plus three), so switching
			// tabs does not rebuild fragments.
			pager.setOffscreenPageLimit(3);
			tabLayout.setupWithViewPager(pager);
			tabLayout.addOnTabSelectedListener(this);

			// The nick is cleared and progress shown while the asynchronous request runs; the
			// result arrives in onGetMemberDetails or onError on this activity.
			showProgress(true);
			showMemberDetails(null);

			new MemberService().getMemberDetails(memberId, this);

			// The chat button appears only on other members' profiles not opened from the "talk"
			// caller; AQuery binds handlers by method name, so onClickChat and onLongClickChat
			// must stay public, take a View and keep these names.
			if (!isOwnProfile && (caller == null || !caller.equals("talk"))) {
				query
						.id(R.id.fab)
						.image(getFontIcon(R.xml.ic_chat_fab))
						.clicked(this, "onClickChat")
						.longClicked(this, "onLongClickChat");
			} else {
				query.id(R.id.fab).tag("disabled").gone();
			}
			// The photo button jumps to the photos tab; on the own profile a long press goes to
			// onClickForceDeletePhoto, bound by name the same way.
			query.id(R.id.btPhoto).clicked(this, "onClickPhoto");
			if (isOwnProfile) {
				query.id(R.id.btPhoto).longClicked(this, "onClickForceDeletePhoto");
			}
		}
	}

	@Override
	public void onGetMemberDetails(MemberDetails memberDetails) {
		// Progress is hidden for any result, but the field and views are updated only when details
		// are non-null.
		showProgress(false);
		if (memberDetails != null) {
			this.memberDetails = memberDetails;
			showMemberDetails(memberDetails);

			// An optional "tab" extra selects a starting tab once details are in; 0 and
			// out-of-range values are ignored, and tab 3 (photos) also shows the no_photo toast.
			int tab = getIntent().getIntExtra("tab", 0);
			if (tab > 0 && tab < tabLayout.getTabCount()) {
				tabLayout.getTabAt(tab).select();
				if (tab == 3) {
					toast(R.string.no_photo);
				}
			}
		}
	}

	@Override
	public void onError(LastError error) {
		showProgress(false);
		if(error != null) {
			// Only error code 5 is handled: it shows profile_member_out and closes the screen
			// unless in admin mode; other codes and a null error just hide progress.
			if(error.getCode() == 5) {
				toast(R.string.profile_member_out, Toast.LENGTH_LONG);
				if(!app.isAdminMode()) {
					finish();
				}
			}
		}
	}

	private void setupViewPager(ViewPager viewPager) {
		// Pages are added in a fixed order: profile, fun, ttime, photos; the hard-coded index 3
		// used elsewhere for the photos tab depends on this order, and each page gets the
		// own-profile or member variant.
		ProfilePagerAdapter adapter = new ProfilePagerAdapter(getSupportFragmentManager(),
				this);
		adapter.addFragment(
				isOwnProfile ?
						ProfileSettingsFragment.newInstance(memberId) :
						ProfileFragment.newInstance(memberId),
				getString(R.string.tab_profile));
		adapter.addFragment(
				isOwnProfile ?
						FunFragment.newInstance(FunFragment.ListMode.MINE, memberId) :
						FunFragment.newInstance(FunFragment.ListMode.MEMBERS, memberId),
				getString(R.string.tab_fun));
		adapter.addFragment(
				isOwnProfile ?
						TtimeFragment.newInstance(TtimeFragment.TtimeMode.MINE, memberId) :
						TtimeFragment.newInstance(TtimeFragment.TtimeMode.MEMBERS, memberId),
				getString(R.string.tab_ttime));
		adapter.addFragment(
				PhotoListFragment.newInstance(memberId),
				getString(R.string.tab_photo));
		viewPager.setAdapter(adapter);
	}

	/**
	 * Overload taking a View so a click handler bound by name can close the screen.
	 */
	public void finish(View view) {
		finish();
	}

	public void onClickChat(View view) {
		// The talk screen receives a TalkInfo built from the stored signed-in id (-1 if none is
		// stored) and the loaded member's nick, age and photo.
		if(memberDetails == null) {
			toast(R.string.error_network);
		}
		else {
			Intent intent = new Intent(activityContext, TalkActivity.class);
			TalkInfo talkInfo = new TalkInfo();
			talkInfo.memberId = prefs.getInt("memberId", -1);
			talkInfo.buddyId = memberDetails.getMemberId();
			talkInfo.nick = memberDetails.getNick();
			talkInfo.age = memberDetails.getAge();
			talkInfo.photo = memberDetails.getPhoto();
			intent.putExtra("talkInfo", talkInfo);
			startActivity(intent);
		}
	}

	public void onClickPhoto(View view) {
		// Index 3 is the photos tab; selecting it also runs onTabSelected, which shows the plus
		// item on the own profile.
		tabLayout.getTabAt(3).select();
	}

	private void toggleBuddy() {
		if(memberDetails == null) {
			toast(R.string.error_network);
		}
		else {
			showProgress(true);
			// Removing a buddy sets the flag to !success, so a failure keeps it true; on success
			// the add-buddy and block items return, since showMemberDetails hides both for
			// buddies.
			if (memberDetails.isBuddy()) {
				ResultCallback2 listener = new ResultCallback2() {
					@Override
					public void onResult(Result result) {
						memberDetails.setBuddy(!result.success);
						if (result.success) {
							addBuddyItem.setVisible(true);
							blockItem.setVisible(true);
						}
						showProgress(false);
						toast((result.success ? R.string.remove_buddy_success : R.string.remove_buddy_fail));
					}
				};
				new BuddyApi().removeBuddy(memberDetails.getMemberId(), listener);
			} else {
				ResultCallback2 listener = new ResultCallback2() {
					@Override
					public void onResult(Result result) {
						// Adding mirrors removal: the flag follows success, and on success
						// add-buddy and block are hidden again.
						memberDetails.setBuddy(result.success);
						if (result.success) {
							addBuddyItem.setVisible(false);
							blockItem.setVisible(false);
						}
						showProgress(false);
						toast((result.success ? R.string.add_buddy_success : R.string.add_buddy_fail));
					}
				};
				new BuddyApi().addBuddy(memberDetails.getMemberId(), listener);
			}
		}
	}

	private void showSendModeDialog() {
		// Admins choose between sending as themselves and as admin (sendTalk(true) sends with
		// member id 0); the dialog previews the stored "propose" text, defaulting to "What's up?".
		if (app.isAdminMode()) {
			DialogInterface.OnClickListener adminSendListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					sendTalk(true);
				}
			};
			DialogInterface.OnClickListener meSendListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					sendTalk(false);
				}
			};
			UiHelper.showAlertDialog(activityContext,
					getString(R.string.adm_reply_user_title),
					getString(R.string.adm_reply_user_message) +
							"<br> -" + prefs.getString("propose", "What's up?"),
					meSendListener, adminSendListener, UiHelper.EMPTY_LISTENER,
					getString(R.string.adm_me), getString(R.string.adm_admin),
					getString(android.R.string.cancel));
		}
		else {
			sendTalk(false);
		}
	}

	private void sendTalk(boolean asAdmin) {
		// A hidden talk item is treated as tapping not being allowed, which happens after a chat
		// item has been bought in the purchase path below.
		if (memberDetails == null) {
			toast(R.string.error_network);
		} else if(!talkItem.isVisible()) {
			toast(R.string.talk_sending_fail_tap_spam_not_allowed, Toast.LENGTH_LONG);
		}
		else {
			// The tap is sent as talkType 1, marked sent and unchecked, timestamped in UTC, and
			// carries the stored "propose" text as its message.
			TalkInfo talkInfo = new TalkInfo();
			talkInfo.talkType = 1;
			talkInfo.memberId = asAdmin ? 0 : prefs.getInt("memberId", -1);
			talkInfo.buddyId = memberDetails.getMemberId();
			talkInfo.nick = memberDetails.getNick();
			talkInfo.age = memberDetails.getAge();
			talkInfo.area = memberDetails.getLocation();
			talkInfo.photo = memberDetails.getPhoto();
			talkInfo.sent = 1;
			talkInfo.checked = 0;
			talkInfo.time = DateUtil.getDateTimeInUtc();
			talkInfo.message = prefs.getString("propose", "What's up?");

			ResultCallback2 listener = new ResultCallback2() {
				@Override
				public void onResult(Result result) {
					if (result.success) {
						toast(R.string.talk_sending_success);
					} else if ("tap_spam_not_allowed".equals(result.reason)) {
						toast(R.string.talk_sending_fail_tap_spam_not_allowed, Toast.LENGTH_LONG);
					} else if ("restriction".equals(result.reason)) {
						// In the restriction text, {1} becomes the result's extra string and {2}
						// the days computed from longExtra hours, formatted with one decimal in
						// the default locale.
						String restrictText = getString(R.string.blocked_restriction);
						restrictText = restrictText.replace("{1}", result.extra);
						restrictText = restrictText.replace(
								"{2}",
								String.format(Locale.getDefault(), "%.1f",
										DateUtil.getDaysFromHours(result.longExtra)));
						toast(restrictText, Toast.LENGTH_LONG);
					} else if ("blocked".equals(result.reason)) {
						toast(getString(R.string.blocked_word), Toast.LENGTH_LONG);
					} else if ("no_chat_item".equals(result.reason)) {
						// When the member lacks the chat item, the dialog offers to buy one; {1}
						// is the result's int extra and {2} the item's cube price.
						final Item cubeItem = Item.getInstance(result.extra);
						DialogInterface.OnClickListener buyListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ResultCallback2 buyListener = new ResultCallback2() {
									@Override
									public void onResult(Result result) {
										if (result.success) {
											// On a successful purchase the app's cube balance is
											// replaced with the returned value and the talk item
											// is hidden.
											app.setCube(result.cube);
											String message = getString(R.string.buying_item_ok);
											message = message.replace("{1}",
													cubeItem.getItemName());
											toast(message);

											talkItem.setVisible(false);
										} else {
											String message = getString(R.string.buying_item_fail);
											message = message.replace("{1}",
													cubeItem.getItemName());
											if ("item_not_found".equals(result.reason)) {
												message += "\n\n"
														+ getString(R.string.item_not_found);
											} else if ("cube_not_enough"
													.equals(result.reason)) {
												message += "\n\n"
														+ getString(R.string.not_enough_cube);
												// With too few cubes the failure toast is shown
												// first and the cube store opens 2000 ms later
												// through timerTask.
												timerTask(new TimerTask() {
													@Override
													public void run() {
														startActivity(new Intent(
																activityContext,
																CubeActivity.class));
													}
												}, 2000L);
											}
											toast(message, Toast.LENGTH_LONG);
										}
									}
								};
								// Buys exactly one of the item named by the failed send result.
								new ItemApi().buyItem(cubeItem.getItemId(), 1, buyListener);
							}
						};
						String message = getString(R.string.talk_sending_fail_no_item);
						message = message.replace("{1}", Integer.toString(result.getIntExtra()));
						message = message.replace("{2}", Integer.toString(cubeItem.getCube()));
						UiHelper.showAlertDialog(activityContext,
								getString(R.string.talk_sending_fail), message, buyListener, UiHelper
										.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
					} else {
						toast(R.string.talk_sending_fail);
					}
				}
			};

			new TalkManager().send(talkInfo, listener);
		}
	}

	public void onLongClickChat(View view) {
		if(memberDetails == null) {
			toast(R.string.error_network);
		}
		else {
			// The dialog edits the stored "propose" text and puts the cursor at its end when it is
			// not empty.
			final String propose = prefs.getString("propose", "What's up?");
			final EditText input = new EditText(activityContext);
			input.setText(propose);
			if(!StringUtil.isEmpty(propose)) {
				input.setSelection(propose.length());
			}
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An empty entry is ignored and the previous text stays; apply() writes to
					// disk later, but the in-memory value read back on the next line is already
					// updated, so the toast shows at once.
					if (input.getText() == null ||
							StringUtil.isEmpty(input.getText().toString())) {
						return;
					} else {
						prefs.edit().putString("propose", input.getText().toString()).apply();
						if (!StringUtil.isEmpty(prefs.getString("propose", null))) {
							toast(R.string.propose_message_set);
						}
					}

				}
			};

			UiHelper.showCustomDialog(
					activityContext,
					getString(R.string.propose),
					"",
					input,
					listener,
					UiHelper.EMPTY_LISTENER,
					android.R.string.ok,
					android.R.string.cancel
			);
		}
	}

	private void showReportDialog() {
		if(memberDetails == null) {
			toast(R.string.error_network);
		}
		else {
			// The dialog view is inflated fresh each time, and reportQuery looks up views only
			// inside it.
			final View reportView = getLayoutInflater().inflate(R.layout.report_dialog, null);
			final AQuery reportQuery = new AQuery(reportView);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The free-text option and the three admin options need some contents;
					// otherwise the toast is shown and a new, blank dialog is opened, so earlier
					// choices are lost.
					if (((reportQuery.id(R.id.rbEtc)).isChecked()
							|| (reportQuery.id(R.id.rbAdminSpam)).isChecked()
							|| (reportQuery.id(R.id.rbAdminRestrict)).isChecked()
							|| (reportQuery.id(R.id.rbAdminBlacklist)).isChecked()
					)
							&& (((reportQuery.id(R.id.etContents)).getText() == null ||
							((reportQuery.id(R.id.etContents)).getText().toString().length() ==
									0))
							)
							) {
						toast(R.string.enter_report_contents);
						showReportDialog();
						return;
					}

					showProgress(true);
					ResultCallback2 listener = new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							// An "already" answer hides the report item just as success does,
							// since reporting again cannot succeed.
							if (result.success || "already".equals(result.reason)) {
								reportItem.setVisible(false);
							}
							showProgress(false);
							if (result.success) {
								// An intExtra of 1 or more marks the report as an admin command
								// and shows adm_command_ok instead of the normal success text.
								toast(result.intExtra >= 1 ?
										R.string.adm_command_ok :
										R.string.report_member_success);
							} else {
								String message = getString(R.string.report_member_fail);
								if ("no_login".equals(result.reason) ||
										"not_login".equals(result.reason)) {
									message = getString(R.string.error_not_login);
								} else if ("already".equals(result.reason)) {
									message = getString(R.string.report_member_already);
								} else if ("restriction".equals(result.reason)) {
									message += "\n";
									String restrictMessage = getString(R.string.blocked_restriction);
									restrictMessage = restrictMessage.replace("{1}", result.extra);
									restrictMessage = restrictMessage.replace(
											"{2}",
											String.format(Locale.getDefault(), "%.1f",
													DateUtil.getDaysFromHours(result.longExtra)));
									message += restrictMessage;
								}
								// Skipped while the activity is finishing, since the toast would
								// outlive the screen.
								if (!isFinishing()) {
									toast(message, Toast.LENGTH_LONG);
								}
							}
						}
					};
					// Each radio button's tag in the layout must hold an integer string, because
					// the checked button's tag is parsed as the report index and parseInt throws
					// otherwise.
					RadioGroup reportCaseGroup = (RadioGroup) (reportQuery.id(R.id.rgReportCase)).getView();
					int reportIndex = Integer.parseInt(
							(String) (reportQuery
									.id(reportCaseGroup.getCheckedRadioButtonId()))
									.getTag()
					);
					logger.d("reportIndex: %d", reportIndex);

					// Free text is sent as typed, each admin option wraps the typed text in its
					// command template through {1}, and the fixed cases send an empty string.
					String contents = ((reportQuery.id(R.id.rbEtc)).isChecked() ?
							(reportQuery.id(R.id.etContents)).getText().toString() :
							((reportQuery.id(R.id.rbAdminSpam)).isChecked() ?
								getString(R.string.report_admin_spam_command)
										.replace("{1}", (reportQuery.id(R.id.etContents)).getText().toString()) :
										(((reportQuery.id(R.id.rbAdminRestrict)).isChecked()) ?
												getString(R.string.report_admin_restrict_command)
														.replace("{1}", (reportQuery.id(R.id.etContents)).getText().toString()) :
												(((reportQuery.id(R.id.rbAdminBlacklist)).isChecked()) ?
														getString(R.string.report_admin_blacklist_command)
																.replace("{1}", (reportQuery.id(R.id.etContents)).getText().toString()) : ""))));

					new BuddyApi().reportMember(memberDetails.getMemberId(), reportIndex, contents,
							listener);
				}
			};

			// Free-text and admin options show the contents field with a matching hint; the fixed
			// cases 0 to 3 make it invisible, which keeps its layout space.
			View.OnClickListener checkListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.rbEtc
							|| view.getId() == R.id.rbAdminSpam
							|| view.getId() == R.id.rbAdminRestrict
							|| view.getId() == R.id.rbAdminBlacklist
							) {
						int hint = R.string.report_contents_here;
						if (view.getId() == R.id.rbAdminSpam) {
							hint = R.string.report_admin_spam_hint;
						}
						else if (view.getId() == R.id.rbAdminRestrict) {
							hint = R.string.report_admin_restrict_hint;
						}
						else if (view.getId() == R.id.rbAdminBlacklist) {
							hint = R.string.report_admin_blacklist_hint;
						}

						(reportQuery.id(R.id.etContents)).visible().getEditText().setHint(hint);
					} else {
						(reportQuery.id(R.id.etContents)).invisible();
					}
				}
			};
			(reportQuery.id(R.id.rbCase0)).clicked(checkListener);
			(reportQuery.id(R.id.rbCase1)).clicked(checkListener);
			(reportQuery.id(R.id.rbCase2)).clicked(checkListener);
			(reportQuery.id(R.id.rbCase3)).clicked(checkListener);
			(reportQuery.id(R.id.rbEtc)).clicked(checkListener);
			// The admin options are wired and made visible only in admin mode.
			if (app.isAdminMode()) {
				(reportQuery.id(R.id.rbAdminSpam).clicked(checkListener)).visible();
				(reportQuery.id(R.id.rbAdminRestrict).clicked(checkListener)).visible();
				(reportQuery.id(R.id.rbAdminBlacklist).clicked(checkListener)).visible();
			}

			UiHelper.showCustomDialog(
					activityContext,
					R.string.confirm_report_member_caption,
					R.string.confirm_report_member,
					reportView,
					listener,
					UiHelper.EMPTY_LISTENER,
					android.R.string.ok,
					android.R.string.cancel
			);
		}
	}

	private void showBlockDialog() {
		if(memberDetails == null) {
			toast(R.string.error_network);
		}
		else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress(true);
					ResultCallback2 listener = new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							// An "already" answer hides the block item as success does, and the
							// toast tells success, already blocked and failure apart.
							if (result.success || "already".equals(result.reason)) {
								blockItem.setVisible(false);
							}
							showProgress(false);
							toast(result.success ?
											R.string.block_member_success :
											("already".equals(result.reason) ?
												R.string.block_member_already :
												R.string.block_member_fail)
							);
						}
					};
					new BuddyApi().blockMember(memberDetails.getMemberId(), listener);
				}
			};

			UiHelper.showAlertDialog(
					activityContext,
					R.string.confirm_block_member_caption,
					R.string.confirm_block_member,
					listener,
					UiHelper.EMPTY_LISTENER,
					android.R.string.yes,
					android.R.string.no
			);
		}
	}

	private void postDeletePhotos() {
		// The trash item only announces DELETE; subscribers to PhotoActionEvent do the deleting.
		EventBus.getDefault().post(new PhotoActionEvent(PhotoActionEvent.Mode.DELETE));
	}

	public void onClickForceDeletePhoto(View view) {
		// Force deletion by long press is announced only while the trash item is visible, i.e.
		// while photo selection is active.
		if (isOwnProfile && trashItem.isVisible()) {
			EventBus.getDefault().post(new PhotoActionEvent(PhotoActionEvent.Mode.FORCE_DELETE));
		}
	}

	public void reloadCache() {
		// Needs loaded details and admin mode; the toast shows "done" or the server's reason text
		// as is.
		if(memberDetails == null) {
			toast(R.string.error_network);
		}
		else if(!app.isAdminMode()) {
			toast(R.string.no_permission);
		}
		else {
			showProgress(true);
			ResultCallback2 listener = new ResultCallback2() {
				@Override
				public void onResult(Result result) {
					showProgress(false);
					toast(result.success ? getString(R.string.done) : result.reason);
				}
			};
			new MemberService().reloadCache(memberDetails.getMemberId(), listener);
		}
	}

	public void kickout() {
		// Unlike reloadCache, this uses the memberId field, so it works before details load; the
		// confirmation uses the account deletion strings and the themed context.
		if(!app.isAdminMode()) {
			toast(R.string.no_permission);
		}
		else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress(true);
					ResultCallback2 listener = new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							showProgress(false);
							toast(result.success ? getString(R.string.done) : result.reason);
						}
					};
					new MemberService().kickout(memberId, listener);
				}
			};

			UiHelper.showAlertDialog(
					themedContext,
					R.string.account_delete,
					R.string.account_deletion_confirm,
					listener,
					UiHelper.EMPTY_LISTENER,
					android.R.string.yes,
					android.R.string.no
			);
		}
	}

	/**
	 * Same confirm-then-call flow as kickout, acting on the memberId field.
	 */
	private void toggleGender() {
		if (!app.isAdminMode()) {
			toast(R.string.no_permission);
		} else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgress(true);
					ResultCallback2 listener = new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							showProgress(false);
							toast(result.success ? getString(R.string.done) : result.reason);
						}
					};
					new MemberService().toggleGender(memberId, listener);
				}
			};

			UiHelper.showAlertDialog(
					themedContext,
					R.string.menu_toggle_gender,
					R.string.toggle_gender_confirm,
					listener,
					UiHelper.EMPTY_LISTENER,
					android.R.string.yes,
					android.R.string.no
			);
		}
	}

	private void deleteProfile() {
		if (!app.isAdminMode()) {
			toast(R.string.no_permission);
		} else {
			// Runs immediately with no confirmation dialog, unlike kickout and toggleGender.
			showProgress(true);
			ResultCallback2 listener = new ResultCallback2() {
				@Override
				public void onResult(Result result) {
					showProgress(false);
					toast(result.success ? getString(R.string.done) : result.reason);
				}
			};
			new MemberService().deleteProfile(memberId, listener);
		}
	}

	private void requestAlbumPhoto() {
		// Does nothing while another Dexter request is in progress.
		if (!Dexter.isRequestOngoing()) {
			MultiplePermissionsListener multiplePermissionsListener = new MultiplePermissionsListener() {
				@Override
				public void onPermissionsChecked(MultiplePermissionsReport report) {
					// The album upload is announced only when every requested permission is
					// granted; a partial grant does nothing here and the snackbar below reports
					// it.
					if (report.areAllPermissionsGranted()) {
						EventBus.getDefault().post(new PhotoActionEvent(PhotoActionEvent.Mode.ADD_FROM_ALBUM));
					}
				}

				@Override
				public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
															   PermissionToken token) {
					// The request continues without showing any rationale first.
					token.continuePermissionRequest();
				}

			};


			// On any denial a snackbar explains storage access and offers a button that opens the
			// app settings; the callbacks only call through to the defaults.
			SnackbarOnAnyDeniedMultiplePermissionsListener rationalSnackbar = SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
					.with((ViewGroup) findViewById(android.R.id.content), R.string.permission_write_external_storage)
					.withOpenSettingsButton(R.string.menu_settings)
					.withCallback(new Snackbar.Callback() {
						@Override
						public void onShown(Snackbar snackbar) {
							super.onShown(snackbar);
						}

						@Override
						public void onDismissed(Snackbar snackbar, int event) {
							super.onDismissed(snackbar, event);
						}
					})
					.build();
			// Both listeners receive the same permission report.
			CompositeMultiplePermissionsListener compositeListener = new CompositeMultiplePermissionsListener(multiplePermissionsListener, rationalSnackbar);
			// READ_EXTERNAL_STORAGE is requested only from API 16 on, where that permission was
			// introduced; older releases ask for write access alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Dexter.checkPermissions(compositeListener,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
			} else {
				Dexter.checkPermissions(compositeListener,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

			}
		}
	}

	private void requestCameraPhoto() {
		// No permission is requested here; subscribers to PhotoActionEvent handle the camera.
		EventBus.getDefault().post(new PhotoActionEvent(PhotoActionEvent.Mode.ADD_FROM_CAMERA));
	}

	public void onClickLike(View view) {
		if(memberDetails == null) {
			toast(R.string.error_network);
		}
		else {
			showProgress(true);
			ResultCallback2 listener = new ResultCallback2() {
				@Override
				public void onResult(Result result) {
					// An "already" answer hides the like icon as success does; the toast tells
					// success, already liked and failure apart.
					if (result.success || "already".equals(result.reason)) {
						query.id(R.id.ivLike).gone();
					}
					showProgress(false);
					toast(result.success ? (R.string.like_member_success) :
							("already".equals(result.reason) ?
									R.string.like_member_already : R.string.like_member_fail));
				}
			};
			new BuddyApi().likeMember(memberDetails.getMemberId(), listener);
		}
	}

	private void showMemberDetails(MemberDetails memberDetails) {
		// Null only clears the nick, which initViews uses to blank the header while loading.
		if(memberDetails == null) {
			query.id(R.id.tvNick).text("");
		}
		else {
			// On other profiles, add-buddy and block are hidden for existing buddies, and only if
			// the menu has been created already.
			if (!isOwnProfile) {
				if (addBuddyItem != null) {
					addBuddyItem.setVisible(!memberDetails.isBuddy());
				}
				if (blockItem != null) {
					blockItem.setVisible(!memberDetails.isBuddy());
				}
			}

			// Without a photo the placeholder panel is shown; otherwise the photo URL with "t"
			// appended is loaded with the memory cache off, the file cache on, no target width and
			// photo_box_female as fallback, and the panel is hidden.
			if(StringUtil.isEmpty(memberDetails.getPhoto())) {
				query.id(R.id.panelProfilePhoto).visible();
			}
			else {
				query
						.id(R.id.ivProfilePhoto)
						.image(
								memberDetails.getPhoto() + "t",
								false,
								true,
								0,
								R.drawable.photo_box_female
						);
				query.id(R.id.panelProfilePhoto).gone();
			}

			// Ages of 0 or less are left out here, while the collapsed title only drops -1; e.g.
			// nick "Sky" with age 25 gives "Sky (25)", and an empty nick with age 0 gives " ".
			String nick = String.format("%s %s",
					StringUtil.isEmpty(memberDetails.getNick()) ? "" : memberDetails.getNick(),
					(memberDetails.getAge() <= 0 ? "" : ("(" + memberDetails.getAge() + ")")));
			query.id(R.id.tvNick).text(nick);
		}
	}

	/** Reads the member id from the last path segment of a VIEW intent, as a number or a hash id. */
	private int parseMemberId(Intent intent) {
		// Starts at -1, which is what comes back when a hash decodes to no numbers; 0 is returned
		// only when there is no usable path segment.
		int memberId = -1;
		String action = intent.getAction();
		String dataString = intent.getDataString();
		if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
			// Takes everything after the last slash, e.g. ".../profile/123" gives "123"; a
			// trailing slash leaves an empty value and 0 is returned.
			String value = dataString.substring(dataString.lastIndexOf("/") + 1);
			if(!StringUtil.isEmpty(value)) {
				int parsedId = -1;
				try {
					// A failed parse leaves parsedId at -1, which routes the value to hash-id
					// decoding. A literal "-1" takes the same path.
					parsedId = Integer.parseInt(value);
				}
				catch (Exception ignored) {}
				if(parsedId == -1) {
					// Decodes the segment with a fixed salt; only the first decoded number is
					// used, narrowed from long to int.
					Hashids hashids = new Hashids("HASHIDS_SALT_PLACEHOLDER");
					final long[] numbers = hashids.decode(value);
					if(numbers.length != 0) {
						memberId = (int) numbers[0];
					}
				}
				else {
					memberId = parsedId;
				}
				return memberId;
			}
		}
		return 0;
	}

	/**
	 * Holds fragments and their tab titles in two parallel lists, indexed by page position in the
	 * order they were added.
	 */
	public class ProfilePagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public ProfilePagerAdapter(FragmentManager fm, Context context) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count is the number of fragments added, so every addFragment call must
			// happen before the adapter is set on the pager.
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter asks for a position only when the fragment manager does not
			// already hold a fragment for it, so the instance returned here may not be the one
			// shown after a restore.
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		/**
		 * Adds to both lists together so a position always has both a fragment and a title.
		 */
		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}
	}


}

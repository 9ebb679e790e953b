package com.telderel.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telderel.AppConfig;
import com.telderel.R;
import com.telderel.activity.BuddyActivity;
import com.telderel.activity.CubeActivity;
import com.telderel.activity.ItemListActivity;
import com.telderel.activity.LoginActivity;
import com.telderel.activity.NoticeListActivity;
import com.telderel.activity.ProfileActivity;
import com.telderel.activity.SettingsListActivity;
import com.telderel.activity.SignupGooglePlusActivity;
import com.telderel.activity.TalkRoomListActivity;
import com.telderel.callback.ResultCallback2;
import com.telderel.event.ActionEvent;
import com.telderel.event.LogoutEvent;
import com.telderel.event.MemberDetailsEvent;
import com.telderel.event.NoticeEvent;
import com.telderel.domain.MarketType;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.global.BaseFragment;
import com.telderel.session.LoginManager;
import com.telderel.util.DeviceInfo;
import com.telderel.util.DesCipher;
import com.telderel.util.StringUtil;
import com.common.helpers.UiHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
 */
public class FragmentDrawer extends BaseFragment {

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mDrawerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // helper has to be set before setupMenuClicks, because every menu row is bound through it.
        helper = new AQuery(v);

        setupMenuClicks();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTalkBadge();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 5000 comes back from the Google sign-in screen that signout starts. Any result code
        // leads to the login screen.
        if (requestCode == 5000) {
            // first, call signout API, then redirect to login activity
            startActivity(new Intent(context, LoginActivity.class));
            // Finishing the host activity keeps Back from returning to the signed-in screen.
            getActivity().finish();

        } else if (requestCode == 5001) {
            // The header is refreshed whatever the profile screen returns, since the nick or photo
            // may have changed there.
            updateHeader();

        } else if (requestCode == 5002) {
            if (resultCode == Activity.RESULT_OK) {
                for (String id : AppInviteInvitation.getInvitationIds(resultCode, data)) {
                    logger.d("onActivityResult: sent invitation " + id);
                }
            } else {
                // Any result other than RESULT_OK, a cancel included, shows the failure toast.
                toast(R.string.send_failed);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Event bus handlers
    //---------------------------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoticeEvent event) {
        updateTalkBadge();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActionEvent.ConfigEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberDetailsEvent event) {
        // Events without details are ignored. updateHeader reads from preferences, not from the
        // event.
        if (event.getMemberDetails() != null) {
            updateHeader();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Menu click handlers
    //---------------------------------------------------------------------------------------------

    private void setupMenuClicks() {
        // AQuery binds these handlers by method name, so each onClick method must stay public,
        // take a View and keep its exact name.
        helper.id(R.id.nav_header_container).clicked(this, "onClickProfile");

        // talk
        helper.id(R.id.llTalk).clicked(this, "onClickTalk");
        helper.id(R.id.ivTalk).image(getFontIcon(R.xml.ic_menu_talk));

        // cube
        helper.id(R.id.llCube).clicked(this, "onClickCube");
        helper.id(R.id.ivCube).image(getFontIcon(R.xml.ic_menu_cube));

        // ONESTORE builds hide the Cube row, though its click handler stays bound.
        if (AppConfig.storeType == MarketType.ONESTORE) {
            helper.id(R.id.llCube).gone();
        }

        // item
        helper.id(R.id.llItem).clicked(this, "onClickItem");
        helper.id(R.id.ivItem).image(getFontIcon(R.xml.ic_menu_item));

        // notice
        helper.id(R.id.llNotice).clicked(this, "onClickNotice");
        helper.id(R.id.ivNotice).image(getFontIcon(R.xml.ic_menu_notice));

        // buddy
        helper.id(R.id.llBuddy).clicked(this, "onClickBuddy");
        helper.id(R.id.ivBuddy).image(getFontIcon(R.xml.ic_menu_buddy));

        // support
        helper.id(R.id.llSupport).clicked(this, "onClickSupport");
        helper.id(R.id.ivSupport).image(getFontIcon(R.xml.ic_menu_support));

        // signout
        helper.id(R.id.llSignout).clicked(this, "onClickSignout").longClicked(this, "onLongClickSignout");
        helper.id(R.id.ivSignout).image(getFontIcon(R.xml.ic_menu_signout));

        // invitations
        helper.id(R.id.llInvites).clicked(this, "onClickInvites");
        helper.id(R.id.ivInvites).image(getFontIcon(R.xml.ic_menu_invites));

        // settings
        helper.id(R.id.llSettings).clicked(this, "onClickSettings");
        helper.id(R.id.ivSettings).image(getFontIcon(R.xml.ic_menu_settings));

        // update drawer header
        updateHeader();
    }

    /**
     * Nick and photo come from preferences, and a missing nick shows "Guest".
     */
    private void updateHeader() {
        // nick
        helper.id(R.id.tvNick).text(preferences.getString("member.nick", "Guest"));

        // photo
        if (!StringUtil.isEmpty(preferences.getString("member.photo", null))) {
            // The stored photo value with "t" appended is used both as the cache key and as the
            // download URL, so the lookup and the load hit the same entry.
            final String defaultPhoto = preferences.getString("member.photo", null) + "t";
            logger.d("defaultPhoto: %s", defaultPhoto);

            Bitmap bm = helper.getCachedImage(defaultPhoto);
            if (bm == null) {
                helper.id(R.id.ivPhoto).image(defaultPhoto);

            } else {
                helper.id(R.id.ivPhoto).image(bm);
            }

            // The placeholder row is hidden when a photo is set and shown when none is.
            helper.id(R.id.llProfilePhoto).gone();

        } else {
            helper.id(R.id.llProfilePhoto).visible();
        }
    }

    // 안읽은 메시지 카운트 업데이트
    private void updateTalkBadge() {
        // memberId falls back to -1 when none is stored.
        int unreadCount = application.database.getNewMessageCount(preferences.getInt("memberId", -1));
        // A count of zero or less hides the badge and cancels the notification posted under that
        // fixed id.
        if (unreadCount > 0) {
            helper.id(R.id.tvTalkCount).text(Integer.toString(unreadCount));
            helper.id(R.id.rlNewTalk).visible();

        } else {
            helper.id(R.id.rlNewTalk).gone();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(68812226);
        }
    }

    /**
     * Call this after the host activity's layout contains fragmentId. The drawer view found here
     * is the one later handlers close.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        mDrawerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The options menu is rebuilt on open and on close so it can reflect the drawer
                // state.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // slideOffset runs from 0 when closed to 1 when open, so the toolbar fades from
                // alpha 1 to 0.5. At half open it is 0.75.
                toolbar.setAlpha(1 - slideOffset / 2);
            }

        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted so it runs after the layout has restored the drawer state, keeping
        // the toggle icon consistent with it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

    }

    // 프로필 메뉴 처리
    public void onClickProfile(final View v) {
        // The drawer is closed first so it is not left open when the user comes back.
        mDrawerLayout.closeDrawer(mDrawerView);

        Intent i = new Intent(context, ProfileActivity.class);
        // This falls back to 0, unlike the -1 used for the badge.
        i.putExtra("memberId", preferences.getInt("memberId", 0));
        i.putExtra("caller", "drawer");
        // Request 5001 makes the header refresh when the profile screen returns.
        startActivityForResult(i, 5001);
    }

    // 공지 메뉴 처리
    public void onClickNotice(final View v) {
        startActivity(new Intent(context, NoticeListActivity.class));
    }

    // 설정 메뉴 처리
    public void onClickSettings(final View v) {
        startActivity(new Intent(context, SettingsListActivity.class));
    }

    // 친구 메뉴 처리
    public void onClickBuddy(final View v) {
        startActivity(new Intent(context, BuddyActivity.class));
    }

    // 큐브 메뉴 처리
    public void onClickCube(final View v) {
        startActivity(new Intent(context, CubeActivity.class));
    }

    // 아이템 메뉴 처리
    public void onClickItem(final View v) {
        startActivity(new Intent(context, ItemListActivity.class));
    }

    // 탈톡 메뉴 처리
    public void onClickTalk(final View v) {
        startActivity(new Intent(context, TalkRoomListActivity.class));
    }

    // 지원하기 메뉴 처리
    public void onClickSupport(final View v) {
        DeviceInfo d = new DeviceInfo();
        DesCipher des = new DesCipher();

        String memberId = null;
        MemberDetails details = LoginManager.getInstance().getMemberDetails();
        if (details != null) {
            // Without member details memberId stays null, and its placeholder becomes an empty
            // string.
            memberId = Integer.toString(details.getMemberId()); // 회원 번호
        }


        // replace substitutes every occurrence of each placeholder. A placeholder missing from the
        // template is simply skipped.
        String contents = getString(R.string.email_contents)
                .replace("{model}", d.getDeviceName())                      // 모델명
                .replace("{android_version}", d.getOsVersion())             // 안드로이드 OS 버전
                .replace("{sdk_version}", Integer.toString(d.getSdkVersion()))  // SDK 버전
                .replace("{app_version}", application.getVersion())             // 버전
                .replace("{member_id}", memberId == null ? "" : des.encryptDes(memberId));   // 회원번호

        Uri uri = Uri.parse("mailto:support@mail.example");

        // ACTION_SENDTO with a mailto URI targets email apps.
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s]", getString(R.string.app_name)));
        i.putExtra(Intent.EXTRA_TEXT, contents);
        startActivity(i);
    }

    // 로그아웃
    public void onClickSignout(final View v) {
        // This runs when the user confirms the dialog. Cancel uses the empty listener and does
        // nothing.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mDrawerLayout.closeDrawer(mDrawerView);

                showProgress(true, R.string.login_progress_signing_out);

                LoginManager lm = LoginManager.getInstance();
                lm.logout(new ResultCallback2() {
                    @Override
                    public void onResult(final Result result) {
                        // The login type is read here, before the preference reset below sets it
                        // to UNKNOWN.
                        if (preferences.getInt("login.type", MemberInfo.AuthType.UNKNOWN.getValue()) == MemberInfo.AuthType.GOOGLEPLUS.getValue()) {
                            Intent i = new Intent(context, SignupGooglePlusActivity.class);
                            // Action 3 is passed for a long-press revoke and 2 otherwise. For this
                            // path the redirect to login happens in onActivityResult on 5000.
                            i.putExtra("action", "revoke".equals(v.getTag()) ? 3 : 2);
                            startActivityForResult(i, 5000);

                        } else {
                            // logout Facebook
                            if (preferences.getInt("login.type", MemberInfo.AuthType.UNKNOWN.getValue()) == MemberInfo.AuthType.FACEBOOK.getValue()) {
                                if ("revoke".equals(v.getTag())) {
                                    com.facebook.login.LoginManager.getInstance().logOut();
                                }
                            }

                            // notify signout to ui
                            LogoutEvent event = new LogoutEvent(context);
                            // The same id goes to LoginActivity, so the event and the screen can
                            // be matched.
                            event.setUniqueId(UiHelper.generateViewId());   // 이벤트 아이디 설정
                            EventBus.getDefault().post(event);              // 이벤트 보냄

                            // redirect to login
                            Intent i = new Intent(context, LoginActivity.class);
                            i.putExtra("uniqueId", event.getUniqueId());
                            startActivity(i);

                            getActivity().finish();
                        }

                        // remove some preference
                        preferences.edit()
                                .remove("login.email")
                                .remove("login.password")
                                .putInt("login.type", MemberInfo.AuthType.UNKNOWN.getValue())
                                .apply();

                        // The progress view is hidden on the UI thread, whichever thread the
                        // logout callback runs on.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(false);
                            }
                        });
                    }
                });
            }
        };

        UiHelper.showAlertDialog(getActivity(), R.string.signout, R.string.confirm_signout, listener, UiHelper.EMPTY_LISTENER,
                android.R.string.ok, android.R.string.cancel);
    }

    public void onLongClickSignout(final View v) {
        // The tag marks this signout as a revoke. The logout callback checks it.
        v.setTag("revoke");
        onClickSignout(v);
    }

    // 초대 메뉴
    public void onClickInvites(final View v) {
        // Fetch rewards from Firebase remote config for invitations
        final FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // The defaults give getLong a value when the fetch fails or has never run.
        rc.setDefaults(R.xml.remote_config_defaults);
        // 3600 is the cache expiry in seconds. Values fetched within the last hour are reused
        // without a network request.
        rc.fetch(3600).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    logger.d("Fetch Succeeded");
                    // After config data is successfully fetched, it must be activated before newly fetched
                    // values are returned.
                    rc.activateFetched();
                } else {
                    logger.d("Fetch failed");
                }

                // The invite goes ahead whether or not the fetch succeeded.
                long ttimeItems = rc.getLong("INVITES_REWARD_TTIME_ITEM_COUNT");
                logger.d("ttimeItems: %d", ttimeItems);

                // The reward sentence is appended when the count is above 0, with {1} replaced by
                // the count. For example, 5 gives "5".
                Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                        .setMessage(getString(R.string.invitation_message) + (ttimeItems > 0 ? (" " + getString(R.string.invitation_message_reward).replace("{1}", Long.toString(ttimeItems))) : ""))
                        .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                        .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                        .setCallToActionText(getString(R.string.invitation_cta))
                        .build();
                // The result comes back to onActivityResult under code 5002.
                startActivityForResult(intent, 5002);
            }
        });
    }

}

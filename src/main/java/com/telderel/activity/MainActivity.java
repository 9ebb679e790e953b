/*
 * Hosts the main screen: a toolbar with a navigation drawer, three swipeable tabs (fun, ttime,
 * member list) backed by fragments, a floating write button and a notification badge. onCreate
 * runs initialize, which builds the views, asks for location permission, fetches remote config,
 * posts an ActivityEvent and starts loading ads. After that, the activity reaches the fragments
 * only through EventBus events keyed by fragment class or event type. It is also the listener for
 * tab selection, native ad batches and a one-shot Google API client that stores the last known
 * location in preferences. A back press either opens an exit dialog holding a preloaded rectangle
 * ad or needs a second press within five seconds.
 */
package com.telderel.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.helpers.UiHelper;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.telderel.R;
import com.telderel.domain.MemberDetails;
import com.telderel.event.ActivityEvent;
import com.telderel.event.AdLoadedEvent;
import com.telderel.event.FunEvent;
import com.telderel.event.MemberListSettingsEvent;
import com.telderel.event.NoticeEvent;
import com.telderel.event.TtimeRefreshEvent;
import com.telderel.event.SearchEvent;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.LoginManager;
import com.telderel.ui.FragmentDrawer;
import com.telderel.ui.FunFragment;
import com.telderel.ui.MemberListFragment;
import com.telderel.ui.TtimeFragment;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity registers itself for tab selection in initialize, for native ad batches in
 * loadFinishAd and for location connection callbacks in buildGoogleApiClient, so all of those
 * callbacks arrive on the methods below.
 */
public class MainActivity extends ActionBarBaseActivity implements TabLayout.OnTabSelectedListener, AdListener, NativeAdsManager.Listener
        , GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Both arrays are indexed by tab position and parallel the three adapter pages;
     * updateTabSelection picks from one or the other for every tab, so each array needs one entry
     * per tab.
     */
    private Drawable[] tabIconsNormal, tabIconsActivated;
    private FragmentDrawer drawerFragment;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onStart and onTabSelected check it
     * before toggling visibility.
     */
    private MenuItem memberListSettingsItem;
    private TabPagerAdapter pagerAdapter;

    /**
     * Time in milliseconds of the back press that showed the exit toast; 0 means no press is
     * pending, and closing the drawer resets it so the next press starts over.
     */
    private long lastBackPressTime = 0;
    private Toast toast;

    /**
     * Starts true and is overwritten by the remote config value AD_FINISH in the fetch callback;
     * onKeyDown reads it to choose between the ad dialog and the double-press exit.
     */
    private boolean adForFinish = true;
    /**
     * Two view tags carry state: ad_key_finish_loaded holds the Boolean load result, and
     * ad_key_finish_parent holds the RelativeLayout that currently contains the view so it can be
     * detached before reuse or destroy.
     */
    private AdView finishAdView;
    /**
     * Created once in loadFinishAd with a request size of 5; onAdsLoaded moves its ads into the
     * application's shared ad list.
     */
    private NativeAdsManager nativeAdLoader;

    /**
     * Built only after at least one location permission is granted and Play services are
     * available; once connected it is disconnected again but stays non-null, so requestPermissions
     * never builds a second client.
     */
    private GoogleApiClient apiClient;

    /**
     * Keeps fragments and titles in two parallel lists so position i maps to both.
     * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for that
     * position, so these instances are used on first creation.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Keeps both lists the same length so getPageTitle lines up with getItem; the call order
         * fixes tab positions: 0 fun, 1 ttime, 2 member list.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, because initialize looks up views from the inflated layout.
        initialize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.d("onResume(tab.pos: %d)", tabLayout.getSelectedTabPosition());
        if (memberListSettingsItem != null) {
            // The member list settings item belongs only to tab 2, so its visibility is restored
            // from the current tab whenever the activity comes back into view.
            memberListSettingsItem.setVisible(tabLayout.getSelectedTabPosition() == 2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.d("onResume(tab.pos: %d)", tabLayout.getSelectedTabPosition());
        // Recounts on every resume, since messages may have been read while another screen was
        // open.
        updateNotificationCount();
    }

    @Override
    public void onDestroy() {
        if (finishAdView != null) {
            // Detaches the ad from whichever dialog container last held it before destroying it.
            if (finishAdView.getTag(R.string.ad_key_finish_parent) != null) {
                RelativeLayout parent = (RelativeLayout) finishAdView.getTag(R.string.ad_key_finish_parent);
                parent.removeView(finishAdView);
            }
            finishAdView.destroy();
            finishAdView = null;
        }

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoticeEvent event) {
        // Runs on the main thread because updating the count touches views.
        updateNotificationCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivityEvent event) {
        // Reacts only to events posted for this class, such as the one sent from initialize. When
        // the logged-in member has no photo, it opens their profile on tab 3.
        if (event.isSameObject(getClass())) {
            MemberDetails memberDetails = LoginManager.getInstance().getMemberDetails();
            if (memberDetails != null) {
                if (StringUtil.isEmpty(memberDetails.getPhoto())) {
                    Intent intent = new Intent(this, ProfileActivity.class);
                    // Falls back to 0 when no member id is stored.
                    intent.putExtra("memberId", prefs.getInt("memberId", 0));
                    intent.putExtra("caller", "main");
                    intent.putExtra("tab", 3);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DrawerLayout drawerLayout = (DrawerLayout) query.id(R.id.drawer_layout).getView();
            View navigationDrawer = query.id(R.id.fragment_navigation_drawer).getView();
            // With the drawer open, back only closes it and returns without calling super, so the
            // activity stays.
            if (drawerLayout != null && drawerLayout.isDrawerOpen(navigationDrawer)) {
                lastBackPressTime = 0;
                drawerLayout.closeDrawer(navigationDrawer);
                return false;
            } else {
                // Stays false until the finish ad listener tags the view; a load error tags it
                // false explicitly.
                Boolean finishLoaded = false;
                if (finishAdView.getTag(R.string.ad_key_finish_loaded) != null) {
                    finishLoaded = (Boolean) finishAdView.getTag(R.string.ad_key_finish_loaded);
                }

                // The ad dialog is used only when remote config allows it and the ad has actually
                // loaded; otherwise the double-press path applies.
                if (adForFinish && finishLoaded) {
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.terminate();
                            finish();
                        }
                    };

                    // A view can have only one parent, and a dialog shown earlier may still hold
                    // the ad, so its old container is emptied before the ad is added to the new
                    // one.
                    if (finishAdView.getTag(R.string.ad_key_finish_parent) != null) {
                        RelativeLayout parent = (RelativeLayout) finishAdView.getTag(R.string.ad_key_finish_parent);
                        parent.removeAllViews();
                    }

                    View customView = getLayoutInflater().inflate(R.layout.dialog_finish, null);
                    RelativeLayout adViewContainer = (RelativeLayout) customView.findViewById(R.id.adViewContainerRectangle);
                    adViewContainer.addView(finishAdView);
                    // Records the new container so the next dialog or onDestroy can detach the ad
                    // from it.
                    finishAdView.setTag(R.string.ad_key_finish_parent, adViewContainer);

                    // Yes runs okListener, which terminates the app and finishes; no uses the
                    // empty listener and leaves the activity open.
                    UiHelper.showCustomDialog(activityContext, R.string.finish, 0, customView,
                            okListener, UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R.string.no);

                } else {
                    // A fresh press more than 5000 ms after the recorded one shows the toast and
                    // records the time, and any other press exits. Example: a press at t=10000 is
                    // recorded; a press at 13000 (3000 ms later) exits; a press at 16000 (6000 ms
                    // later) shows the toast again. A held key (repeat count above 0) exits
                    // without the toast.
                    if (event.getRepeatCount() == 0
                            && System.currentTimeMillis() - lastBackPressTime > 5000) {
                        toast = UiHelper.showToast(activityContext, R.string.press_once_more_to_fihish, Toast.LENGTH_SHORT);
                        lastBackPressTime = System.currentTimeMillis();
                        return false;
                    }
                    // Cancels the pending toast so it does not linger after the activity finishes.
                    if (toast != null) {
                        toast.cancel();
                    }
                    app.terminate();
                    finish();
                }
            }
        }
        // Reached for every key other than back, and for back presses that opened the exit dialog
        // or called finish.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1001 and 1002 must match the cases in onOptionsItemSelected.
        MenuItem menuItem = menu.add(Menu.NONE, 1001, Menu.NONE, "");
        menuItem.setIcon(getFontIcon(R.xml.ic_search));
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        // 멤버 리스트 설정 메뉴
        memberListSettingsItem = menu.add(Menu.NONE, 1002, Menu.NONE, "");
        // Created hidden; onStart and onTabSelected show it only while tab 2 is selected.
        memberListSettingsItem.setIcon(getFontIcon(R.xml.ic_member_list_settings)).setVisible(false);
        MenuItemCompat.setShowAsAction(memberListSettingsItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for unknown ids leaves those items to other handlers.
        boolean handled = true;
        switch (item.getItemId()) {
            case 1000:
                openTalkRoomList();
                break;
            case 1001:
                showSearch();
                break;
            case 1002:
                showMemberListSettings();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // Either fine or coarse permission is enough; getLastLocation can still return null
            // when no fix is cached.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED || ActivityCompat
                    .checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                logger.d("lastLocation -> %s", lastLocation == null ? "" : String.format(Locale.getDefault(), "%f, %f", lastLocation.getLatitude(), lastLocation.getLongitude()));
                if (lastLocation != null) {
                    // SharedPreferences has no double setter, so the raw bits of each coordinate
                    // are stored as a long; reading the value back through Double.longBitsToDouble
                    // gives back exactly the same double, for example 37.5.
                    prefs.edit().putLong("location.lat", Double.doubleToLongBits(lastLocation.getLatitude()))
                            .putLong("location.lng", Double.doubleToLongBits(lastLocation.getLongitude())).apply();
                }
            }
        } catch (Exception ex) {
            logger.d("onConnected(): Error -> %s", ex.getMessage());
        }

        // Disconnects whether or not a location was read, because the client is used only for this
        // single lookup.
        apiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Nothing is written on failure, so any location stored earlier stays in preferences.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // 로케이션 정보를 가져오진 못함.
    }

    @Override
    public void onAdsLoaded() {
        logger.d("페이스북 광고(Fun) 로딩 완료: onAdsLoaded()");
        // Drains the manager's queued ads into the shared app ad list, posting LOADED_ONE for
        // each. Once the list holds 5 it posts LOADED_ALL and stops, and with fewer than 5 it
        // requests again. Example: a batch of 3 into an empty list posts three LOADED_ONE events
        // and reloads; the next batch reaches 5 on its second ad and posts LOADED_ALL. If the list
        // already held 5, the first new ad makes 6 and LOADED_ALL follows at once.
        if (nativeAdLoader != null) {
            NativeAd nextAd = nativeAdLoader.nextNativeAd();
            while (nextAd != null) {
                // Each native ad reports to this activity's onError and onAdLoaded; the finish ad
                // has its own listener, so those two methods hear only native ads.
                nextAd.setAdListener(this);
                logger.d("페이스북 광고(Fun) 제목: %s", nextAd.getAdTitle());
                if (app.getAdList() == null) {
                    app.setAdList(new ArrayList<NativeAd>());
                }
                app.getAdList().add(nextAd);
                EventBus.getDefault().post(new AdLoadedEvent(AdLoadedEvent.AdLoadState.LOADED_ONE));
                nextAd = nativeAdLoader.nextNativeAd();
                if (app.getAdList().size() >= 5) {
                    EventBus.getDefault().post(new AdLoadedEvent(AdLoadedEvent.AdLoadState.LOADED_ALL));
                    break;
                }
            }
            if (app.getAdList() == null || app.getAdList().size() < 5) {
                logger.d("페이스북 광고(Fun) 재요청: null");
                // Repeats the request until the shared list reaches 5; each new batch comes back
                // through this same method.
                nativeAdLoader.loadAds();
            }
        }
    }

    @Override
    public void onAdError(AdError error) {
        // A failed batch is only logged and not retried, so the shared list keeps whatever it
        // already holds.
        logger.d("페이스북 광고(Fun) 로딩 실패: %s", error.getErrorMessage());
    }

    @Override
    public void onError(Ad ad, AdError error) {
        logger.d("페이스북 광고(Fun) 로딩 실패: %s", error.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        logger.d("페이스북 광고(Fun) 로딩 완료: %s", ad.toString());
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    private void initialize() {
        logger.d("initialize()");

        // The toolbar has to be installed before the drawer setup below, which takes it as an
        // argument.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // Binds the drawer fragment to the drawer layout and the toolbar.
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        tabLayout = (TabLayout) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        // Keeps the selected tab in step with swipes, and that selection in turn fires
        // onTabSelected.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // A limit of 2 keeps all three pages alive whichever one is shown.
        viewPager.setOffscreenPageLimit(2);
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so the custom tab
        // views must be set afterwards, as setupTabIcons does next.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(this);
        setupTabIcons(tabLayout);

        query.id(R.id.ivNoti)
                .image(getFontIcon(R.xml.ic_notice));

        // The click handlers are bound by method name as strings, so renaming onClickNoti or
        // onClickFAB breaks these bindings unless the strings change as well.
        query.id(R.id.menuNoti)
                .clicked(this, "onClickNoti");

        query.id(R.id.fab)
                .image(getFontIcon(R.xml.ic_write_fab))
                .clicked(this, "onClickFAB");

        requestPermissions();

        fetchRemoteConfig();

        // Handled by onEventMainThread(ActivityEvent) when this activity receives it; that handler
        // opens the profile if the member has no photo.
        EventBus.getDefault().post(new ActivityEvent(getClass()));

        // Loaded now so the finish ad can be ready before the user first presses back.
        loadFinishAd();
    }

    private void requestPermissions() {
        // Skips the request while Dexter still has one in progress, since a second concurrent
        // request is not started.
        if (Dexter.isRequestOngoing())
            return;

        Dexter.checkPermissions(new MultiplePermissionsListener() {

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                List<PermissionGrantedResponse> acceptedPermission = report.getGrantedPermissionResponses();
                // The snackbar appears only when neither permission was granted; one granted
                // permission is enough to go on.
                if (acceptedPermission == null || acceptedPermission.size() == 0) {
                    View view = findViewById(android.R.id.content);
                    Snackbar.make(view, R.string.permission_write_access_fine_location, Snackbar.LENGTH_LONG)
                            .setAction(R.string.menu_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Opens this app's details page in system settings; the flags
                                    // keep that screen out of this task's back stack and out of
                                    // recents.
                                    intent.setData(Uri.parse("package:" + activityContext.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            }).show();
                } else {
                    // Builds and connects the client only the first time, and only if Play
                    // services report success.
                    if (apiClient == null) {
                        if (checkPlayServices()) {
                            buildGoogleApiClient();
                            apiClient.connect();
                        }
                    }
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues the request without showing a rationale, so the system dialog appears
                // directly.
                token.continuePermissionRequest();
            }
        }, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        logger.d("onTabSelected(%d)", tab.getPosition());
        // Keeps the pager in step when the user taps a tab rather than swiping.
        viewPager.setCurrentItem(tab.getPosition());
        updateTabSelection(tab.getPosition());

        if (memberListSettingsItem != null) {
            memberListSettingsItem.setVisible(tab.getPosition() == 2);
        }

        // 회원 FAB 버튼을 제거함.
        if (tab.getPosition() == 2) {
            // On the member tab the FAB is hidden and tagged "disabled"; other tabs clear the tag
            // and show it again.
            query.id(R.id.fab).tag("disabled").invisible();
        } else {
            query.id(R.id.fab).tag(null).visible();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * The order of addFragment calls fixes the positions that showSearch, onClickFAB and the tab-2
     * checks depend on.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
        pagerAdapter.addFragment(FunFragment.newInstance(FunFragment.ListMode.ALL), getString(R.string.tab_fun));
        pagerAdapter.addFragment(TtimeFragment.newInstance(TtimeFragment.TtimeMode.ALL), getString(R.string.tab_ttime));
        pagerAdapter.addFragment(MemberListFragment.newInstance(), getString(R.string.tab_member));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Normal and activated icons are paired by index; tab 0 starts highlighted because the pager
     * opens on page 0.
     */
    private void setupTabIcons(TabLayout tabLayout) {
        tabIconsNormal = new Drawable[]{
                getFontIcon(R.xml.ic_tab_fun),
                getFontIcon(R.xml.ic_tab_ttime),
                getFontIcon(R.xml.ic_tab_member)
        };

        tabIconsActivated = new Drawable[]{
                getFontIcon(R.xml.ic_tab_fun_activated),
                getFontIcon(R.xml.ic_tab_ttime_activated),
                getFontIcon(R.xml.ic_tab_member_activated)
        };

        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // Each tab gets its own inflated view holding a title and an icon, which
                // updateTabSelection later restyles.
                View tabItem = LayoutInflater.from(this).inflate(R.layout.tab, null);

                TextView tvTitle = (TextView) tabItem.findViewById(R.id.text1);
                tvTitle.setText(tab.getText());
                tvTitle.setTextColor(ContextCompat.getColor(activityContext, i == 0 ? R.color.tabActivated : R.color.tabDefault));

                ImageView ivTab = (ImageView) tabItem.findViewById(R.id.icon);
                ivTab.setImageDrawable(i == 0 ? tabIconsActivated[i] : tabIconsNormal[i]);

                tab.setCustomView(tabItem);
            }
        }
    }

    /**
     * Restyles every tab, not just the selected one, and skips tabs without a custom view.
     * Example: position 1 makes tab 1 activated and tabs 0 and 2 normal.
     */
    private void updateTabSelection(int position) {
        logger.d("setTabSelected(position=%d)", position);
        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; ++i) {
            if (tabLayout.getTabAt(i) != null) {
                View tabItem = tabLayout.getTabAt(i).getCustomView();
                if (tabItem != null) {
                    TextView tvTitle = (TextView) tabItem.findViewById(R.id.text1);
                    tvTitle.setTextColor(ContextCompat.getColor(activityContext, position == i ? R.color.tabActivated : R.color.tabDefault));

                    ImageView ivTab = (ImageView) tabItem.findViewById(R.id.icon);
                    ivTab.setImageDrawable(position == i ? tabIconsActivated[i] : tabIconsNormal[i]);
                }
            }
        }
    }

    /**
     * 메시지 및 공지 카운트
     */
    private void updateNotificationCount() {
        // Uses -1 when no member id is stored and passes it to the database query unchanged.
        int memberId = prefs.getInt("memberId", -1);
        int noti = app.database.getNewMessageCount(memberId);
        query.id(R.id.tvNotiCount).text(Integer.toString(noti));
        // The count text is always set, but the whole badge is hidden when the count is 0.
        if (noti == 0) {
            query.id(R.id.menuNoti).gone();
        } else {
            query.id(R.id.menuNoti).visible();
        }
    }

    private void openTalkRoomList() {
        Intent intent = new Intent(activityContext, TalkRoomListActivity.class);
        startActivity(intent);
    }

    private void showSearch() {
        // The search event targets the fragment class of the current tab; any other index, such as
        // -1 when no tab is selected, posts nothing.
        int index = tabLayout.getSelectedTabPosition();
        logger.d("showSearchActivity(index=%d)", index);
        if (index == 0) {
            EventBus.getDefault().post(new SearchEvent(FunFragment.class));
        } else if (index == 1) {
            EventBus.getDefault().post(new SearchEvent(TtimeFragment.class));
        } else if (index == 2) {
            EventBus.getDefault().post(new SearchEvent(MemberListFragment.class));
        }
    }

    public void showMemberListSettings() {
        // The event names no target fragment, so whoever listens for it decides what to show.
        EventBus.getDefault().post(new MemberListSettingsEvent());
    }

    //----------------------------------------------------------------------------------------------
    // 알림 아이콘 클릭
    //----------------------------------------------------------------------------------------------
    public void onClickNoti(View view) {
        Intent intent = new Intent(activityContext, TalkRoomListActivity.class);
        startActivity(intent);
    }

    //----------------------------------------------------------------------------------------------
    // 글쓰기 플로팅 버튼 클릭 시
    //----------------------------------------------------------------------------------------------
    public void onClickFAB(View view) {
        // Only tabs 0 and 1 post a write event; on tab 2 nothing happens, and the FAB is hidden
        // there anyway.
        int index = tabLayout.getSelectedTabPosition();
        logger.d("onClickFAB(index=%d)", index);
        if (index == 0) {
            EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.WRITE));
        } else if (index == 1) {
            EventBus.getDefault().post(new TtimeRefreshEvent(TtimeRefreshEvent.EventType.WRITE));
        }
    }

    //----------------------------------------------------------------------------------------------
    // GPS 사용을 위해 구글 연결을 시도한다.
    //----------------------------------------------------------------------------------------------
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false, and no location client is built.
        return ConnectionResult.SUCCESS == resultCode;
    }

    private synchronized void buildGoogleApiClient() {
        // Built on the application context; this activity receives the connection callbacks.
        apiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    //----------------------------------------------------------------------------------------------
    // 파이어베이스 Cloud Config 읽기
    //----------------------------------------------------------------------------------------------
    private void fetchRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The defaults make every key readable even before any fetch succeeds, and the callback
        // reads the values whether or not the fetch worked.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // With 60 seconds of cache expiration, a fetch within a minute of the last successful one
        // returns cached values.
        long cacheExpiration = 60;
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    logger.d("Fetch Succeeded");
                    // Fetched values are visible to the getters only after activation; on failure
                    // the getters return the values activated earlier or the defaults.
                    remoteConfig.activateFetched();
                } else {
                    logger.d("Fetch failed");
                }

                // onKeyDown uses the default of true until this callback runs.
                adForFinish = remoteConfig.getBoolean("AD_FINISH");
                logger.d("adForFinish: %s", Boolean.toString(adForFinish));

                // The remote long is narrowed to int before it is handed to the app.
                int adIntervalCountForFun = (int) remoteConfig.getLong("AD_INTERVAL_COUNT_FUN");
                logger.d("adIntervalCountForFun: %d", adIntervalCountForFun);
                app.setAdIntervalCountForFun(adIntervalCountForFun);

                int adIntervalCountForMember = (int) remoteConfig.getLong("AD_INTERVAL_COUNT_MEMBER");
                logger.d("adIntervalCountForMember: %d", adIntervalCountForMember);
                app.setAdIntervalCountForMember(adIntervalCountForMember);

                // The key is made per app by replacing {id} with the APP_ID string, so an APP_ID
                // of abc reads FUN_NOTICE_URL_abc.
                String funNoticeUrl = remoteConfig.getString("FUN_NOTICE_URL_{id}".replace("{id}", getString(R.string.APP_ID)));
                logger.d("funNoticeUrl: %s", funNoticeUrl);
                app.setFunNoticeUrl(funNoticeUrl);

                String funNoticeTitle = remoteConfig.getString("FUN_NOTICE_TITLE_{id}".replace("{id}", getString(R.string.APP_ID)));
                logger.d("funNoticeTitle: %s", funNoticeTitle);
                app.setFunNoticeTitle(funNoticeTitle);
            }
        });
    }

    private void loadFinishAd() {
        // A 250 dp rectangle ad, later placed into the exit dialog's container.
        finishAdView = new AdView(this, "YOUR_FINISH_AD_PLACEMENT_ID", AdSize.RECTANGLE_HEIGHT_250);
        finishAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                logger.d("페이스북 광고(종료용) 로딩 실패: %s", error.getErrorMessage());
                // The null check covers a callback that arrives after onDestroy has cleared the
                // field.
                if (finishAdView != null) {
                    finishAdView.setTag(R.string.ad_key_finish_loaded, false);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                logger.d("페이스북 광고(종료) 로딩 완료: %s", ad.toString());
                if (finishAdView != null) {
                    finishAdView.setTag(R.string.ad_key_finish_loaded, true);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        finishAdView.loadAd();

        // The manager is created once and reused; its request size of 5 matches the threshold in
        // onAdsLoaded.
        if (nativeAdLoader == null) {
            nativeAdLoader = new NativeAdsManager(activityContext, "YOUR_NATIVE_AD_PLACEMENT_ID", 5);
            nativeAdLoader.setListener(this);
        }
        // MediaCacheFlag.ALL asks the manager to precache all ad media along with the ads.
        nativeAdLoader.loadAds(NativeAd.MediaCacheFlag.ALL);
    }
}

/*
 * Shows a paged, endlessly scrolling list of other members, fetched through MemberService either
 * by the saved filter settings or by a typed search query. Each request gets a sequence number
 * from loadCount, and only the newest response is applied: its members are appended without
 * duplicates, native ads are interleaved, and photos are downloaded on background threads that
 * refresh rows when done. page, totalItems, listMode and searchQuery are shared by the scroll
 * listener, pull-to-refresh, the search dialog and activity results, and each of these resets them
 * before calling loadMembers. Event-bus messages open the settings screen or the search dialog,
 * and a missing login or photo stops loading.
 */
package com.telderel.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.facebook.ads.NativeAd;
import com.google.common.base.CharMatcher;
import com.telderel.R;
import com.telderel.adapter.MemberListAdapter;
import com.telderel.activity.LoginActivity;
import com.telderel.activity.MainActivity;
import com.telderel.activity.MemberListSettingsActivity;
import com.telderel.api.ImageDownloader;
import com.telderel.api.MemberService;
import com.telderel.event.MemberListSettingsEvent;
import com.telderel.event.SearchEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.listener.MemberListCallback;
import com.telderel.domain.LastError;
import com.telderel.domain.MemberDetails;
import com.telderel.domain.MemberInfo;
import com.telderel.global.BaseFragment;
import com.telderel.session.LoginManager;
import com.telderel.util.StringUtil;
import com.telderel.view.SpacingItemDecoration;
import com.common.helpers.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 사용자 목록 프래그먼트
 *
 */
public class MemberListFragment extends BaseFragment {
    public enum ListMode {
        ALL(0),
        SEARCH(1);

        int code;

        ListMode(int code) {
            this.code = code;
        }
    }

    private final boolean active = true;
    private List<MemberInfo> members;
    private RecyclerView memberRecyclerView;
    private MemberListAdapter adapter;
    /**
     * Next page to request. It starts at 1, and 1 also makes loadMembers clear the list. A
     * successful non-empty response increments it, and -1 marks that an empty page was returned,
     * which stops scroll-triggered loading.
     */
    private int page = 1;
    /**
     * Item count captured on the first scroll after a reset, used as the base for the scroll
     * thresholds; 0 means not captured yet.
     */
    private int totalItems = 0;
    private boolean loading = false;
    /**
     * Incremented for every request; a response whose captured number differs from it is ignored.
     */
    private int loadCount = 0;
    /**
     * Cleared in onCreateView so that a recreated view loads again on its next resume.
     */
    private boolean initialLoaded = false;
    /**
     * Position in the ad list for the next inserted ad; it wraps to 0 when it reaches the list
     * size.
     */
    private int adIndex = 0;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String searchQuery;
    /**
     * SEARCH sends searchQuery to searchMembers instead of the filter-based getMembers.
     */
    private ListMode listMode = ListMode.ALL;

    public MemberListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static MemberListFragment newInstance() {
        Bundle args = new Bundle();

        MemberListFragment fragment = new MemberListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_member, container, false);

        helper = new AQuery(view);
        statusView = view.findViewById(R.id.status);

        setupViews();
        initialLoaded = false;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only on the first resume of a view. Later resumes keep the current list and scroll
        // position.
        if (!initialLoaded) {
            reload();
            initialLoaded = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request 1000 is the settings screen. New filters end a search and restart the list from
        // page 1.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            listMode = ListMode.ALL;
            page = 1;
            totalItems = 0;
            loadMembers( true );
        } else if (requestCode == 9009) {
            if (resultCode == Activity.RESULT_OK) {
                reload();
            } else {
                // If login was not completed, the join screen is shown and this activity closes;
                // any exception here is swallowed.
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) {
                        if (getActivity() != null) {
                            LoginManager.getInstance().showJoinActivity(context, MainActivity.class);
                            getActivity().finish();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread(MemberListSettingsEvent event) {
        showMemberListSettings();
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread(SearchEvent searchEvent) {
        // Events name a target class. Only those whose simple class name matches this fragment
        // open the search dialog, so other fragments receiving the same event ignore it.
        if (searchEvent.getTargetClass().getSimpleName().equals(getClass().getSimpleName())) {
            onClickSearch();
        }
    }

    private void setupViews() {
        memberRecyclerView = (RecyclerView) helper.id(R.id.rvMember).getView();

        // The adapter holds this same list instance, so adding to or clearing members followed by
        // a notify call is how the view updates.
        members = new ArrayList<>();

        adapter = new MemberListAdapter(getActivity(), members);

        memberRecyclerView.addItemDecoration(new SpacingItemDecoration(context, 4));
        memberRecyclerView.setAdapter(adapter);
        memberRecyclerView.addOnScrollListener(scrollListener);

        swipeRefreshLayout = (SwipeRefreshLayout) helper.id(R.id.swipeContainer).getView();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a load is ignored, so two requests for page 1 do not overlap;
                // the spinner keeps whatever state the running load sets.
                if (!loading) {
                    page = 1;
                    totalItems = 0;

                    // Refreshing always leaves search mode and returns to the filtered list.
                    searchQuery = null;
                    if (listMode == ListMode.SEARCH)
                        listMode = ListMode.ALL;

                    loadMembers( true );
                }
            }
        });

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Unlike a refresh, this keeps listMode and searchQuery, so a search in progress is repeated
     * from page 1.
     */
    private void reload() {
        page = 1;
        totalItems = 0;
        loadMembers( true );
    }

    // Loads the next page in the background when the list is scrolled near its end
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = recyclerView.getLayoutManager().getItemCount();
            int firstVisible = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            // page -1 means the last request returned nothing, so nothing more is fetched.
            if (page == -1)
                return;
            if (totalItems == 0)
                totalItems = totalItemCount;

            // remaining is the count of items below the visible ones. With totalItems 30,
            // remaining under 10 only shows progress (when the status view is hidden), while
            // remaining of 10 to 25 starts a silent load if none is running; the first branch is
            // checked first, so it takes precedence.
            if (totalItemCount - visibleItemCount - firstVisible < (totalItems / 3) && (statusView == null || statusView.getVisibility() != View.VISIBLE)) {
                showProgress( true );
            } else if (totalItemCount - visibleItemCount - firstVisible <= (totalItems / 1.2) && !loading) {
                logger.d("리스트 갱신 - 사용자 모르게");
                loadMembers( false );
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {}
    };

    private void loadMembers(boolean showProgress) {
        // The fragment must be attached with a live activity, since views, resources and
        // preferences are used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded() || getActivity() == null)
            return;

        MemberDetails memberDetails = LoginManager.getInstance().getMemberDetails();

        // Without a logged-in member, the login screen opens for result 9009 and the list stays as
        // it is.
        if (memberDetails == null) {
            swipeRefreshLayout.setRefreshing(false);
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 9009);
            return;
        }
        // A member without a photo gets the no-photo panel instead of a list, and no request is
        // made.
        if (StringUtil.isEmpty(memberDetails.getPhoto())) {
            swipeRefreshLayout.setRefreshing(false);
            helper.id(R.id.llNoPhoto).visible();
            return;
        }

        helper.id(R.id.llNoPhoto).gone();

        loading = true;
        showProgress( showProgress );

        // Page 1 clears the current list before the request, so the view empties while waiting for
        // the first page.
        if (page == 1) {
            members.clear();
            adapter.notifyDataSetChanged();
        }

        int sexualInterest = preferences.getInt("memberlist.sexualinterest", 2);
        int ageMin = 0;
        int ageMax = 100;
        // When no minimum age is saved, a default range comes from the member's matching-age entry
        // in R.array.pref_age. Its digits are kept and read as two two-digit numbers, e.g. digits
        // 2030 give 20 to 30; fewer than four digits keep 0 to 100.
        if (preferences.getInt("memberlist.age.min", -1) == -1) {
            if (memberDetails != null && memberDetails.getMatchingAge() > 0) {
                String ageString = getResources().getStringArray(R.array.pref_age)[memberDetails.getMatchingAge()];
                ageString = CharMatcher.inRange('0', '9').precomputed().retainFrom(ageString);
                logger.d("ageString: %s", ageString);
                if (ageString != null && ageString.length() > 3) {
                    ageMin = Integer.parseInt(ageString.substring(0, 2));
                    ageMax = Integer.parseInt(ageString.substring(2, 4));
                    logger.d("age: %d ~ %d", ageMin, ageMax);
                }
            }
        }
        // Saved values override the derived range separately for minimum and maximum.
        ageMin = preferences.getInt("memberlist.age.min", ageMin);
        ageMax = preferences.getInt("memberlist.age.max", ageMax);
        String region = "";
        // Location type 1, also the default, sends an empty region; any other type sends the saved
        // region string.
        if (preferences.getInt("memberlist.location.type", 1) != 1) {
            region = preferences.getString("memberlist.location.region", "");
        }
        logger.d("region: %s", region);

        final MemberService service = new MemberService();
        // Captured per request and compared with loadCount in the callback.
        final int load = ++loadCount;

        MemberListCallback callback = new MemberListCallback() {
            @Override
            public void onGetMemberList(List<MemberInfo> memberList) {
                // The response can arrive after the fragment is detached, so attachment is checked
                // again before touching views. An answer to a load a newer one replaced is dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded() || getActivity() == null || load != loadCount)
                    return;

                swipeRefreshLayout.setRefreshing(false);
                showProgress( false );

                loading = false;

                // A null list means the request failed. Only error code 4 leads to the login
                // screen and closes this activity; other failures leave the list unchanged, with
                // loading cleared.
                if (memberList == null) {
                    LastError error = service.getLastError();
                    if (error != null && 4 == error.getCode()) {
                        startActivity(new Intent(context, LoginActivity.class));
                        getActivity().finish();
                    }
                } else {
                    if (memberList.size() > 0)
                        page++;
                    else
                        page = -1;

                    // Downloads finish on background threads, so adapter updates are posted to the
                    // UI thread, and only while the fragment is still attached.
                    DownloadListener imageDownloadListener = new DownloadListener() {
                        @Override
                        public void onDownloaded(boolean success, String localPath) {
                            if (success
                                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded())
                                    && getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        memberRecyclerView.invalidate();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onDownloaded(boolean success, final int position) {
                            if (success
                                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded())
                                    && getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyItemChanged(position);
                                        memberRecyclerView.invalidate();
                                    }
                                });
                            }
                        }
                    };

                    // Members already in the list by id and the logged-in member are skipped, so
                    // overlapping pages do not add duplicates or the user's own entry.
                    for (MemberInfo member : memberList) {
                        if (!containsMember(members, member.getMemberId())) {
                            if ((LoginManager.getInstance().getMemberDetails() != null && LoginManager.getInstance().getMemberDetails().getMemberId() != member.getMemberId())) {
                                members.add(member);
                                if (member.getPhoto() != null) {
                                    // The position passed is the member's index at the time it is
                                    // added, which the downloader's position callback uses for
                                    // notifyItemChanged.
                                    new Thread(new ImageDownloader(context, member, members.size() - 1, imageDownloadListener)).start();
                                }
                                List<NativeAd> adList = application.getAdList();
                                // members.size() counts ads as well as members. With an interval
                                // of 10, an ad is added after the 10th entry and the next one when
                                // the size is again a multiple of 10. The ad is taken at adIndex %
                                // 5 and only if that index exists in the current ad list.
                                if ((members.size() % application.getAdIntervalCountForMember() == 0) && (adList != null && adIndex % 5 < adList.size())) {
                                    int index = adIndex % 5;
                                    NativeAd nativeAd = adList.get(index);
                                    // An ad is stored as a MemberInfo carrying the NativeAd, so
                                    // the adapter receives one mixed list.
                                    MemberInfo item = new MemberInfo();
                                    item.setAd(nativeAd);

                                    members.add(item);
                                    logger.d("Member::광고(%d/%d) 추가: %s", index + 1, adList.size(), nativeAd.getAdTitle());

                                    adIndex++;
                                    if (adIndex >= adList.size()) {
                                        adIndex = 0;
                                    }
                                }
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        };

        // Both service calls pass the same callback and the current page, so paging works the same
        // in either mode.
        if (listMode == ListMode.SEARCH)
            service.searchMembers(searchQuery, page, callback);
        else
            service.getMembers(sexualInterest, ageMin, ageMax, region, page, callback);
    }

    /**
     * The dialog holds a single-line text field; confirming a non-empty query switches to SEARCH
     * mode from page 1, and an empty query changes nothing.
     */
    public void onClickSearch() {
        final EditText editText = new EditText(context);
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(20, 0, 20, 20);
        editText.setLayoutParams(params);
        editText.setSingleLine(true);
        editText.setTextColor(ContextCompat.getColor(context, R.color.dialog_text));
        layout.addView(editText);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchQuery = editText.getText().toString();
                if (!StringUtil.isEmpty(searchQuery)) {
                    page = 1;
                    listMode = ListMode.SEARCH;
                    loadMembers( true );
                }
            }
        };

        UiHelper.showCustomDialog(getActivity(), getString(R.string.search), "", layout, listener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
    }

    public void showMemberListSettings() {
        logger.d("showMemberListSettings()");

        // Result code 1000 is handled in onActivityResult, which reloads with the new filters on
        // RESULT_OK.
        startActivityForResult(new Intent(context, MemberListSettingsActivity.class), 1000);
    }

    /**
     * Linear scan by member id, called for each incoming member, so its cost grows with the size
     * of the list.
     */
    private boolean containsMember(List<MemberInfo> list, int memberId) {
        boolean exists = false;
        for (MemberInfo info : list) {
            if (memberId == info.getMemberId()) {
                exists = true;
                break;
            }
        }
        return exists;
    }
}

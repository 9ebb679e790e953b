/*
 * Shows a paged, pull-to-refresh list of funs in a RecyclerView and picks the server query by a
 * ListMode taken from the fragment arguments. It keeps the rows in step with events posted on the
 * EventBus. Loading starts from onResume through checkLoginAndLoad, which sends a user without
 * member details to the login screen first. loadFunList then fetches one page per call, and the
 * scroll listener calls it again as the end of the list comes into view. The funs list is shared
 * by the adapter, the event handlers and the download callbacks, and native ads are slotted into
 * it as extra Fun rows. Remove, report, notice and cache commands go to FunApi and report back
 * through toasts.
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
import android.widget.RadioGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.common.helpers.UiHelper;
import com.facebook.ads.NativeAd;
import com.telderel.R;
import com.telderel.adapter.FunAdapter;
import com.telderel.activity.FunWriteActivity;
import com.telderel.activity.LoginActivity;
import com.telderel.activity.MainActivity;
import com.telderel.api.FunApi;
import com.telderel.api.ImageDownloader;
import com.telderel.event.AdLoadedEvent;
import com.telderel.event.CommentEvent;
import com.telderel.event.FunEvent;
import com.telderel.event.ProgressEvent;
import com.telderel.event.SearchEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.listener.FunDetailsListener;
import com.telderel.listener.FunListCallback;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Fun;
import com.telderel.domain.LastError;
import com.telderel.domain.Link;
import com.telderel.domain.Result;
import com.telderel.global.BaseFragment;
import com.telderel.session.LoginManager;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;
import com.telderel.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 펀 프래그먼트
 */
public class FunFragment extends BaseFragment implements FunDetailsListener {

    /**
     * 펀 목록 모드
     */
    public enum ListMode {

        /**
         * Each constant carries the int stored under the "mode" argument key: newInstance writes
         * it and onCreate reads it back through valueOf(int).
         */
        ALL(0), MINE(1), MEMBERS(2), SEARCH(3);

        int value;

        ListMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a stored int back to a constant, and any value other than 1, 2 or 3 falls back to
         * ALL, so 7 gives ALL. This overload takes an int and sits beside the generated
         * valueOf(String).
         */
        public static ListMode valueOf(int value) {
            return MINE.getValue() == value ? MINE : (MEMBERS.getValue() == value ? MEMBERS : (SEARCH.getValue() == value ? SEARCH : ALL));
        }
    }

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter. It holds both funs and ad rows, and every notify call
     * in this class shows list index i at adapter position i + 1.
     */
    private List<Fun> funs;
    private FunAdapter adapter;
    /**
     * Next page to request, starting at 1. It grows after each non-empty page and becomes -1 after
     * an empty one, which stops the scroll listener from loading more.
     */
    private int page = 1;
    /**
     * Set when a request starts and cleared when its list response is handled. The scroll listener
     * and pull-to-refresh do not start a load while it is set.
     */
    private boolean loading = false;
    /**
     * Counts requests so that a list response can tell whether a newer request has been made since
     * it was sent.
     */
    private int loadCount = 0;
    /**
     * Used only in SEARCH mode; pull-to-refresh clears it.
     */
    private String searchKeyword;
    /**
     * Target member for MEMBERS mode, overwritten in onCreate from the arguments.
     */
    private int memberId = -1;
    /**
     * Rotating position in the shared ad list. The page loader and the ad-loaded handler both use
     * it, so successive ad rows take different ads.
     */
    private int adIndex = 0;
    /**
     * Set while the write screen is open so repeated write requests start it only once; cleared
     * when its result returns.
     */
    private boolean writing = false;

    private ListMode mode = ListMode.ALL;
    /**
     * Reset to false for each new view, so the first onResume of that view loads the list.
     */
    private boolean loaded = false;

    /**
     * 지정한 모드의 펀 목록 보기
     */
    public static FunFragment newInstance(ListMode mode) {
        // Only mode is stored here, so onCreate's getInt("memberId") gets the Bundle default 0 for
        // fragments built by this factory.
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode.getValue());
        FunFragment fragment = new FunFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 회원의 펀 목록 보기
     */
    public static FunFragment newInstance(ListMode mode, int memberId) {
        // Used for MEMBERS mode; onCreate copies the member id into memberId, and loadFunList
        // passes it to the MEMBERS request.
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode.getValue());
        bundle.putInt("memberId", memberId);
        FunFragment fragment = new FunFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is read without a null check, so the fragment must be created through one
        // of the newInstance factories.
        mode = ListMode.valueOf(this.getArguments().getInt("mode"));
        memberId = this.getArguments().getInt("memberId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view gets a fresh AQuery helper and status view, and initViews builds a new
        // list and adapter, so earlier rows are not carried into it.
        View view = inflater.inflate(R.layout.fragment_fun, container, false);
        helper = new AQuery(view);
        statusView = view.findViewById(R.id.status);

        initViews();
        loaded = false;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only on the first resume of a view. Later resumes keep the current list and page.
        if (!loaded) {
            checkLoginAndLoad();
            loaded = true;
        }
    }

    /**
     * 펀 관련 이벤트 수신처리
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FunEvent event) {
        logger.d("onEventMainThread(FunEvent eventType=%d)", event.getEventType().getType());
        // WRITE events open the write screen as if the write button was pressed; onClickWrite
        // ignores the request while a write is already in progress.
        if (event.getEventType() == FunEvent.FunEventType.WRITE) {
            onClickWrite(null);
        } else if (event.getEventType() == FunEvent.FunEventType.REFRESH) {
            // A fun id of -1, or an id not in the list, redraws every row. A found fun is patched
            // in place and only its row is redrawn.
            int index = (event.getFunId() == -1) ? -1 : indexOfFun(funs, event.getFunId());
            logger.d("index: %d", index);
            if (index == -1) {
                adapter.notifyDataSetChanged();
            } else {
                if (event.getFun() != null) {
                    // 수신한 펀의 내용으로 목록의 펀을 갱신
                    Fun fun = funs.get(index);
                    fun.setContents(event.getFun().getContents());
                    fun.setLink(event.getFun().getLink());
                    fun.setLikeCount(event.getFun().getLikeCount());
                    fun.setLikes(event.getFun().getLikes());
                }
                // The row is redrawn whether or not the event carried new content.
                adapter.notifyItemChanged(index + 1);
            }
        } else if (event.getEventType() == FunEvent.FunEventType.DELETED) {
            // Asks for confirmation first; the row is removed only after the server reports
            // success.
            showRemoveDialog(event.getFunId());
        } else if (event.getEventType() == FunEvent.FunEventType.COMMENT_ADDED || event.getEventType() == FunEvent.FunEventType.COMMENT_REMOVED) {
            int index = (event.getFunId() == -1) ? -1 : indexOfFun(funs, event.getFunId());
            if (index != -1) {
                Fun fun = funs.get(index);
                // Adds one for COMMENT_ADDED and subtracts one for COMMENT_REMOVED, so a count of
                // 3 becomes 4 or 2. Events for funs not in this list are ignored.
                fun.setMessageCount(fun.getMessageCount() + ((event.getEventType() == FunEvent.FunEventType.COMMENT_ADDED) ? 1 : -1));
                adapter.notifyItemChanged(index + 1);
            }
        } else if (event.getEventType() == FunEvent.FunEventType.DETAILS) {
            // 상세 펀을 다시 받아오기
            if (event.getFunId() != -1) {
                // The response arrives in onGetFunDetails, since this fragment is passed as the
                // FunDetailsListener.
                loadFunDetails(event.getFunId());
            }
        } else if (event.getEventType() == FunEvent.FunEventType.REPORT) {
            // 펀 신고 다이얼로그 표시
            showReportDialog(event.getFunId());
        } else if (event.getEventType() == FunEvent.FunEventType.RELOAD_CACHE) {
            // Both admin commands check admin mode themselves and show a no-permission toast
            // otherwise.
            requestCacheReload(event.getFunId());
        } else if (event.getEventType() == FunEvent.FunEventType.TOOGLE_NOTICE) {
            requestNoticeToggle(event.getFunId());
        }
    }

    /**
     * 댓글 관련 이벤트 수신처리
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommentEvent event) {
        logger.d("onEventMainThread(FunEvent event)");
        // Add and delete events for a fun in the list change its message count by one, the same
        // rule as the FunEvent comment cases. Other comment event types are ignored.
        if (event.getEventType() == CommentEvent.CommentEventType.ADD || event.getEventType() == CommentEvent.CommentEventType.DELETE) {
            int index = (event.getParentId() == -1) ? -1 : indexOfFun(funs, event.getParentId());
            if (index != -1) {
                Fun fun = funs.get(index);
                fun.setMessageCount(fun.getMessageCount() + ((event.getEventType() == CommentEvent.CommentEventType.ADD) ? 1 : -1));
                adapter.notifyItemChanged(index + 1);
            }
        }
    }

    /**
     * 프로그레스 이벤트 수신처리
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressEvent event) {
        // The match is by simple class name, so every FunFragment instance that receives the event
        // reacts, whatever its mode.
        if (event.getTargetClass().getSimpleName().equals(this.getClass().getSimpleName())) {
            showProgress(event.isVisible());
        }
    }

    /**
     * 검색 이벤트 수신처리
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SearchEvent event) {
        // Only search events aimed at this class open the search dialog.
        if (event.getTargetClass().getSimpleName().equals(this.getClass().getSimpleName())) {
            onClickSearch();
        }
    }

    /**
     * 광고 수신 처리
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdLoadedEvent event) {
        logger.d("광고 수신 이벤트 수신");
        if (funs != null) {
            // Inserts ads into an already loaded list at indexes INTERVAL and 2 × INTERVAL. With
            // INTERVAL 10 and two ads, the first ad goes in at index 10 when the list has more
            // than 10 entries. Index 20 is then checked in the list already shifted by that
            // insert.
            final int INTERVAL = application.getAdIntervalCountForFun();
            List<NativeAd> ads = application.getAdList();
            for (int i = 1; i < 3; i++) {
                // Slot i is filled only when there are at least i ads and the list reaches past
                // that index.
                if (ads != null && i <= ads.size() && funs.size() > INTERVAL * i) {
                    Fun fun = funs.get(INTERVAL * i);
                    // The row already at the slot is checked, so a slot that already holds an ad
                    // row is left alone and repeated ad events do not stack ads there.
                    if (fun != null && fun.getAd() == null) {
                        // adIndex is wrapped before use here, while the page loader wraps it after
                        // use; either way it is below the ad count when read.
                        if (adIndex >= ads.size()) {
                            adIndex = 0;
                        }
                        // After the wrap above, adIndex is below ads.size(), and the modulo 5 only
                        // changes it when there are more than five ads.
                        NativeAd ad = ads.get(adIndex % 5);
                        Fun adFun = new Fun();
                        adFun.setAd(ad);
                        funs.add(INTERVAL * i, adFun);
                        logger.d("광고 강제 추가: %s", ad.getAdTitle());
                        adIndex++;
                        // The adapter position is the list index plus one, matching the offset
                        // used elsewhere.
                        adapter.notifyItemInserted(INTERVAL * i + 1);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are handled only while the fragment is attached to an activity; before Honeycomb
        // only the activity check applies.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {
            // 9009 is the request code checkLoginAndLoad uses for the login screen.
            if (requestCode == 9009) {
                if (resultCode == Activity.RESULT_OK) {
                    // A completed login starts the first page load for the current mode.
                    checkLoginAndLoad();
                } else {
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {
                        try {
                            // Leaving the login screen without success sends the user to the join
                            // screen and closes the current activity; any exception thrown on the
                            // way is swallowed.
                            LoginManager.getInstance().showJoinActivity(context, MainActivity.class);
                            getActivity().finish();
                        } catch (Exception e) {
                            // 액티비티 종료 무시
                        }
                    }
                }
            } else if (requestCode == 1000) {
                // 1000 is the write screen's request code from onClickWrite. The progress shown
                // there is hidden whatever the result, and a successful write reloads the full
                // list from page 1 in ALL mode.
                showProgress(false);
                if (resultCode == Activity.RESULT_OK) {
                    onClickAllFun(null);
                }
                // Cleared last so onClickWrite can start another write.
                writing = false;
            }
        }
    }

    /**
     * 상세 펀 수신 시 처리
     */
    @Override
    public void onGetFunDetails(Fun fun) {
        // A null fun means the details could not be fetched. Otherwise the entry with the same id
        // gets the full contents, its more-contents flag is cleared and only that row is redrawn;
        // a fun no longer in the list is ignored.
        showProgress(false);
        if (fun == null) {
            toast(R.string.fun_details_fail);
        } else {
            int index = indexOfFun(funs, fun.getFunId());
            if (index != -1) {
                Fun oldFun = funs.get(index);
                oldFun.setContents(fun.getContents());
                oldFun.setHasMoreContents(false);
                adapter.notifyItemChanged(index + 1);
            }
        }
    }

    private void initViews() {
        // The same instance is handed to the adapter, so later changes to funs show once the
        // adapter is notified.
        funs = new ArrayList();
        adapter = new FunAdapter(getActivity(), funs);

        recyclerView = (RecyclerView) helper.id(R.id.rvFun).getView();
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // The scroll listener drives paging by calling loadFunList near the end of the list.
        recyclerView.addOnScrollListener(scrollListener);

        swipeRefresh = (SwipeRefreshLayout) helper.id(R.id.swipeContainer).getView();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                              @Override public void onRefresh() {
                                  // A refresh during a running load is ignored. Otherwise it
                                  // restarts at page 1 and switches search mode back to ALL, while
                                  // MINE and MEMBERS keep their mode.
                                  if (!loading) {
                                      page = 1;
                                      searchKeyword = null;
                                      if (mode == ListMode.SEARCH) {
                                          mode = ListMode.ALL;
                                      }
                                      loadFunList();
                                  }
                              }
                          }
        );
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void checkLoginAndLoad() {
        // Without member details the login screen opens, and loading waits for its result in
        // onActivityResult with code 9009.
        if (LoginManager.getInstance().getMemberDetails() == null) {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 9009);
        } else {
            // Starting from page 1 makes loadFunList clear the list.
            page = 1;
            loadFunList();
        }
    }

    private void loadFunList() {
        logger.d("펀 리스트 요청");

        // Set before the request so the scroll listener and pull-to-refresh do not start another
        // one meanwhile.
        loading = true;
        showProgress(true);

        // Page 1 starts a new list, so old rows, ad rows included, are dropped and the adapter
        // redrawn before the request goes out.
        if (page == 1) {
            funs.clear();
            adapter.notifyDataSetChanged();
        }

        final FunApi api = new FunApi();
        // Each call takes a new number, and onGetFunList drops a response whose number no longer
        // equals loadCount. After calls 1 and 2, a late response for call 1 sees loadCount 2 and
        // returns.
        final int load = ++loadCount;
        FunListCallback callback = new FunListCallback() {

            @Override
            public void onError(LastError lastError) {
                // Error codes map to toasts: 3 to a network error, 1 to a server error and any
                // other code to an unknown error.
                if (lastError.getCode() == 3) { // 네트워크가 정상이 아님
                    UiHelper.showToast(context, R.string.error_network, Toast.LENGTH_LONG);
                } else if (lastError.getCode() == 1) {
                    UiHelper.showToast(context, R.string.error_server, Toast.LENGTH_LONG);
                } else { // 그 외
                    UiHelper.showToast(context, R.string.error_unknown, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onGetFunList(List<Fun> receivedFuns) {
                logger.d("펀 리스트 수신: %d개", (receivedFuns == null) ? 0 : receivedFuns.size());

                // The response can arrive after the fragment has been detached, or after a newer
                // load replaced it. It is dropped then, before any view or the activity is touched.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded()) || getActivity() == null || load != loadCount) {
                    return;
                }

                // For both null and non-null lists, the refresh spinner and progress stop and
                // loading is cleared.
                swipeRefresh.setRefreshing(false);
                showProgress(false);
                loading = false;
                // A null list means the request failed. Only error code 4 is acted on, by opening
                // the login screen and closing the activity; other failures leave the list and
                // page as they were.
                if (receivedFuns == null) {
                    LastError lastError = api.getLastError();
                    if (lastError != null) {
                        if (4 == lastError.getCode()) { // 로그인 만료
                            startActivity(new Intent(context, LoginActivity.class));
                            getActivity().finish();
                        }
                    }
                }
                else {
                    // An empty page sets page to -1, which stops scroll loading until a refresh or
                    // mode change sets it back to 1. The page advances on any non-empty response,
                    // even if every fun in it is skipped below.
                    if (receivedFuns.size() > 0) {
                        page++;
                    } else {
                        page = -1;
                    }

                    // Thumbnail downloads only redraw the visible rows; they carry no list index.
                    DownloadListener thumbListener = new DownloadListener() {
                        @Override
                        public void onDownloaded(boolean success, String filename) {
                            if (success) {
                                // The downloads are started on new threads below, so view changes
                                // are posted to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recyclerView.invalidate();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onDownloaded(boolean success, int index) { }
                    };

                    // The index is the list position the fun had when its download started. The
                    // bounds check drops indexes past the current end of the list, for example
                    // after a refresh emptied it.
                    DownloadListener attachListener = new DownloadListener() {
                        @Override
                        public void onDownloaded(boolean success, String filename) { }
                        @Override
                        public void onDownloaded(boolean success, final int index) {
                            if (success) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (index >= 0 && index < funs.size()) {
                                            funs.get(index).setLoadedAttach(true);
                                            adapter.notifyItemChanged(index + 1);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    DownloadListener linkListener = new DownloadListener() {
                        @Override public void onDownloaded(boolean success, String filename) { }
                        @Override
                        public void onDownloaded(boolean success, final int index) {
                            if (success) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (index >= 0 && index < funs.size()) {
                                            Fun fun = funs.get(index);
                                            // The link is stored as a JSON string, so it is
                                            // parsed, marked loaded and written back as JSON
                                            // before the row is redrawn. When Link.getInstance
                                            // returns null the fun is left unchanged.
                                            Link link = Link.getInstance(fun.getLink());
                                            if (link != null) {
                                                link.setLoaded(true);
                                                fun.setLink(link.toJsonString());
                                                adapter.notifyItemChanged(index + 1);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };

                    for (Fun fun : receivedFuns) {
                        // 관리자 모드가 아니면 비활성 펀은 스킵
                        if (!application.isAdminMode() && fun.getState() == Fun.FunState.NOTICE_INACTIVATED.getValue()) {
                            continue;
                        }
                        // ID 중복 제거
                        if (containsFun(funs, fun.getFunId())) {
                            continue;
                        }
                        funs.add(fun);
                        if (fun.getPhoto() != null) {
                            // The thumbnail is requested with "t" appended to the photo value, and
                            // its callback only redraws.
                            new Thread(new ImageDownloader(context, fun.getPhoto() + "t", thumbListener)).start();
                        }
                        if (!StringUtil.isEmpty(fun.getAttach())) {
                            logger.d("첨부 이미지 다운로드 요청: %s, %d, %s", application.getBaseFileUrl() + fun.getAttach(), funs.size() - 1, fun.getContents());
                            // The attachment URL is the base file URL plus the attach value. The
                            // index passed is the position just given to this fun, so the callback
                            // can mark and redraw that row.
                            new Thread(new ImageDownloader(context, application.getBaseFileUrl() + fun.getAttach(), funs.size() - 1, attachListener)).start();
                        }
                        if (fun.getLink() != null) {
                            Link link = Link.getInstance(fun.getLink());
                            if (link != null) {
                                // The link preview image uses the same index scheme, and its
                                // callback marks the stored link as loaded.
                                new Thread(new ImageDownloader(context, link.getImage(), funs.size() - 1, linkListener)).start();
                            }
                        }

                        // 광고 삽입
                        final List<NativeAd> ads = application.getAdList();
                        // An ad row is appended when the list size, counting earlier ad rows, is a
                        // multiple of the interval. With an interval of 5 the first ad follows the
                        // fifth fun (size 5 becomes 6), and the next comes when the size reaches
                        // 10, after four more funs.
                        if (funs.size() % application.getAdIntervalCountForFun() == 0 && ads != null && adIndex % 5 < ads.size()) {
                            // adIndex % 5 must be below the ad count, so at most the first five
                            // ads of the list are used here.
                            NativeAd ad = ads.get(adIndex % 5);
                            Fun adFun = new Fun();
                            adFun.setAd(ad);
                            funs.add(adFun);
                            logger.d("광고 추가: %s", ad.getAdTitle());
                            adIndex++;
                            // Wraps after use, so with three ads the sequence is 0, 1, 2, 0.
                            if (adIndex >= ads.size()) {
                                adIndex = 0;
                            }
                        }
                    }
                    // The empty-list view is only hidden here; an empty result does not show it
                    // again in this method.
                    if (funs.size() > 0) {
                        helper.id(R.id.llNoFun).gone();
                    }
                    logger.d("page: %d, funs.count: %d", page, funs.size());
                    // One full redraw covers every fun and ad row appended from this page.
                    adapter.notifyDataSetChanged();
                }
            }
        };

        // Any mode other than ALL, MINE and MEMBERS, which is SEARCH, runs the keyword search with
        // the current searchKeyword.
        if (mode == ListMode.ALL) {
            api.getFunList(page, callback);
        } else if (mode == ListMode.MINE) {
            api.getMyFunList(page, callback);
        } else if (mode == ListMode.MEMBERS) {
            api.getMembersFuns(memberId, page, callback);
        } else {
            api.searchFunList(searchKeyword, page, callback);
        }
    }

    /**
     * 상세 펀을 로드
     */
    private void loadFunDetails(long funId) {
        // 상세 펀을 다시 받아오기
        showProgress(true);
        // Progress stays visible until onGetFunDetails hides it.
        FunApi api = new FunApi();
        api.getFunDetails(funId, this);
    }

    /**
     * 전체 펀 보기 버튼 이벤트 리스너
     */
    public void onClickAllFun(View view) {
        // Switching to ALL always restarts at page 1, so loadFunList clears the list first. It
        // runs even while another load is in flight, and the load counter then drops the older
        // response.
        logger.d("onClickAllFun()");
        page = 1;
        mode = ListMode.ALL;
        loadFunList();
    }

    /**
     * 내 펀 보기 버튼 이벤트 리스너
     */
    public void onClickMyFun(View view) {
        // Same reset as onClickAllFun, but it lists the user's own funs.
        logger.d("onClickMyFun()");
        page = 1;
        mode = ListMode.MINE;
        loadFunList();
    }

    /**
     * 검색 다이얼로그 표시
     */
    public void onClickSearch() {
        // The dialog's only content is a single-line text field inside a layout with side and
        // bottom margins.
        LinearLayout layout = new LinearLayout(context);
        final EditText editText = new EditText(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(20,0,20,20);
        editText.setLayoutParams(params);
        editText.setSingleLine(true);
        editText.setTextColor(ContextCompat.getColor(context, R.color.dialog_text));
        layout.addView(editText);

        final DialogInterface.OnClickListener searchListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyword is stored even when StringUtil.isEmpty is true for it, but only a
                // keyword for which it is false switches to SEARCH mode and reloads from page 1.
                searchKeyword = editText.getText().toString();
                if (!StringUtil.isEmpty(searchKeyword)) {
                    page = 1;
                    mode = ListMode.SEARCH;
                    loadFunList();
                }
            }
        };

        UiHelper.showCustomDialog(getActivity(), getString(R.string.search), "", layout, searchListener,
                UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
    }


    /**
     * 펀 쓰기 버튼 이벤트 리스너
     */
    public void onClickWrite(View view) {
        // Returns at once while a write screen is already open. writing and the progress indicator
        // are cleared in onActivityResult for code 1000.
        if (writing) return;
        logger.d("onClickWrite()");
        showProgress(true);
        writing = true;
        startActivityForResult(new Intent(context, FunWriteActivity.class), 1000);
    }

    /**
     * 펀 삭제 확인 창
     * @param funId 펀 아이디
     */
    private void showRemoveDialog(final long funId) {
        // Skipped when the fragment is detached, since the dialog needs a live activity.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded()) || getActivity() == null) {
            return;
        }

        final DialogInterface.OnClickListener removeClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FunApi api = new FunApi();
                ResultCallback2 callback = new ResultCallback2() {
                    @Override
                    public void onResult(Result result) {
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded()) || getActivity() == null) {
                            return;
                        }

                        if (result.success) {
                            UiHelper.showToast(context, R.string.fun_remove_ok, Toast.LENGTH_SHORT);
                            // 펀 삭제
                            int index = (funId == -1) ? -1 : indexOfFun(funs, funId);
                            if (index != -1) {
                                funs.remove(index);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // Failure toasts are skipped while the hosting activity is finishing;
                            // the cast requires context to be an Activity.
                            if ("not_login".equals(result.reason) && !((Activity) context).isFinishing()) {
                                UiHelper.showToast(context, R.string.error_not_login, Toast.LENGTH_LONG);
                            } else if (!((Activity) context).isFinishing()) {
                                UiHelper.showToast(context, R.string.fun_remove_fail, Toast.LENGTH_LONG);
                            }
                        }
                    }
                };
                // Deletion starts only after the user confirms.
                api.remove(funId, callback);
            }
        };

        UiHelper.showAlertDialog(context, R.string.fun_remove, R.string.fun_remove_confirm,
                removeClick, UiHelper.EMPTY_LISTENER,
                android.R.string.yes, android.R.string.no);
    }

    /**
     * 펀 신고 확인 창
     */
    private void showReportDialog(final long funId) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded()) || getActivity() == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.report_dialog, null);
        final AQuery query = new AQuery(dialogView);

        final DialogInterface.OnClickListener reportClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (query.id(R.id.rbEtc).isChecked() || query.id(R.id.rbAdminSpam).isChecked() || query.id(R.id.rbAdminRestrict).isChecked() || query.id(R.id.rbAdminBlacklist).isChecked()) { // 내용 입력이 필요한 케이스 선택 시
                    // For these cases, empty text shows a toast and opens a fresh report dialog,
                    // so the choices must be made again; no request is sent.
                    if (query.id(R.id.etContents).getText() == null || query.id(R.id.etContents).getText().toString().length() == 0) {
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded()) || getActivity() == null) {
                            return;
                        }
                        UiHelper.showToast(context, R.string.enter_report_contents, Toast.LENGTH_SHORT);
                        showReportDialog(funId); // 다시 표시
                        return;
                    }
                }
                // Progress is hidden in both result branches.
                showProgress(true);
                ResultCallback2 callback = new ResultCallback2() {
                    @Override
                    public void onResult(Result result) {
                        String failMessage = context.getString(R.string.report_member_fail);
                        if (result.success) {
                            showProgress(false);
                            // An intExtra of 1 or more gets the admin-command message; anything
                            // else gets the normal report success message.
                            toast((result.intExtra >= 1) ? R.string.adm_command_ok : R.string.report_member_success);
                        } else {
                            // Known reasons replace the generic failure text, "restriction"
                            // appends to it instead, and any other reason keeps it.
                            if ("no_login".equals(result.reason) || "not_login".equals(result.reason)) {
                                failMessage = context.getString(R.string.error_not_login);
                            } else if ("already".equals(result.reason)) {
                                failMessage = context.getString(R.string.report_member_already);
                            } else if ("fun_not_found".equals(result.reason)) {
                                failMessage = context.getString(R.string.fun_error_fun_not_found);
                            } else if ("restriction".equals(result.reason)) {
                                // {1} is filled with result.extra, and {2} with longExtra passed
                                // through DateUtil.getDaysFromHours and printed with one decimal
                                // place in the default locale.
                                failMessage += "\n" + context.getString(R.string.blocked_restriction)
                                        .replace("{1}", result.extra) // 제재 사유
                                        .replace("{2}", String.format(Locale.getDefault(), "%.1f", DateUtil.getDaysFromHours(result.longExtra))); // 제재 기간(일)
                            }

                            showProgress(false);
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded()) || getActivity() == null) {
                                return;
                            }

                            UiHelper.showToast(context, failMessage, Toast.LENGTH_SHORT);
                        }
                    }
                };

                // The report case number is the checked radio button's tag, which must be a
                // numeric string for parseInt to succeed.
                RadioGroup radioGroup = (RadioGroup) query.id(R.id.rgReportCase).getView();
                int reportIndex = Integer.parseInt((String) query.id(radioGroup.getCheckedRadioButtonId()).getTag());
                logger.d("reportIndex: %d", reportIndex);

                // Cases without text send an empty string, and the admin cases wrap the entered
                // text in a command template by replacing {1}.
                String contents = "";
                if (query.id(R.id.rbEtc).isChecked()) { // 기타 신고 케이스 선택 시
                    contents = query.id(R.id.etContents).getText().toString();
                } else if (query.id(R.id.rbAdminSpam).isChecked()) { // 스팸 관리자 명령
                    contents = getString(R.string.report_admin_spam_command).replace("{1}", query.id(R.id.etContents).getText().toString());
                } else if (query.id(R.id.rbAdminRestrict).isChecked()) { // 사용제한 관리자 명령
                    contents = getString(R.string.report_admin_restrict_command).replace("{1}", query.id(R.id.etContents).getText().toString());
                } else if (query.id(R.id.rbAdminBlacklist).isChecked()) { // 블랙리스트 관리자 명령
                    contents = getString(R.string.report_admin_blacklist_command).replace("{1}", query.id(R.id.etContents).getText().toString());
                }

                FunApi api = new FunApi();
                api.report(funId, reportIndex, contents, callback);
            }
        };

        // 케이스 라디오 버튼 클릭 리스너 (버튼 클릭 핸들러 재사용)
        View.OnClickListener caseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cases that need text show the contents field with a hint for that case. Other
                // cases make it invisible, which keeps its space in the layout.
                if (view.getId() == R.id.rbEtc || view.getId() == R.id.rbAdminSpam || view.getId() == R.id.rbAdminRestrict || view.getId() == R.id.rbAdminBlacklist) {
                    int hintId = R.string.report_contents_here;
                    if (view.getId() == R.id.rbAdminSpam) {
                        hintId = R.string.report_admin_spam_hint;
                    } else if (view.getId() == R.id.rbAdminRestrict) {
                        hintId = R.string.report_admin_restrict_hint;
                    } else if (view.getId() == R.id.rbAdminBlacklist) {
                        hintId = R.string.report_admin_blacklist_hint;
                    }
                    query.id(R.id.etContents).visible().getEditText().setHint(hintId);
                } else {
                    query.id(R.id.etContents).invisible();
                }
            }
        };
        // Every case button shares this listener, so each change of selection updates the contents
        // field.
        query.id(R.id.rbCase0).clicked(caseClickListener);
        query.id(R.id.rbCase1).clicked(caseClickListener);
        query.id(R.id.rbCase2).clicked(caseClickListener);
        query.id(R.id.rbCase3).clicked(caseClickListener);
        query.id(R.id.rbEtc).clicked(caseClickListener);

        // 관리자 신고 케이스 표시
        if (application.isAdminMode()) {
            // The admin command cases are made visible and wired only in admin mode.
            query.id(R.id.rbAdminSpam).clicked(caseClickListener).visible();
            query.id(R.id.rbAdminRestrict).clicked(caseClickListener).visible();
            query.id(R.id.rbAdminBlacklist).clicked(caseClickListener).visible();
        }

        UiHelper.showCustomDialog(context, R.string.confirm_report_fun_caption, R.string.confirm_report_fun, dialogView, reportClick,
                UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
    }

    /**
     * 펀 관리자용 캐시 강제 리로드 요청
     * @param funId 펀 아이디
     */
    private void requestCacheReload(final long funId) {
        // Non-admins get a no-permission toast, shown only while attached, and no request is sent.
        if (!application.isAdminMode()) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {
                UiHelper.showToast(context, R.string.no_permission, Toast.LENGTH_SHORT);
            }
            return;
        }

        ResultCallback2 callback = new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded()) || getActivity() == null) {
                    return;
                }
                // Success shows the done text; failure shows the server's reason string as given.
                UiHelper.showToast(context, result.success ? getString(R.string.done) : result.reason, Toast.LENGTH_SHORT);
            }
        };
        FunApi api = new FunApi();
        api.reloadCache(funId, callback);
    }

    /**
     * 공지 펀 관리자용 토글 명령
     * @param funId 펀 아이디
     */
    private void requestNoticeToggle(final long funId) {
        // Same admin gate as requestCacheReload.
        if (!application.isAdminMode()) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isAdded()) && getActivity() != null) {
                UiHelper.showToast(context, R.string.no_permission, Toast.LENGTH_SHORT);
            }
            return;
        }

        ResultCallback2 callback = new ResultCallback2() {
            @Override
            public void onResult(Result result) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isAdded()) || getActivity() == null) {
                    return;
                }
                UiHelper.showToast(context, result.success ? getString(R.string.done) : result.reason, Toast.LENGTH_SHORT);
            }
        };
        FunApi api = new FunApi();
        // The list is not changed or reloaded after the toggle.
        api.toggleNotice(funId, callback);
    }

    /**
     * Linear scan by id over every entry, ad rows included. It runs once per received fun, so a
     * page costs list size times page size comparisons.
     */
    private boolean containsFun(List<Fun> funs, long funId) {
        for (Fun fun : funs) {
            if (funId == fun.getFunId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the position of the first entry with the given id, or -1 when none matches; an empty
     * list gives -1.
     */
    private int indexOfFun(List<Fun> funs, long funId) {
        int index = -1;
        for (Fun fun : funs) {
            ++index;
            if (funId == fun.getFunId()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Requests the next page when the attached children reach the last item of the adapter.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int latestVisibleItemCount = recyclerView.getChildCount();
            int totalItemCount = recyclerView.getLayoutManager().getItemCount();
            int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            // With first visible position 15, 5 attached children and 20 items, 15 + 5 reaches 20,
            // so the next page is requested unless page is -1 or a load is running. The child
            // count includes partly visible rows.
            if (page != -1 && (firstVisibleItem + latestVisibleItemCount) >= totalItemCount && !loading) {
                loadFunList();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };
}

/*
 * Shows notices in a list that loads one page at a time from CommonApi. initList attaches the
 * adapter and scroll and click handlers, then requests page 1. Scrolling to the end requests the
 * next page while no request is running. onGetNoticeList appends each page and either advances the
 * page number or stops paging after an empty page. Tapping a notice opens WebviewActivity with
 * that notice's url and a fixed title.
 */
package com.telderel.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.telderel.R;
import com.telderel.adapter.NoticeAdapter;
import com.telderel.listener.NoticeListCallback;
import com.telderel.domain.NoticeInfo;
import com.telderel.api.CommonApi;
import com.telderel.global.ActionBarBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class NoticeListActivity extends ActionBarBaseActivity implements AbsListView.OnScrollListener, NoticeListCallback {

    private NoticeAdapter noticeAdapter;

    private ArrayList<NoticeInfo> notices;

    /**
     * Next page to request; -1 after an empty page, which stops onScroll from loading more.
     */
    private int page = 1;

    /**
     * True from a request until its callback, so scrolling does not start overlapping requests.
     */
    private boolean loading = false;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_notice);
        initList();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    private void loadNoticeList() {
        logger.d("getNoticeList()");

        loading = true;
        showProgress(true);

        // Locale.toString gives the language tag sent to the server, e.g. "en_US".
        String lang = getResources().getConfiguration().locale.toString();
        logger.d("lang: %s, page: %d", lang, page);

        new CommonApi().getNoticeList(lang, page, this);
    }

    private void initList() {
        notices = new ArrayList<>();
        noticeAdapter = new NoticeAdapter(this, R.layout.list_notice, notices);
        // The click handler is named by the string "onNoticeItemClicked", so renaming that public
        // method breaks item clicks.
        query.id(R.id.lvNotice).adapter(noticeAdapter).scrolled(this).itemClicked(this, "onNoticeItemClicked");

        page = 1;
        loadNoticeList();
    }

    public void onNoticeItemClicked(AdapterView<?> adapter, View view, int position, long id) {

        NoticeInfo noticeInfo = (NoticeInfo) adapter.getItemAtPosition(position);

        String url = new CommonApi().getNoticeUrl(noticeInfo.noticeId);

        Intent intent = new Intent(activityContext, WebviewActivity.class);
        intent.putExtra("title", getString(R.string.title_notice));
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onGetNoticeList(List<NoticeInfo> notices) {
        logger.d("onGetNoticeList()");

        showProgress(false);
        loading = false;

        // On a null result, loading is cleared and page is kept, so the next scroll to the end
        // asks for the same page again. E.g. page 3 with 10 notices moves to 4; page 3 with none
        // sets -1.
        if (notices != null) {

            if (notices.size() > 0) {
                page++;
            } else {
                page = -1;
            }

            this.notices.addAll(notices);
            noticeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // True when the last row is visible, e.g. first 5 plus 5 visible against 10 total.
        if (page != -1 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {

            if (!loading) {
                loadNoticeList();
            }
        }
    }
}

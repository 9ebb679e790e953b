/*
 * Shows the logged-in member's talk rooms from the local database in a list and keeps that list
 * current. initViews either starts login with request code 9009 or builds the list, the adapter
 * and a TalkReceivingManager pass that reports to onResult. onResult reloads the list when new
 * talks were stored and starts another pass while more remain. refreshList fills the shared
 * talkRooms list in place, so the adapter sees the change. onResume, RefreshEvent posts and
 * adapter item clicks all funnel into refreshList.
 */
package com.telderel.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.telderel.R;
import com.telderel.adapter.TalkRoomAdapter;
import com.telderel.event.RefreshEvent;
import com.telderel.listener.ItemClickListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.domain.TalkInfo;
import com.telderel.session.LoginManager;
import com.telderel.session.TalkReceivingManager;
import com.telderel.global.ActionBarBaseActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TalkRoomListActivity extends ActionBarBaseActivity implements ItemClickListener, ResultCallback2 {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_talk_room);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
        updateCubeCount();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9009 matches the login launch in initViews. On success the list is built
        // now that member details exist; otherwise the join screen opens with TalkActivity as its
        // target and this screen closes.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9009) {
            if (resultCode == RESULT_OK) initViews();
            else {
                LoginManager.getInstance().showJoinActivity(activityContext, TalkActivity.class);
                finish();
            }
        }
    }

    /**
     * Delivered on the main thread by EventBus; an event with no senders changes nothing and is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshEvent event) {
        if (event.getSenders().size() > 0) refreshList();
    }

    /**
     * Reloads rooms for the stored memberId (-1 if absent) into the existing list rather than
     * replacing it, because the adapter holds this same ArrayList. Before initViews has built the
     * list, talkRooms is null, so calls such as the one in onResume do nothing. The empty-state
     * view is only hidden here, never shown again.
     */
    private void refreshList() {
        logger.d("refreshList()");
        if (talkRooms != null) {
            talkRooms.clear();
            talkRooms.addAll(app.database.getTalkRoomInfos(prefs.getInt("memberId", -1)));
            adapter.notifyDataSetChanged();
            if (talkRooms.size() > 0) query.id(R.id.llNoTalk).gone();
        }
    }

    /**
     * Without member details, login starts and the list stays unbuilt; onActivityResult calls back
     * here after success. Otherwise the talk notification is cleared, the list is wired to its
     * adapter and a receive pass begins.
     */
    private void initViews() {
        if (LoginManager.getInstance().getMemberDetails() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 9009);
        } else {
            ((NotificationManager)activityContext.getSystemService(activityContext.NOTIFICATION_SERVICE)).cancel(68812226);
            listView = (ListView) findViewById(R.id.lvTalkRoom);
            talkRooms = new ArrayList<>();
            adapter = new TalkRoomAdapter(this, R.layout.list_talk_room, talkRooms, this);
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(false);
            // refresh talk rooms
            TalkReceivingManager mgr = new TalkReceivingManager(this);
            mgr.run();
        }
    }

    /**
     * The refresh is posted through runOnUiThread so the adapter is touched on the UI thread
     * whatever thread delivers the result. result.reason is parsed as a count, and a positive
     * count triggers the reload. A positive intExtra starts another pass. Because retryCount is
     * checked with <= 3 before it is incremented, up to four extra passes run (counter 0..3
     * becomes 1..4); the next result then resets it to 0.
     */
    @Override
    public void onResult(Result result) {
        logger.d("onResult(%s)", Boolean.toString(result.success));
        if (result.success && Integer.parseInt(result.reason) > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        }

        if (result.intExtra > 0 && retryCount <= 3) {
            retryCount++;
            TalkReceivingManager mgr = new TalkReceivingManager(TalkRoomListActivity.this);
            mgr.run();
        } else retryCount = 0;
    }

    /**
     * Adapter callback after a room item is clicked; rereads the rooms so the list shows any
     * change.
     */
    @Override
    public void onClickItem() {
        refreshList();
    }

    /**
     * Runs on every onResume, so a cube count changed on another screen shows when the user
     * returns.
     */
    private void updateCubeCount() {
        int cube = app.getCube();
        query.id(R.id.tvCubeCount).text(Integer.toString(cube));
    }

    private ListView listView;
    private ArrayList<TalkInfo> talkRooms;
    private TalkRoomAdapter adapter;

    private int retryCount = 0;

    private ProgressDialog progressDialog;
}

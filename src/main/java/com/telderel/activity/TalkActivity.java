/*
 * Runs a chat screen with one buddy, whose details come from the "talkInfo" intent extra. Stored
 * talks are shown in a RecyclerView, and the user can type text with an emoji panel or attach a
 * photo or cubes through child activities. New text goes out through TalkManager with this
 * activity as the ResultCallback2, so replies arrive in onResult. The shared list `talks` is
 * touched by the UI thread, a reload thread and image-download callbacks, and most of that code
 * locks on it. EventBus drives refreshes: onResume posts an ActivityEvent that loads newer talks,
 * and list edits are posted as ListChangedEvents that onEventMainThread applies to the adapter on
 * the main thread.
 */
package com.telderel.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.common.helpers.UiHelper;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.shamanland.fonticon.FontIconDrawable;
import com.telderel.R;
import com.telderel.adapter.TalkListAdapter;
import com.telderel.api.ImageDownloader;
import com.telderel.api.ItemApi;
import com.telderel.background.CubeFetchThread;
import com.telderel.event.ActivityEvent;
import com.telderel.event.ChatConfirmedEvent;
import com.telderel.event.ListChangedEvent;
import com.telderel.event.NoticeEvent;
import com.telderel.event.ResendTalkEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Item;
import com.telderel.domain.Result;
import com.telderel.domain.TalkInfo;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.TalkManager;
import com.telderel.util.DateUtil;
import com.telderel.util.DeviceInfo;
import com.telderel.util.StringUtil;
import com.telderel.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The TextWatcher methods swap the send and attach buttons, the emoji listeners edit messageInput,
 * and onResult handles every send that passes `this` to TalkManager.send: typed messages, resends
 * from the failed-talk dialog, and resendFailedTalks.
 */
public class TalkActivity extends ActionBarBaseActivity implements TextWatcher, AdapterView.OnItemClickListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, ResultCallback2 {
    private RecyclerView recyclerView;
    /**
     * Kept from onCreateOptionsMenu so that toggling translation in onOptionsItemSelected can swap
     * its icon without rebuilding the menu.
     */
    private MenuItem translationMenuItem;
    private TalkListAdapter adapter;
    /**
     * The buddy this chat is with, read in initialize. Its buddyId, nick, age, area and photo are
     * copied into every talk this screen creates, and its buddyId selects which talks are loaded
     * from the database.
     */
    private TalkInfo talkInfo;
    private EmojiconEditText messageInput;
    /**
     * This screen's own list, made in setupList on create. Every read or write that walks or
     * resizes it locks on the list itself. The adapter holds this same instance, so code must
     * change the list's contents rather than assign a new list.
     */
    private List<TalkInfo> talks;
    /**
     * Built at the end of initialize and handed to every ImageDownloader. Downloads report back by
     * list position, so the positions passed in must be indexes into `talks`.
     */
    private DownloadListener downloadListener;

    /**
     * An inner, non-static class, so onMeasure can call the activity's panel and scroll methods.
     * onCreate sets it as the content view, and it inflates activity_talk into itself.
     */
    public class TalkLayout extends RelativeLayout {

        public TalkLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.activity_talk, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // If the height offered is smaller than the current height, the layout is taken to be
            // shrinking for the keyboard. For example, a current height of 1800 px and an offered
            // height of 1100 px closes both panels and schedules a scroll to the last talk.
            final int proposedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            final int actualHeight = getHeight();

            if (actualHeight > proposedHeight) {
                // Keyboard is shown
                showEmojiPanel(false);
                showAttachMenu(false);
                scrollToBottom();
            }

            // Any exception thrown while measuring is caught and dropped, so a failed measure pass
            // does not crash the screen.
            try {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } catch (Exception x) {
                // 측정 중 예외는 무시
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 액티비티 전환 애니메이션
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        this.logger.d("TalkActivity.onCreate()");
        // TalkLayout is used as the root so the keyboard check in onMeasure runs. initialize
        // needs the views it inflates.
        this.setContentView(new TalkLayout(this, null));
        this.initialize();
    }

    @Override
    public void finish() {
        super.finish();

        // 액티비티 전환 애니메이션
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The subscriber below only reacts to an ActivityEvent naming this class, so every resume
        // loads talks newer than the last one in the list.
        EventBus.getDefault().post(new ActivityEvent(this.getClass()));
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // The activity handles the configuration change itself, so the list is not rebuilt.
        // notifyDataSetChanged only rebinds the existing rows.
        super.onConfigurationChanged(config);
        this.logger.d("onConfigurationChanged()");

        // 레이아웃 재배치
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();

        } else if (item.getItemId() == 1) {
            // Flips the stored flag, using true as the default. With no stored value, the first
            // tap reads true and stores false, so the icon switches to OFF.
            this.prefs.edit().putBoolean("translation_enabled", ! prefs.getBoolean("translation_enabled", true)).apply();

            // 아이콘("ON" 또는 "OFF" 보임) 변경
            if (this.prefs.getBoolean("translation_enabled", true)) {
                this.translationMenuItem.setIcon(FontIconDrawable.inflate(this, R.xml.ic_translation_on));

                this.alert(R.string.talk_translation, R.string.talk_translation_activated);

            } else {
                this.translationMenuItem.setIcon(FontIconDrawable.inflate(this, R.xml.ic_translation_off));

                this.toast(R.string.talk_translation_inactivated);
            }
        }

        // Returns true for every item, so no item selection is passed on to the superclass.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 메뉴 아이템 추가
        {
            // 메뉴버튼(translation)
            int resId = this.prefs.getBoolean("translation_enabled", true) ? R.xml.ic_translation_on : R.xml.ic_translation_off;
            // Added with id 1, which onOptionsItemSelected checks. Its icon reflects the current
            // translation preference.
            MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.talk_translation)
                    .setIcon(FontIconDrawable.inflate(this, resId));
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Backup menu item
            this.translationMenuItem = menu.getItem(menu.size() - 1);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open panel and returns false without calling super, so the activity
        // only finishes once no panel is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 이모지 패널 또는 첨부 메뉴가 열려있으면 닫기
            if (this.query.id(R.id.emojicons).getView().getVisibility() != View.GONE) {
                showEmojiPanel(false);

            } else if (this.query.id(R.id.frameAttach).getView().getVisibility() == View.VISIBLE) {
                this.query.id(R.id.frameAttach).gone();

            } else {
                return super.onKeyDown(keyCode, event);
            }

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.logger.d("onActivityResult(requestCode=%d, resultCode=%d, data)", requestCode, resultCode);

        // 1000 is the request code used for AttachmentActivity by both the camera and album paths.
        // 1001 is used for CubeGiftActivity.
        if (requestCode == 1000) {
            if (data != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // Builds an attachment talk: talkType 2, sent 2, talkId 0. Its key starts as
                    // the -1 placeholder and is replaced by the database key below.
                    TalkInfo info = new TalkInfo();
                    info.talkId = 0;
                    info.talkKey = -1;
                    info.talkType = 2;
                    // An "admin" extra of 1 (album path in admin mode) posts as member 0. The
                    // camera path never sets the extra, so the default of -1 gives the user's own
                    // memberId.
                    info.memberId = data.getIntExtra("admin", -1) == 1 ? 0 : this.prefs.getInt("memberId", -1);
                    info.buddyId = this.talkInfo.buddyId;
                    info.nick = this.talkInfo.nick;
                    info.age = this.talkInfo.age;
                    info.area = this.talkInfo.area;
                    info.photo = this.talkInfo.photo;
                    info.sent = 2;
                    info.checked = 0;
                    info.time = DateUtil.getDateTimeInUtc();
                    // Encoded as CSV so loadMoreTalks can find the marker in field 0 and the file
                    // in field 2. For example, member 15 sending pic.jpg gives
                    // "TALK_GOT_FILE,15,pic.jpg".
                    info.message = String.format(Locale.getDefault(), "%s,%d,%s", "TALK_GOT_FILE", info.memberId, data.getStringExtra("file"));
                    // The talk is stored before it is added to the list, so it already has a real
                    // key when any later lookup by key runs.
                    int key = this.app.database.addTalk(info);
                    this.logger.d("key: %d", key);
                    info.talkKey = key;


                    // The add, the insert notification and the download position are taken inside
                    // one lock, so the index given to ImageDownloader is the row just inserted.
                    synchronized (talks) {
                        talks.add(info);
                        adapter.notifyItemInserted(talks.size() - 1);

                        this.logger.d("첨부 이미지 다운로드 요청: %s, index: %d", data.getStringExtra("file"), talks.size() - 1);
                        new Thread(new ImageDownloader(this.activityContext, data.getStringExtra("file"), talks.size() - 1, this.downloadListener)).start();
                    }

                    this.showAttachMenu(false);

                    this.scrollToBottom();

                } else {
                    // On a non-OK result, a message is shown only when the child activity sent
                    // one. The reason "no_item" also opens ItemListActivity.
                    if (! StringUtil.isEmpty(data.getStringExtra("message"))) {
                        this.toast(data.getStringExtra("message"), Toast.LENGTH_LONG);

                        if ("no_item".equals(data.getStringExtra("reason"))) {
                            startActivity(new Intent(this.activityContext, ItemListActivity.class));
                        }
                    }
                }
            }

        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The count defaults to -1, so a missing extra or a zero count records
                    // nothing.
                    int cube = data.getIntExtra("count", -1);

                    if (cube > 0) {
                        // saveTalk writes the note into the local database only and does not send
                        // it. For a count of 5, "{1}" in the template becomes "5".
                        this.saveTalk(this.getString(R.string.talk_sent_cube).replace("{1}", Integer.toString(cube)));

                        // 큐브 변경사항 동기화
                            new CubeFetchThread(this.activityContext).start();

                        // The attach menu is closed only when cubes were actually sent.
                        this.showAttachMenu(false);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatConfirmedEvent event) {
        this.logger.d("onEventMainThread(TalkConfirmEvent event, talkId: %d)", event.getTalkId());
        int count = 0;

        synchronized (talks) {
            for (TalkInfo info : talks) {
                if (info.talkId <= event.getTalkId() && info.checked == 0) {
                    info.checked = 1;
                    count++;
                }
            }

            // The adapter is refreshed only when at least one row changed, so a repeated
            // confirmation does not rebind the list.
            if (count > 0)
                adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoticeEvent event) {
        this.logger.d("onEventMainThread(TalkEvent event, type: %d)", event.getEventType().getType());

        // For DELETE, the int value is a talkKey. The row leaves the list only after the database
        // delete reports success.
        if (event.getEventType() == NoticeEvent.ActionType.DELETE) {
            if (this.app.database.deleteTalk(event.getIntValue())) {
                int index = indexOfTalk(event.getIntValue());
                this.logger.d("index: %d", index);

                // If no row has that key, the whole list is reloaded from the database instead of
                // removing one row.
                if (index == -1) {
                    reloadList(null);

                } else {
                    talks.remove(index);

                    // The removal is announced through a ListChangedEvent. The handler calls
                    // notifyItemRemoved for it and does not scroll.
                    ListChangedEvent changedEvent = new ListChangedEvent(getClass(), ListChangedEvent.ActionType.DELETED);
                    changedEvent.setFromPosition(index);
                    changedEvent.setItemCount(1);
                    EventBus.getDefault().post(changedEvent);
                }

            } else {
                UiHelper.showToast(this.activityContext, R.string.talk_failed_to_delete, Toast.LENGTH_SHORT);
            }

        } else if (event.getEventType() == NoticeEvent.ActionType.NEW) {
            // For NEW, talks are loaded only if this chat's buddy is among the senders. The break
            // makes one load per event, even if the buddy is listed twice.
            final List<Integer> senders = event.getSenders();

            for (int memberId: senders) {
                if (memberId == this.talkInfo.buddyId) {
                    loadMoreTalks(new ResultCallback2() {
                        @Override
                        public void onResult(Result result) {
                            TalkManager talkManager = new TalkManager();
                            synchronized (talks) {
                                // TalkManager receives the shared list while it is locked, so it
                                // cannot be resized during the update.
                                talkManager.updateTalkState(talks);
                            }

                            // 발신자가 채팅 상대 한 명뿐인 경우
                            if (senders.size() == 1) {
                                // Only when the buddy is the sole sender is the notification
                                // cleared and this activity reordered to the front, since other
                                // senders' notifications still need it.
                                cancelNotification();

                                Intent i = new Intent(activityContext, TalkActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(i);
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResendTalkEvent event) {
        this.logger.d("onEventMainThread(TalkSendingEvent event)");

        // Offers three choices for a failed talk: resend it, cancel, or delete it from the
        // database and the list.
        final TalkInfo failedTalk = event.getTalkInfo();
        this.logger.d("실패한 톡 처리: %s", failedTalk.message);

        DialogInterface.OnClickListener resendListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress(true);
                // Because this activity is the callback, a successful resend reaches onResult,
                // which finds the row by its key.
                new TalkManager().send(failedTalk, TalkActivity.this);
            }
        };

        DialogInterface.OnClickListener dismissListener = UiHelper.EMPTY_LISTENER;

        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is looked up by talkKey before the database row is deleted. The list is
                // then updated the same way as a DELETE notice.
                int index = indexOfTalk(failedTalk.talkKey);
                logger.d("index: %d", index);

                app.database.deleteTalk(failedTalk.talkKey);

                if (index == -1) {
                    reloadList(null);

                } else {
                    talks.remove(index);

                    ListChangedEvent changedEvent = new ListChangedEvent(TalkActivity.class, ListChangedEvent.ActionType.DELETED);
                    changedEvent.setFromPosition(index);
                    changedEvent.setItemCount(1);
                    EventBus.getDefault().post(changedEvent);
                }
            }
        };

        UiHelper.showAlertDialog(activityContext, getString(R.string.talk_sending_fail_title), failedTalk.message, resendListener, dismissListener, deleteListener, getString(R.string.talk_resend), getString(android.R.string.cancel), getString(R.string.talk_delete));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivityEvent event) {
        // Reacts only to an event naming this class, such as the one posted from onResume.
        if (event.isSameObject(this.getClass())) {
            this.logger.d("onEventMainThread(InitializationEvent event)");

            loadMoreTalks(new ResultCallback2() {
                @Override
                public void onResult(Result result) {
                    TalkManager talkManager = new TalkManager();
                    synchronized (talks) {
                        talkManager.updateTalkState(talks);
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ListChangedEvent event) {
        // Applies posted list changes to the adapter on the main thread, as ThreadMode.MAIN
        // requires, even when the event was posted from reloadList's worker thread.
        if (event.isSameObject(this.getClass())) {
            // The finally block always hides the progress shown here. That is also how the
            // progress shown by reloadList gets hidden.
            showProgress(true);

            try {
                this.logger.d("onEventMainThread(NotifyItemChangedEvent event, type: %d, position: %d, count: %d, allItemCount: %d)", event.getEventType().getType(), event.getFromPosition(), event.getItemCount(), this.adapter.getItemCount());

                // RELOADED rebinds the whole list. INSERTED, CHANGEED and DELETED notify only
                // their range, and only when the item count is above zero.
                if (event.getEventType() == ListChangedEvent.ActionType.RELOADED)
                    this.adapter.notifyDataSetChanged();

                else if (event.getEventType() == ListChangedEvent.ActionType.INSERTED && event.getItemCount() > 0)
                    this.adapter.notifyItemRangeInserted(event.getFromPosition(), event.getItemCount());

                else if (event.getEventType() == ListChangedEvent.ActionType.CHANGEED && event.getItemCount() > 0)
                    this.adapter.notifyItemRangeChanged(event.getFromPosition(), event.getItemCount());

                else if (event.getEventType() == ListChangedEvent.ActionType.DELETED && event.getItemCount() > 0)
                    this.adapter.notifyItemRemoved(event.getFromPosition());

                // Every event type but DELETED scrolls to the last talk, so removing a row keeps
                // the user's current scroll position.
                if (event.getEventType() != ListChangedEvent.ActionType.DELETED)
                    this.scrollToBottom();

            } finally {
                showProgress(false);
            }
        }
    }

    private void initialize() {
        // Cleared first, so opening the chat removes its pending notification even if the screen
        // then finishes for lack of data.
        cancelNotification();

        // Without a "talkInfo" extra the activity finishes and returns early, leaving the list,
        // adapter and listeners unset.
        this.talkInfo = (TalkInfo) this.getIntent().getSerializableExtra("talkInfo");
        if (this.talkInfo == null) {
            this.finish();

            return;
        }

        // 톡리스트 세팅
        this.recyclerView = (RecyclerView) this.query.id(R.id.rvTalk).getView();
        this.registerForContextMenu(this.recyclerView);
        // Must run before anything touches `talks` or `adapter`. Every event handler and send path
        // here locks on or writes to that list.
        setupList(this.recyclerView);

        // 채팅 입력창
        this.messageInput = (EmojiconEditText) this.findViewById(R.id.etMessage);
        {
            if (this.messageInput != null)
                this.messageInput.addTextChangedListener(this);
        }

        // 액션바에 Toolbar 적용
        {
            this.setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setHomeButtonEnabled(true);
            }
        }

        // 프로필 사진
        {
            // A buddyId of 0 marks a conversation shown under the app's name. It has no profile
            // button and, below, no input bar.
            if (this.talkInfo.buddyId == 0) {
                this.query.id(R.id.ivPhoto).image(R.drawable.ic_profile_photo);
                this.query.id(R.id.llProfilePhoto).gone();

            } else if (StringUtil.isEmpty(this.talkInfo.photo)) {
                // An empty photo string shows the llProfilePhoto area instead of loading an image.
                this.query.id(R.id.llProfilePhoto).visible();

            } else {
                // Loads the photo URL with "t" appended, skipping the memory cache and using the
                // file cache, with photo_box_female as the fallback image.
                this.query.id(R.id.ivPhoto).image(this.talkInfo.photo + "t", false, true, 0, R.drawable.photo_box_female);

                this.query.id(R.id.llProfilePhoto).gone();
            }

            // AQuery's clicked(handler, name) calls the named public method that takes a View. The
            // click handlers here must therefore stay public with that exact name and signature.
            this.query.id(R.id.btPhoto).clicked(this, "onClickNick");
        }

        // 닉 네임
        {
            String nickWithAge = "";
            if (this.talkInfo.buddyId == 0) {
                nickWithAge = this.getString(R.string.app_name);

            } else {
                // Without a nick the id is used: buddyId 42, age 0 gives "N42 " with a trailing
                // space. The nick "Ann" with age 25 gives "Ann (25)".
                nickWithAge = String.format("%s %s",
                        StringUtil.isEmpty(this.talkInfo.nick) ? ("N" + Integer.toString(this.talkInfo.buddyId)) : this.talkInfo.nick,
                        this.talkInfo.age <= 0 ? "" : "(" + this.talkInfo.age + ")");
            }

            this.query.id(R.id.tvNick).text(nickWithAge).clicked(this, "onClickNick");
        }

        // 전송 버튼
        this.query.id(R.id.ivEnter).clicked(this, "onClickSend");

        // 이모지 버튼
        this.query.id(R.id.ivEmoji).clicked(this, "onClickEmoji");

        // 첨부 버튼
        this.query.id(R.id.ivAttach).clicked(this, "onClickAttach");

        // 첨부 파일 - 큐브 첨부 버튼
        this.query.id(R.id.menuAttachmentCube).clicked(this, "onClickAttachMenu");

        // 첨부 파일 - 카메라 버튼
        this.query.id(R.id.menuAttachmentCamera).clicked(this, "onClickAttachMenu");

        // 첨부 파일 - 앨범 버튼
        this.query.id(R.id.menuAttachmentGallery).clicked(this, "onClickAttachMenu");

        // 첨부 파일 - 오디오 버튼
        this.query.id(R.id.menuAttachmentAudio).clicked(this, "onClickAttachMenu");

        // 첨부 파일 - 위치 버튼
        this.query.id(R.id.menuAttachmentLocation).clicked(this, "onClickAttachMenu");

        // 첨부 파일 - 연락처 버튼
        this.query.id(R.id.menuAttachmentContact).clicked(this, "onClickAttachMenu");

        // In admin mode, the text in the input box is drawn in the primary color.
        if (this.app.isAdminMode()) {
            // 관리자 모드이면 채팅 입력 폰트 색상 변경
            this.query.id(R.id.etMessage).textColor(getResources().getColor(R.color.colorPrimary));
        }

        // 이모지 패널 프래그먼트 설정
        setupEmojiFragment(false);

        // buddyId가 0인 경우 입력창 제거
        if (this.talkInfo.buddyId == 0) {
            // With buddyId 0 the divider and editor are hidden, so no message can be typed.
            this.query.id(R.id.divider).gone();
            this.query.id(R.id.editor).gone();
        }

        // The send button starts hidden because the input starts empty. afterTextChanged shows it
        // once there is text.
        this.query.id(R.id.ivEnter).gone();

        // 첨부 이미지 다운로드 콜백
        this.downloadListener = new DownloadListener() {
            @Override
            public void onDownloaded(boolean success, final String filename) {
                // 사용 안함
            }

            // The downloader runs on its own thread, so the UI work is moved to the main thread.
            // The bounds check skips positions that no longer exist because the list was reloaded
            // or shrank.
            @Override
            public void onDownloaded(boolean success, final int position) {
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (position >= 0 && position < talks.size()) {
                                adapter.notifyItemChanged(position);
                                scrollToBottom();
                            }
                        }
                    });
                }
            }
        };

        this.logger.d("initialize()-end");
    }

    /**
     * The adapter receives this same list object, which is why later code clears and refills it
     * instead of replacing it.
     */
    private void setupList(RecyclerView recyclerView) {
        this.talks = new ArrayList<>();
        this.adapter = new TalkListAdapter(this, talks);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this.adapter);
        // Tells the RecyclerView that content changes do not change its own size, which lets it
        // skip some layout passes.
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Cancels only the notification posted with this exact id. Notifications with other ids stay.
     */
    private void cancelNotification() {
        ((NotificationManager)this.activityContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(68812226);
    }

    /**
     * Scrolls one second later, after pending inserts and layout changes, such as the keyboard or
     * a panel opening, have settled. The item count is read while holding the list lock.
     */
    private void scrollToBottom() {
        this.logger.d("scrollToBottom()");

        // 1초 뒤 마지막 아이템으로 스크롤
        this.recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (talks) {
                    recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                }
            }
        }, 1000);
    }

    /**
     * Clearing the input after sending fires afterTextChanged, which hides the send button and
     * shows the attach button again.
     */
    private void sendMessage(boolean sendAsAdmin) {
        String message = this.messageInput.getText().toString();

        sendTalk(message, sendAsAdmin);
        this.messageInput.setText("");
    }

    /**
     * In admin mode a dialog asks whether to reply as the admin or as oneself. The listeners are
     * passed in the same order as the labels "me", "admin", "cancel".
     */
    public void onClickSend(View view) {
        if (this.app.isAdminMode()) {
            final DialogInterface.OnClickListener onAdmin = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendMessage(true);
                }
            };

            final DialogInterface.OnClickListener onMyself = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendMessage(false);
                }
            };

            final DialogInterface.OnClickListener onCancel = UiHelper.EMPTY_LISTENER;

            UiHelper.showAlertDialog(this.activityContext, this.getString(R.string.adm_reply_user_title), this.getString(R.string.adm_reply_user_message), onMyself, onAdmin, onCancel, this.getString(R.string.adm_me), this.getString(R.string.adm_admin), this.getString(android.R.string.cancel));

        } else {
            sendMessage(false);
        }
    }

    /**
     * Returns false and sends nothing for empty text. Otherwise the talk is shown right away with
     * the -1 key placeholder and sent 1, and onResult later fills in its key and id.
     */
    private boolean sendTalk(String message, boolean sendAsAdmin) {
        if (! StringUtil.isEmpty(message)) {
            TalkInfo info = new TalkInfo();
            info.talkKey = -1;
            info.talkType = 0;
            info.memberId = sendAsAdmin ? 0 : this.prefs.getInt("memberId", -1);
            info.buddyId = this.talkInfo.buddyId;
            info.nick = this.talkInfo.nick;
            info.age = this.talkInfo.age;
            info.area = this.talkInfo.area;
            info.photo = this.talkInfo.photo;
            info.sent = 1;
            info.checked = 0;
            info.time = DateUtil.getDateTimeInUtc();
            info.message = message;

            // The talk is added as the last row. onResult relies on that when it looks for the -1
            // placeholder at the end of the list.
            synchronized (talks) {
                talks.add(info);
                this.adapter.notifyItemInserted(talks.size() - 1);
            }
            this.scrollToBottom();

            this.showProgress(true);
            // The talk is handed to TalkManager with this activity as the callback. Its key and
            // talkId are set later, in onResult.
            new TalkManager().send(info, this);

            this.showEmojiPanel(false);

            return true;
        }

        return false;
    }

    /**
     * Like sendTalk, but the talk is written to the local database here, getting its key at once,
     * and is never given to TalkManager. Used for the note recorded after sending cubes.
     */
    private boolean saveTalk(String message) {
        if (! StringUtil.isEmpty(message)) {
            TalkInfo info = new TalkInfo();
            info.talkKey = -1;
            info.talkType = 0;
            info.memberId = this.prefs.getInt("memberId", -1);
            info.buddyId = this.talkInfo.buddyId;
            info.nick = this.talkInfo.nick;
            info.age = this.talkInfo.age;
            info.area = this.talkInfo.area;
            info.photo = this.talkInfo.photo;
            info.sent = 1;
            info.checked = 0;
            info.time = DateUtil.getDateTimeInUtc();
            info.message = message;
            int key = this.app.database.addTalk(info);
            this.logger.d("key: %d", key);
            info.talkKey = key;

            synchronized (talks) {
                talks.add(info);
                this.adapter.notifyItemInserted(talks.size() - 1);
            }
            this.scrollToBottom();

            this.showProgress(true);

            this.showEmojiPanel(false);

            return true;
        }

        return false;
    }

    public void onClickEmoji(View view) {
        // Toggles the emoji panel: it opens only when currently GONE. The keyboard is hidden in
        // both cases.
        showEmojiPanel(this.query.id(R.id.emojicons).getView().getVisibility() == View.GONE);
        new DeviceInfo().hideKeyboard(this);
    }

    public void onClickAttach(View view) {
        // Opens the attach menu unless it is already VISIBLE, in which case it closes it.
        showAttachMenu(this.query.id(R.id.frameAttach).getView().getVisibility() != View.VISIBLE);
    }

    /**
     * Opening the menu hides the keyboard and the emoji panel. Together with showEmojiPanel, this
     * keeps at most one panel open.
     */
    private void showAttachMenu(boolean visible) {
        if (visible) {
            // 키보드 감추기
            new DeviceInfo().hideKeyboard(this);

            // 이모지 패널 닫기
            this.query.id(R.id.emojicons).gone();

            // 첨부 메뉴 열기
            this.query.id(R.id.frameAttach).visible();

            // 강제 스크롤
            this.scrollToBottom();

        } else {
            this.query.id(R.id.frameAttach).gone();
        }
    }

    /**
     * Opening the emoji panel closes the attach menu and schedules a scroll to the last talk.
     */
    private void showEmojiPanel(boolean visible) {
        AQuery emojiPanel = this.query.id(R.id.emojicons);

        if (visible) {
            emojiPanel.visible();
            // 첨부 메뉴 닫기
            showAttachMenu(false);

            scrollToBottom();

        } else {
            emojiPanel.gone();
        }
    }

    /**
     * Sends again every talk whose sent state is -1. The progress is shown once, before the first
     * send, and each send reports separately to onResult.
     */
    private void resendFailedTalks() {
        int count = 0;
        synchronized (talks) {
            for (TalkInfo info : talks) {
                if (info.sent == -1) {
                    this.logger.d("실패한 톡 재전송: %s", info.message);

                    if (count == 0)
                        this.showProgress(true);

                    new TalkManager().send(info, this);
                    count++;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Handles the result of each TalkManager.send that uses this activity as its callback: typed
     * messages, resends from the failed-talk dialog, and resendFailedTalks.
     */
    @Override
    public void onResult(Result result) {
        this.logger.d("onResult(Result result)");
        // The progress is hidden first, whatever the outcome.
        this.showProgress(false);

        if (result.success) {
            // A new talk is the last one, while its key is still the -1 placeholder
            // set in sendTalk. int2Extra carries the key and intExtra the talk id.
            if (talks.size() > 0 && talks.get(talks.size() - 1).talkKey == -1) {
                TalkInfo info = talks.get(talks.size() - 1);
                info.talkKey = result.int2Extra;    // talk key
                info.talkId = result.intExtra;  // talk id
                this.logger.d("update talkKey: %d", result.int2Extra);
            } else {
                // a resent talk, whose stored row TalkManager marked sent: its row on screen follows
                int index = indexOfTalk(result.int2Extra);
                if (index != -1) {
                    talks.get(index).sent = 1;
                    talks.get(index).talkId = result.intExtra;
                    this.adapter.notifyItemChanged(index);
                }
            }

            // 톡 리스트 갱신
            loadMoreTalks(null);

        } else {
            this.logger.d("reason: %s", result.reason);

            // 모든 전송중인 채팅의 상태를 Fail로 변경
            new TalkManager().setSendingTalkStateToFail();
            // After TalkManager marks every sending talk as failed, the whole list is reloaded so
            // those rows show the failed state.
            reloadList(null);

            // 결과 메시지 출력
            String toast = this.getString(R.string.talk_sending_fail);
            // The toast starts with a generic failure line, and known reasons add a specific
            // second line. An unknown reason gets only the first line.
            if ("not_allowed".equals(result.reason)) {
                this.toast(toast + "\n" + this.getString(R.string.talk_sending_fail_not_allowed), Toast.LENGTH_LONG);

            } else if ("member_not_found".equals(result.reason)) {
                this.toast(toast + "\n" + this.getString(R.string.talk_sending_fail_member_not_found), Toast.LENGTH_LONG);

            } else if ("no_login".equals(result.reason) || "not_login".equals(result.reason)) {
                this.toast(toast);

            } else if ("restriction".equals(result.reason)) {
                this.logger.d("제재 시간: %d", result.longExtra);

                // "{1}" becomes result.extra and "{2}" becomes
                // DateUtil.getDaysFromHours(result.longExtra) with one decimal, so a value of 1.5
                // shows as "1.5".
                this.toast(toast + "\n" +
                        this.getString(R.string.blocked_restriction).replace("{1}", result.extra).replace("{2}", String.format(Locale.getDefault(), "%.1f", DateUtil.getDaysFromHours(result.longExtra))), Toast.LENGTH_LONG);

            } else if ("blocked".equals(result.reason)) {
                this.toast(toast + "\n" + this.getString(R.string.blocked_word), Toast.LENGTH_LONG);

            } else if ("no_chat_item".equals(result.reason)) {
                // result.extra names the chat item to buy. The dialog below offers to buy it and
                // then resend the failed talks.
                final Item chatItem = Item.getInstance(result.extra);

                DialogInterface.OnClickListener confirmPurchaseListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 구매처리
                        ResultCallback2 callback = new ResultCallback2() {
                            @Override
                            public void onResult(Result result) {
                                if (result.success) {
                                    app.setCube(result.cube);

                                    String toast = getString(R.string.buying_item_ok).replace("{1}", chatItem.getItemName());
                                    toast(toast);

                                    // 전송 실패한 톡 재전송
                                    resendFailedTalks();

                                } else {
                                    String toast = getString(R.string.buying_item_fail).replace("{1}", chatItem.getItemName());

                                    if ("item_not_found".equals(result.reason)) {
                                        toast += "\n\n" + getString(R.string.item_not_found);

                                    } else if ("cube_not_enough".equals(result.reason)) {
                                        toast += "\n\n" + getString(R.string.not_enough_cube);

                                        // 큐브 페이지로 이동
                                        timerTask(new TimerTask() {
                                            public void run() {
                                                startActivity(new Intent(activityContext, CubeActivity.class));
                                            }

                                        }, 2000);
                                    }

                                    toast(toast, Toast.LENGTH_LONG);
                                }
                            }
                        };
                        // Buys one unit of the item. On success the app's cube count is updated
                        // and talks marked failed are sent again. On "cube_not_enough",
                        // CubeActivity opens two seconds after the toast.
                        new ItemApi().buyItem(chatItem.getItemId(), 1, callback);
                    }
                };

                // The dialog is skipped if the activity is already finishing.
                if (! this.isFinishing()) {
                    // "{1}" is filled from result.getIntExtra() and "{2}" from the item's cube
                    // price.
                    String message = this.getString(R.string.talk_sending_fail_no_item).replace("{1}", Integer.toString(result.getIntExtra())).replace("{2}", Integer.toString(chatItem.getCube()));
                    UiHelper.showAlertDialog(this.activityContext, R.string.talk_sending_fail, message, confirmPurchaseListener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
                }
            } else {
                this.toast(toast);
            }
        }
    }

    /**
     * Clears the list and refills it on a new thread while holding the list lock. The adapter is
     * told through a RELOADED event, which is handled on the main thread.
     */
    private void reloadList(final ResultCallback2 callback) {
        this.logger.d("reloadList()");

        if (UiHelper.isMainThread())
            showProgress(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (talks) {
                    talks.clear();
                    // Passes -1 as the starting key, where loadMoreTalks passes the last key plus
                    // one.
                    talks.addAll(app.database.getTalkInfos(talkInfo.buddyId, -1, true));
                    logger.d("talkInfos.size(): %d", talks.size());
                }

                EventBus.getDefault().post(new ListChangedEvent(TalkActivity.class, ListChangedEvent.ActionType.RELOADED));

                // When given, the callback runs on this worker thread, not the main thread.
                if (callback != null)
                    callback.onResult(new Result(true));

                // This check runs on the worker thread, so it is false here. The progress is
                // hidden by the ListChangedEvent handler instead.
                if (UiHelper.isMainThread())
                    showProgress(false);
            }
        }).start();
    }

    /**
     * Runs on the caller's thread. It holds the list lock while it reads from the database and
     * appends the talks that come after the last key in the list.
     */
    private void loadMoreTalks(final ResultCallback2 callback) {
        logger.d("loadMoreTalks()");

        if (UiHelper.isMainThread())
            showProgress(true);

        try {
            List<TalkInfo> newTalks;
            int count;

            synchronized (talks) {
                count = talks.size();

                // 오름차순 Key
                int beginningTalkKey = talks.size() == 0 ? 0 : talks.get(talks.size() - 1).talkKey + 1;

                this.logger.d("beginningTalkKey: %d", beginningTalkKey);
                newTalks = this.app.database.getTalkInfos(talkInfo.buddyId, beginningTalkKey, true);

                // Returning here still runs the finally block, so the callback fires and the
                // progress is hidden, but no INSERTED event is posted.
                if (newTalks == null || newTalks.size() == 0)
                    return;

                logger.d("new talks.count: %d", newTalks.size());
                talks.addAll(newTalks);

                // 채팅 내용 중 첨부 이미지 다운로드
                int position = 0;
                // Walks the whole list, not only the new talks. Each position is the row's index
                // in `talks`, which is what downloadListener checks and passes to
                // notifyItemChanged.
                for (final TalkInfo talk: talks) {
                    // 첨부 이미지 채팅 처리
                    if (talk.talkType == 2 && "TALK_GOT_FILE".equals(StringUtil.getCsv(talk.message, 0))) {
                        String file = StringUtil.getCsv(talk.message, 2);

                        this.logger.d("첨부 이미지 다운로드 요청: %s, index: %d", file, position);
                        new Thread(new ImageDownloader(this.activityContext, file, position, this.downloadListener)).start();
                    }

                    position++;
                }
            }   // synchronized (talks)

            // The inserted range starts at the old size. For example, 10 existing talks and 3 new
            // ones give fromPosition 10 and itemCount 3.
            ListChangedEvent changedEvent = new ListChangedEvent(getClass(), ListChangedEvent.ActionType.INSERTED);
            changedEvent.setFromPosition(count);
            changedEvent.setItemCount(newTalks.size());
            EventBus.getDefault().post(changedEvent);

        } finally {
            // The callback always gets a success Result, even when nothing new was found.
            if (callback != null)
                callback.onResult(new Result(true));

            if (UiHelper.isMainThread())
                showProgress(false);
        }
    }

    /**
     * Returns the index of the first talk with this key, checked in list order while holding the
     * lock, or -1 if none has it.
     */
    private int indexOfTalk(int talkKey) {
        synchronized (talks) {
            int index = 0;

            for (TalkInfo info: talks) {
                if (info.talkKey == talkKey)
                    return index;

                index = index + 1;
            }

            return -1;
        }
    }

    public void onClickNick(View view) {
        // A buddyId of 0 has no profile, so tapping the nick or photo does nothing.
        if (this.talkInfo.buddyId != 0) {
            Intent intent = new Intent(this.activityContext, ProfileActivity.class);
            intent.putExtra("memberId", this.talkInfo.buddyId);
            intent.putExtra("caller", "talk");
            this.activityContext.startActivity(intent);
        }
    }

    public void onClickAttachMenu(View view) {
        // Cube, camera and album open child activities. Any other attach item, such as audio,
        // location or contact, only shows "coming soon".
        if (view.getId() == R.id.menuAttachmentCube) {
            this.onClickAttachCube(view);

        } else if (view.getId() == R.id.menuAttachmentCamera) {
            this.onClickAttachCamera(view);

        } else if (view.getId() == R.id.menuAttachmentGallery) {
            this.onClickAttachAlbum(view);

        } else {
            toast(R.string.coming_soon);
        }
    }

    /**
     * Type 0 opens AttachmentActivity with no "admin" extra, so the result is always posted under
     * the user's own memberId.
     */
    public void onClickAttachCamera(View view) {
        Intent intent = new Intent(this.activityContext, AttachmentActivity.class);
        intent.putExtra("receiver", this.talkInfo.buddyId);
        intent.putExtra("type", 0);
        startActivityForResult(intent, 1000);
    }

    /**
     * The result comes back to onActivityResult as request 1001, which records the number of cubes
     * sent.
     */
    public void onClickAttachCube(View view) {
        Intent intent = new Intent(this.activityContext, CubeGiftActivity.class);
        intent.putExtra("receiver", this.talkInfo.buddyId);
        startActivityForResult(intent, 1001);
    }

    /**
     * In admin mode a dialog asks whether to attach as the admin or as oneself, using the same
     * button order as onClickSend.
     */
    public void onClickAttachAlbum(View view) {
        // Reply to user
        if (this.app.isAdminMode()) {
            final DialogInterface.OnClickListener onAdmin = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAlbumAttachment(true);
                }
            };

            final DialogInterface.OnClickListener onMyself = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAlbumAttachment(false);
                }
            };

            final DialogInterface.OnClickListener onCancel = UiHelper.EMPTY_LISTENER;

            UiHelper.showAlertDialog(this.activityContext, this.getString(R.string.adm_reply_user_title), this.getString(R.string.adm_reply_user_message), onMyself, onAdmin, onCancel, this.getString(R.string.adm_me), this.getString(R.string.adm_admin), this.getString(android.R.string.cancel));

        } else {
            openAlbumAttachment(false);
        }
    }

    /**
     * Type 1 is the album. The "admin" extra (1 or 0) comes back in the result and decides the
     * sending memberId.
     */
    private void openAlbumAttachment(boolean sendAsAdmin) {
        Intent intent = new Intent(this.activityContext, AttachmentActivity.class);
        intent.putExtra("receiver", this.talkInfo.buddyId);
        intent.putExtra("type", 1);
        intent.putExtra("admin", sendAsAdmin ? 1 : 0);
        startActivityForResult(intent, 1000);
    }

    ////////////////////////////////////////////////////////////////////////
    // Emoji Keyboard

    private void setupEmojiFragment(boolean useSystemDefault) {
        // The "useSystemDefaults" flag is passed in the fragment's arguments. The fragment
        // replaces whatever is in the emojicons container.
        Bundle args = new Bundle();
        args.putBoolean("useSystemDefaults", useSystemDefault);
        getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, EmojiconsFragment.instantiate(this.activityContext, EmojiconsFragment.class.getName(), args)).commit();
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the emoji at the cursor of messageInput. That change fires afterTextChanged,
        // which shows the send button.
        EmojiconsFragment.input(this.messageInput, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Deletes one character from messageInput, as the keyboard backspace would.
        EmojiconsFragment.backspace(this.messageInput);
    }

    /////////////////////////////////////////////////////////////////////////
    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Exactly one of the send and attach buttons is visible: attach when the input is empty, send
     * otherwise.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // 입력 여부에 따라 전송/첨부 버튼 전환
        if (StringUtil.isEmpty(s.toString())) {
            this.query.id(R.id.ivEnter).gone();
            this.query.id(R.id.ivAttach).visible();

        } else {
            this.query.id(R.id.ivAttach).gone();
            this.query.id(R.id.ivEnter).visible();
        }
    }
}

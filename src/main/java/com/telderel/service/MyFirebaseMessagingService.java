/*
 * Dispatches data pushes by their "type" field. Depending on the type it fetches new chats, marks
 * a chat read, opens the login or cube screen, or shows a notice or link notification. It can also
 * store a notice as a local talk, send debug info, clear user data, ping the connection or fetch
 * cubes. For "chat", the service passes itself as the ResultCallback2 to TalkReceivingManager.
 * onResult then notifies about the newest unread message and re-runs the fetch while the result's
 * intExtra stays positive, with the repeats capped through retryCount. Unknown types are ignored.
 */
package com.telderel.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.common.helpers.AppLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telderel.R;
import com.telderel.activity.CubeActivity;
import com.telderel.activity.LoginByEmailActivity;
import com.telderel.background.CubeFetchThread;
import com.telderel.background.DebugInfoSender;
import com.telderel.callback.ResultCallback2;
import com.telderel.event.ChatConfirmedEvent;
import com.telderel.event.NoticeEvent;
import com.telderel.event.RefreshEvent;
import com.telderel.domain.NoticeMessage;
import com.telderel.domain.Result;
import com.telderel.domain.TalkInfo;
import com.telderel.session.ConnectionPinger;
import com.telderel.session.LoginManager;
import com.telderel.session.TalkReceivingManager;
import com.telderel.util.DateUtil;
import com.telderel.util.NotificationHelper;
import com.telderel.util.StringUtil;
import com.telderel.util.TalkMessageFormatter;
import com.telderel.global.AppVisibilityTracker;
import com.telderel.global.Application;
import com.androidquery.AQuery;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements ResultCallback2 {
    private final String chatType = "chat";
    private final String chatConfirmType = "chat-confirm";
    private final String loginType = "login";
    private final String iabConsumeType = "iab-consume";
    private final String noticeType = "notice";
    private final String webType = "web";
    private final String noticeTalkType = "notice-talk";
    private final String debugType = "debug";
    private final String clearType = "clear";
    private final String pingType = "ping";
    private final String cubeType = "cube";
    /**
     * Initialized at construction, so the Application singleton must already exist when the
     * messaging service is created.
     */
    private AppLogger logger = Application.getInstance().logger;
    /**
     * Counts consecutive re-fetches triggered from onResult; it is reset to 0 once a result stops
     * the chain, and it lives as long as this service instance.
     */
    private int retryCount = 0;
    private Context context;
    private SharedPreferences preferences;

    public MyFirebaseMessagingService() {
        // Notifications and activity starts below use the application's base context, not the
        // service itself.
        context = Application.getInstance().getBaseContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            logger.d("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            processMessage(remoteMessage.getData());
        }
    }

    public void processMessage(Map<String, String> datas) {
        String type = datas.get("type");
        String contents = datas.get("contents");
        int talkId;

        logger.d("MyFirebaseMessagingService.processMessage(context, type=%s)", new Object[]{type});

        if (chatType.equals(type)) {
            new TalkReceivingManager(this).run();

        } else if (chatConfirmType.equals(type)) {
            // A missing or non-numeric "chatId" makes parseInt throw NumberFormatException, so the
            // chat is neither marked nor announced.
            talkId = Integer.parseInt(datas.get("chatId"));
            Application.getInstance().database.setMessageChecked(talkId);
            EventBus.getDefault().post(new ChatConfirmedEvent(talkId));

        } else if (loginType.equals(type)) {
            String email = datas.get("email");
            openLoginScreen(email);

        } else if (iabConsumeType.equals(type)) {
            openCubeScreen();

        } else if (noticeType.equals(type)) {
            NoticeMessage message = NoticeMessage.getInstance(contents);
            if (message != null) {
                String noticeContents = message.getContents();
                logger.d("noticeContents: %s", new Object[]{noticeContents});
                // Notices flagged as login-only are shown only to a logged-in user; all other
                // notices are always shown.
                if (!message.isLogin() || LoginManager.getInstance().isLoggedIn()) {
                    new NotificationHelper(context).setNoticeNotification(noticeContents);
                }
            }

        } else if (webType.equals(type)) {
            if (contents != null) {
                if (!contents.startsWith("http://") && !contents.startsWith("https://") &&
                        !contents.startsWith("httpf://") && !contents.startsWith("httpsf://") &&
                        !contents.startsWith("market://")) {
                    contents = "http://" + contents;
                }
            }
            logger.d("url: %s", new Object[]{contents});

            if (contents != null && (contents.startsWith("httpf://") || contents.startsWith("httpsf://"))) {
                contents = contents.replace("f://", "://");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contents));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            } else {
                // Plain http, https and market links, and a null contents, go into a link
                // notification instead.
                new NotificationHelper(context).setHyperLinkNotification(contents);
            }

        } else if (noticeTalkType.equals(type)) {
            NoticeMessage message = NoticeMessage.getInstance(contents);
            if (message != null) {
                String noticeContents = message.getContents();
                logger.d("noticeContents: %s", new Object[]{noticeContents});

                // Stores the notice as a system talk (talkType 2) owned by the stored member id
                // (-1 if none). It uses the app name as nick, is marked unread and unsent, and
                // takes the notice's push id as its talk id.
                TalkInfo talk = new TalkInfo();
                talk.talkId = message.getPush_id();
                talk.memberId = preferences.getInt("memberId", -1);
                talk.nick = getString(R.string.app_name);
                talk.age = 0;
                talk.area = "";
                talk.talkType = 2;
                talk.message = noticeContents;
                talk.time = DateUtil.getDateTimeInUtc();
                talk.checked = 0;
                talk.sent = 0;
                Application.getInstance().database.addTalk(talk);

                new NotificationHelper(context).setTalkNotification(1);
            }

        } else if (debugType.equals(type)) {
            (new DebugInfoSender(context, contents)).start();

        } else if (clearType.equals(type)) {
            Application application = (Application) getApplication();
            application.clearApplicationUserData();

        } else if (pingType.equals(type)) {
            new ConnectionPinger().ping();

        } else if (cubeType.equals(type)) {
            new CubeFetchThread(context).start();

        }
    }

    @Override
    public void onResult(Result result) {
        logger.d("success: %s", new Object[]{Boolean.toString(result.success)});
        // Nothing is notified on a failed fetch, but the retry check below still runs.
        if (result.success) {
            int memberId = preferences.getInt("memberId", -1);
            Application application = Application.getInstance();
            int count = application.database.getNewMessageCount(memberId);
            logger.d("count: %d", count);
            if (count > 0) {
                TalkMessageFormatter formatter = new TalkMessageFormatter(context);
                TalkInfo talk = application.database.getNewMessage(memberId);
                // System talks (type 2) hold codes that the formatter turns into text; buddy talks
                // are shown as stored.
                String message = (talk.talkType == 2) ?
                        formatter.convertCodeToMessage(talk) : talk.message;
                Bitmap buddyPhoto = null;
                // 버디의 일반 메시지는 버디 사진(없으면 앱 아이콘), 시스템 메시지는 기본 프로필 사진
                if (talk.talkType != 2 && talk.buddyId != 0) {
                    if (!StringUtil.isEmpty(talk.photo)) {
                        // The cached thumbnail is looked up under the photo URL with "t" appended.
                        // When there is no photo or nothing is cached, the launcher icon is used.
                        buddyPhoto = (new AQuery(context)).getCachedImage(talk.photo + "t");
                    }
                    if (buddyPhoto == null) {
                        buddyPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                    }
                } else {
                    buddyPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_profile_photo);
                }

                // Both events below are posted whether or not a notification is shown.
                if (!AppVisibilityTracker.isAppVisible()) {
                    // 앱이 사용 가능 일 때는 알림창 없음
                    new NotificationHelper(application.getBaseContext())
                            .setTalkNotification(talk.nick, message, buddyPhoto, count);
                }

                EventBus.getDefault().post(new NoticeEvent(result.extra));
                EventBus.getDefault().post(new RefreshEvent(result.extra));
            }
        }

        int resultCode = result.intExtra;
        // A positive intExtra asks for another fetch. With the check at <= 3, up to four
        // re-fetches run in a row: at retryCount 3 it becomes 4 and fetches again, and the next
        // positive result sees 4 and resets to 0.
        if (resultCode > 0 && retryCount <= 3) {
            retryCount++;
            new TalkReceivingManager(this).run();
        } else {
            retryCount = 0;
        }
    }

    /**
     * Opens the email login screen with the address prefilled. REORDER_TO_FRONT brings an existing
     * instance forward, and NEW_TASK is required for a start from a service.
     */
    private void openLoginScreen(String email) {
        Intent intent = new Intent(Application.getInstance().getApplicationContext(), LoginByEmailActivity.class);
        intent.putExtra("email", email);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void openCubeScreen() {
        Intent intent = new Intent(Application.getInstance().getApplicationContext(), CubeActivity.class);
        // The cube screen receives "forceConsume" set to true.
        intent.putExtra("forceConsume", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}

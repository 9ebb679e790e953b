/*
 * Checks for unread talk messages on a background thread and shows them as a notification. run
 * first asks a TalkReceivingManager without a callback whether anything is new, passing the
 * constructor's listener, and only then runs a second manager with this object as callback so its
 * results come back to onResult. onResult builds a notification from the newest database message,
 * posts NoticeEvent and RefreshEvent, then keeps receiving while the result reports a positive
 * intExtra.
 */
package com.telderel.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.common.helpers.AppLogger;
import com.androidquery.AQuery;
import com.telderel.R;
import com.telderel.event.NoticeEvent;
import com.telderel.event.RefreshEvent;
import com.telderel.callback.NewTalkCallback;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.domain.TalkInfo;
import com.telderel.session.TalkReceivingManager;
import com.telderel.global.Application;
import com.telderel.util.NotificationHelper;
import com.telderel.util.StringUtil;
import com.telderel.util.TalkMessageFormatter;

import org.greenrobot.eventbus.EventBus;

public class TalkCheckThread extends Thread implements ResultCallback2 {

	private Application	   app;
	private AppLogger	   logger;
	private SharedPreferences prefs;
	private NewTalkCallback listener;
	private int			   retryCount = 0;


	public TalkCheckThread(NewTalkCallback listener) {
		app           = Application.getInstance();
		logger        = app.logger;
		this.listener = listener;
		prefs         = PreferenceManager.getDefaultSharedPreferences(app.getBaseContext());

		logger.d("TalkCheckThread()");
	}


	@Override
	public void run() {
		try {
			TalkReceivingManager talkReceivingManager = new TalkReceivingManager(null);

			if (talkReceivingManager.hasNewTalk(listener)) {
				talkReceivingManager = new TalkReceivingManager(this);
				talkReceivingManager.run();
			}
			logger.d("TalkCheckThread():: 종료");
		} catch (Exception e) {
		}
	}


	@Override
	public void onResult(Result result) {
		if (result.success) {
			int memberId = prefs.getInt("memberId", -1);

			Application app = Application.getInstance();
			Context     ctx = app.getBaseContext();
			// memberId falls back to -1 when preferences hold none; no notification is shown
			// unless the database counts new messages for that member.
			int        talkCnt = app.database.getNewMessageCount(memberId);

			if (talkCnt > 0) {
				String      msg = "";
				Bitmap      bm = null;
				TalkMessageFormatter formatter = new TalkMessageFormatter(ctx);

				TalkInfo latest = app.database.getNewMessage(memberId);
				// For talkType 2 the text comes from the formatter and the icon is the profile
				// placeholder; other types use the stored message and the sender's cached
				// thumbnail.
				if (latest.talkType == 2)
					msg = formatter.convertCodeToMessage(latest);
				else
					msg = latest.message;


				if (latest.talkType == 2) {
					bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_profile_photo);
				} else {
					if (!StringUtil.isEmpty(latest.photo)) {
						AQuery aq = new AQuery(ctx);
						// Only the AQuery cache is read, keyed by the photo value plus "t";
						// nothing is fetched, so a miss falls back to the launcher icon.
						bm = aq.getCachedImage(latest.photo + "t");
					}

					if (bm == null) {
						bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);
					}
				}

				NotificationHelper noti = new NotificationHelper(app.getBaseContext());
				noti.setTalkNotification(latest.nick, msg, bm, talkCnt);
				EventBus.getDefault().post(new NoticeEvent(result.extra));
				EventBus.getDefault().post(new RefreshEvent(result.extra));
			}
		}

		// Trace: with retryCount 0 to 3 each pass increments it, so at most four extra receives
		// run; at 4, or once intExtra is 0, the else branch resets it to 0 for the next chain.
		if (result.intExtra > 0 && retryCount <= 3) {
			// 읽지 않은 톡이 남아 있다면 최대 4번까지만 반복 시도한다.
			retryCount++;
			TalkReceivingManager talkReceivingManager = new TalkReceivingManager(this);
			talkReceivingManager.run();
		} else {
			retryCount = 0;
		}
	}
}

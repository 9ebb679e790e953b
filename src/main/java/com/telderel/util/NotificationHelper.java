/*
 * Posts three kinds of status-bar notifications through the compat builder: a talk notification
 * that opens LauncherActivity, a notice that opens WebviewActivity with the notice text, and a
 * hyperlink notification that opens whatever app can view a URI. Each reads the same default
 * shared preferences to choose sound and vibration, and sound mode 3 follows the phone's current
 * ringer mode through the two private ringer checks. Talk notifications use one fixed ID, and
 * notice and hyperlink notifications share another, so a new post replaces the previous one in its
 * group.
 */
package com.telderel.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.telderel.R;
import com.telderel.activity.LauncherActivity;
import com.telderel.activity.WebviewActivity;

import java.util.Locale;

public class NotificationHelper {
	/**
	 * Supplies resources, preferences and system services for every method, and is held for the
	 * helper's whole lifetime.
	 */
	private Context context;
	
	public NotificationHelper(Context context) {
		this.context = context;
	}
	
	@SuppressWarnings("deprecation")
	public void setTalkNotification(int count) {
		// Fills the talk_noti_message format with the count in the default locale and uses the
		// launcher icon as the large image; passing num 0 means no badge number is set.
		setTalkNotification(
				context.getString(R.string.app_name), 
				String.format(Locale.getDefault(), context.getString(R.string.talk_noti_message), count), 
				BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher),
				0);
	}
	
	@SuppressWarnings("deprecation")
	public void setTalkNotification(String title, String message, Bitmap image, int num) {
		// The upper-case tag is lowered first so the single replace after it removes both
		// spellings, e.g. "a<BR>b<br>c" becomes "abc"; other casings such as <Br> stay in the
		// text.
		String msg = message.replace("<BR>", "<br>");
        msg = msg.replace("<br>", "");
        
        Intent intent = new Intent(context, LauncherActivity.class);
		intent.putExtra("action", 8000);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// With request code 0 and flags 0, an existing matching PendingIntent is reused with its
		// old extras, which holds here because these extras never change.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(title)
				.setContentText(StringUtil.isEmpty(msg) ? "" : StringUtil.fromHtml(msg))
				.setLargeIcon(image)
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(true)
				.setContentIntent(pIntent);
		
		// Counts of 0 or 1 show no number on the notification.
		if(num > 1) {
			builder.setNumber(num);
		}
		Notification notification = builder.build();
		// Lights are switched on through the public defaults field of the built notification, and
		// they stay on even when noti_enabled turns sound and vibration off.
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabledSound = pref.getBoolean("noti_enabled", true);
		if(enabledSound) {
			// The mode is stored as a string: 0 gives sound only, 1 vibration only, 2 both, 3
			// follows the ringer, and the default -1 gives neither; a non-numeric stored value
			// throws NumberFormatException out of this method.
			int ringMode = Integer.parseInt(pref.getString("noti_sound_mode", "-1"));
			boolean enabledRingtone = (ringMode == 3 && isRingerNormal(context));
			boolean enabledVibrate = (ringMode == 3 && isRingerVibrate(context));
			if(ringMode == 0 || ringMode == 2 || enabledRingtone){
				// Uses the ringtone URI stored in preferences, or the system default notification
				// sound when none is stored.
				notification.sound = Uri.parse(pref.getString("noti_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			}
			if(ringMode == 1 || ringMode == 2 || enabledVibrate){
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
		// With a fixed ID, a new talk notification replaces the one already shown instead of
		// stacking.
		NotificationManagerCompat.from(context).notify(68812226, notification);
	}
	
	@SuppressWarnings("deprecation")
	public void setNoticeNotification(String text) {
		String title = context.getString(R.string.notice);
		
		Intent intent = new Intent(context, WebviewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
	    intent.putExtra("cache", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

	    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
	    // WebviewActivity gets the newest text and not the text from an earlier notice.
	    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // build notification
	    Notification notification  = new NotificationCompat.Builder(context)
	    			 .setContentTitle(context.getString(R.string.app_name))
		             .setContentText(context.getString(R.string.notice))
		             .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
		             .setSmallIcon(R.drawable.ic_notification)
		             .setAutoCancel(true)
		             .setContentIntent(pIntent)
		             .build();

	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabledSound = pref.getBoolean("noti_enabled", true);
		if(enabledSound) {
			int ringMode = Integer.parseInt(pref.getString("noti_sound_mode", "-1"));
			boolean enabledRingtone = (ringMode == 3 && isRingerNormal(context));
			boolean enabledVibrate = (ringMode == 3 && isRingerVibrate(context));
			if(ringMode == 0 || ringMode == 2 || enabledRingtone){
				notification.sound = Uri.parse(pref.getString("noti_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			}
			if(ringMode == 1 || ringMode == 2 || enabledVibrate){
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
		
		// FLAG_NO_CLEAR keeps the notification through a clear-all, while auto-cancel still
		// removes it when tapped.
		notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
	    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // This ID is shared with setHyperLinkNotification, so either kind of notification replaces
	    // the other.
	    manager.notify(68812227, notification);
	}
	
	@SuppressWarnings("deprecation")
	public void setHyperLinkNotification(String uri) {
		// The system picks the activity that handles viewing this URI, for example a browser for
		// an http link.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

	    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // build notification
	    Notification notification  = new NotificationCompat.Builder(context)
	    			 .setContentTitle(context.getString(R.string.app_name))
		             .setContentText(context.getString(R.string.notice))
		             .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
		             .setSmallIcon(R.drawable.ic_notification)
		             .setAutoCancel(true)
		             .setContentIntent(pIntent)
		             .build();

	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabledSound = pref.getBoolean("noti_enabled", true);
		if(enabledSound) {
			int ringMode = Integer.parseInt(pref.getString("noti_sound_mode", "-1"));
			boolean enabledRingtone = (ringMode == 3 && isRingerNormal(context));
			boolean enabledVibrate = (ringMode == 3 && isRingerVibrate(context));
			if(ringMode == 0 || ringMode == 2 || enabledRingtone){
				notification.sound = Uri.parse(pref.getString("noti_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
			}
			if(ringMode == 1 || ringMode == 2 || enabledVibrate){
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
		
		notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
	    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    manager.notify(68812227, notification);
	}
	
	/**
	 * True only for RINGER_MODE_NORMAL; silent, vibrate and any other value give false.
	 */
	private boolean isRingerNormal(Context context) {
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch(manager.getRingerMode()) {
        case AudioManager.RINGER_MODE_NORMAL:
        	return true;
        case AudioManager.RINGER_MODE_SILENT:
        	return false;
        case AudioManager.RINGER_MODE_VIBRATE:
        	return false;
        default:
        	return false;
		}
	}
	
	/**
	 * True only in vibrate mode, so under sound mode 3 a silent ringer gives neither sound nor
	 * vibration.
	 */
	private boolean isRingerVibrate(Context context) {
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch(manager.getRingerMode()) {
        case AudioManager.RINGER_MODE_VIBRATE:
        	return true;
        default:
        	return false;
		}
	}
}

/*
 * Turns coded talk messages, comma-separated strings whose leading tokens name an event, into
 * localized display text, often HTML with links built from the APP_ID string. The first matching
 * branch wins and each test uses contains, so a pattern can match anywhere in the message and the
 * order of branches matters, as with the CHAT and TTIME charge patterns checked before the general
 * ITEM_CHARGED one. Field values are read by position through StringUtil.getCsv, and values placed
 * inside link markup are HTML-escaped first. A null talk or empty message gives null, and a
 * message matching no pattern gives a prompt to use the latest version.
 */
package com.telderel.util;

import android.content.Context;
import android.text.TextUtils;

import com.telderel.R;
import com.telderel.domain.TalkInfo;

import java.util.Locale;

public class TalkMessageFormatter {
	private Context context;
	
	public TalkMessageFormatter(Context context) {
		this.context = context;
	}
	
	public String convertCodeToMessage(TalkInfo talk) {
		String result = null;
		if(talk != null && !StringUtil.isEmpty(talk.message)) {
			String appId = context.getString(R.string.APP_ID);
			
			// Exact match, tested before the contains check below that would otherwise treat it as
			// a generic item use.
			if("ITEM_CONSUMED,CHAT".equals(talk.message)) {
				result = context.getResources().getString(R.string.talk_item_used);
			} else if(talk.message.contains("ITEM_CONSUMED,")) {
				// Field 1 is the item name, e.g. "ITEM_CONSUMED,Sticker" puts Sticker in place of
				// {1}.
				String itemName = StringUtil.getCsv(talk.message, 1);
				result = context.getResources().getString(R.string.item_used).replace("{1}", itemName);
			} else if(talk.message.contains("CUBE_CONSUMED,CHAT,")) {
				// Field 2 is the point amount, e.g. "CUBE_CONSUMED,CHAT,30" fills {1} with 30.
				String point = StringUtil.getCsv(talk.message, 2);
				result = context.getResources().getString(R.string.talk_cube_used).replace("{1}", point);
			} else if(talk.message.contains("ITEM_CHARGED,CHAT,")) {
				String point = StringUtil.getCsv(talk.message, 2);
				result = context.getResources().getString(R.string.talk_item_charged).replace("{1}", point);
			} else if(talk.message.contains("ITEM_CHARGED,TTIME,")) {
				String point = StringUtil.getCsv(talk.message, 2);
				result = context.getResources().getString(R.string.ttime_item_charged).replace("{1}", point);
			} else if(talk.message.contains("ITEM_CHARGED,")) {
				String point = StringUtil.getCsv(talk.message, 2);
				String itemName = StringUtil.getCsv(talk.message, 3);
				result = context.getResources().getString(R.string.item_charged).replace("{1}", itemName).replace("{2}", point);
			} else if(talk.message.contains("TTIME_GOT_MESSAGE,")) {
				String ttimeId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				String ttimeName = htmlEncode(StringUtil.getCsv(talk.message, 3));
				String link = String.format("<a href='%s://ttime/%s'>%s<br>%s://ttime/%s</a>", appId, ttimeId, ttimeName, appId, ttimeId);
				result = context.getResources().getString(R.string.ttime_got_message).replace("{1}", link);
			} else if(talk.message.contains("TTIME_MEMBER_JOINED,")) {
				String ttimeId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				// Member events use a fixed resource string as link text in place of a name from
				// the message, and the whole link is the result.
				String ttimeName = context.getResources().getString(R.string.ttime_joined_member);
				result = String.format("<a href='%s://ttime/%s'>%s<br>%s://ttime/%s</a>", appId, ttimeId, ttimeName, appId, ttimeId);
			} else if(talk.message.contains("TTIME_MEMBER_LEFT,")) {
				String ttimeId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				String ttimeName = context.getResources().getString(R.string.ttime_left_member);
				result = String.format("<a href='%s://ttime/%s'>%s<br>%s://ttime/%s</a>", appId, ttimeId, ttimeName, appId, ttimeId);
			} else if(talk.message.contains("TTIME_CANCELED,")) {
				String ttimeId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				String ttimeName = context.getResources().getString(R.string.ttime_canceled);
				result = String.format("<a href='%s://ttime/%s'>%s<br>%s://ttime/%s</a>", appId, ttimeId, ttimeName, appId, ttimeId);
			} else if(talk.message.contains("TTIME_REOPENED,")) {
				String ttimeId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				String ttimeName = context.getResources().getString(R.string.ttime_reopened);
				result = String.format("<a href='%s://ttime/%s'>%s<br>%s://ttime/%s</a>", appId, ttimeId, ttimeName, appId, ttimeId);
			} else if(talk.message.contains("TTIME_KICKED_OUT,")) {
				String ttimeId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				String ttimeName = context.getResources().getString(R.string.ttime_kickout_me);
				result = String.format("<a href='%s://ttime/%s'>%s<br>%s://ttime/%s</a>", appId, ttimeId, ttimeName, appId, ttimeId);
			} else if(talk.message.contains("FUN_GOT_MESSAGE,")) {
				// Same layout as the ttime message branch, with the fun path and field 3 as the
				// title.
				String funId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				String funTitle = htmlEncode(StringUtil.getCsv(talk.message, 3));
				String link = String.format("<a href='%s://fun/%s'>%s<br>%s://fun/%s</a>", appId, funId, funTitle, appId, funId);
				result = context.getResources().getString(R.string.fun_got_message).replace("{1}", link);
			} else if(talk.message.contains("FUN_LIKED,")) {
				String funId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				String funTitle = htmlEncode(StringUtil.getCsv(talk.message, 3));
				String link = String.format("<a href='%s://fun/%s'>%s<br>%s://fun/%s</a>", appId, funId, funTitle, appId, funId);
				result = context.getResources().getString(R.string.fun_liked).replace("{1}", link);
			} else if(talk.message.contains("NEW_FUN,")) {
				String funId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				String memberName = htmlEncode(StringUtil.getCsv(talk.message, 3));
				// The link text is only the address, while the escaped member name fills {1}
				// outside the anchor.
				String link = String.format("<a href='%s://fun/%s'>%s://fun/%s</a>", appId, funId, appId, funId);
				result = context.getResources().getString(R.string.fun_new).replace("{1}", memberName).replace("{2}", link);
			} else if(talk.message.contains("NEW_TTIME,")) {
				String ttimeId = htmlEncode(StringUtil.getCsv(talk.message, 1));
				String memberName = htmlEncode(StringUtil.getCsv(talk.message, 3));
				String link = String.format("<a href='%s://ttime/%s'>%s://ttime/%s</a>", appId, ttimeId, appId, ttimeId);
				result = context.getResources().getString(R.string.ttime_new).replace("{1}", memberName).replace("{2}", link);
			} else if(talk.message.contains("TALK_GOT_FILE,")) {
				// Compares field 1 with the talk's memberId to choose the sent-photo or
				// received-photo wording.
				int id = StringUtil.getCsvAsInt(talk.message, 1);
				result = context.getResources().getString(id == talk.memberId ? R.string.talk_sent_photo : R.string.talk_received_photo);
			} else if(talk.message.contains("CUBE_GIFT,")) {
				// Field 1 is the cube amount and field 3 the sender, placed into {2} and {1}.
				String cube = StringUtil.getCsv(talk.message, 1);
				String sender = StringUtil.getCsv(talk.message, 3);
				result = context.getResources().getString(R.string.talk_received_cube).replace("{1}", sender).replace("{2}", cube);
			} else if(talk.message.contains("PUSH_TEST")) {
				result = context.getResources().getString(R.string.push_test_done_title);
			} else if(talk.message.contains("RESTRICTION,")) {
				// Zero, negative or unreadable hours give an empty string instead of null;
				// otherwise the hours are converted to days by DateUtil and shown with one decimal
				// in the default locale.
				int restrictHours = StringUtil.getCsvAsInt(talk.message, 1);
				if(restrictHours <= 0) {
					result = "";
				} else {
					String processTitle = StringUtil.getCsv(talk.message, 2);
					result = context.getResources().getString(R.string.blocked_restriction).replace("{1}", processTitle).replace("{2}", String.format(Locale.getDefault(), "%.1f", DateUtil.getDaysFromHours(restrictHours)));
				}
			} else if(talk.message.contains("NOTICE")) {
				// Like PUSH_TEST, matched by contains without a comma.
				result = context.getResources().getString(R.string.please_check_notice);
			} else if(talk.message.contains("VISITOR,")) {
				// Field 2 is the visitor's name.
				String userName = StringUtil.getCsv(talk.message, 2);
				result = context.getResources().getString(R.string.talk_visitor).replace("{1}", userName);
			} else {
				// Any unrecognised code falls back to a prompt to update the app.
				result = context.getResources().getString(R.string.use_latest_version);
			}
		}
		
		return result;
	}
	
	/**
	 * Keeps a missing field as null, which String.format then prints as "null"; otherwise
	 * characters such as < and & are escaped.
	 */
	private static String htmlEncode(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
}

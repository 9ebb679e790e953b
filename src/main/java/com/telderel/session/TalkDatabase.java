/*
 * Keeps talks in a single SQLite table through SQLiteOpenHelper. Writers insert a talk, then
 * change its sent state and attach its server id as the send succeeds or fails. Readers build
 * unread counts, one summary row per talk room, and a chat's talk list. Every public method except
 * the three notice helpers is synchronized on this object, and those helpers call the synchronized
 * setNoticeChecked, so all database access goes through the instance lock. All list methods share
 * query, which maps rows back to TalkInfo by column name.
 */
package com.telderel.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telderel.domain.MemberInfo;
import com.telderel.domain.TalkInfo;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local store of talks. A talk room is the set of talks with one buddy.
 *
 * sent: 0 received, 1 sent, 2 waiting for the server, -1 failed.
 * checked: 1 once the receiver has read the talk.
 * Lists read for a chat screen also hold a date row (talkId -1, sent -2) before the first talk of
 * each local day.
 */
public class TalkDatabase extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "talk.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "talk";

	/**
	 * System talks whose first comma field is one of these codes are marked read together by the
	 * notice helpers below.
	 */
	private static final List<String> FUN_NOTICES = Arrays.asList("NEW_FUN", "FUN_LIKED");
	private static final List<String> TTIME_NOTICES = Arrays.asList("NEW_TTIME", "TTIME_MEMBER_JOINED",
			"TTIME_MEMBER_LEFT", "TTIME_CANCELED", "TTIME_REOPENED", "TTIME_KICKED_OUT");
	private static final List<String> COMMENT_NOTICES = Arrays.asList("FUN_GOT_MESSAGE", "TTIME_GOT_MESSAGE");

	public TalkDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// talkKey is the AUTOINCREMENT row id, so keys only grow, start at 1 and are never reused.
		// The list queries rely on key order as insertion order.
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ "talkKey INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "talkId INTEGER, memberId INTEGER, buddyId INTEGER, nick TEXT, age INTEGER, area TEXT, "
				+ "photo TEXT, message TEXT, talkType INTEGER, time TEXT, sent INTEGER, checked INTEGER, "
				+ "state INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	//==============================================================================================
	//     저장, 상태 변경
	//==============================================================================================
	/**
	 * @return the new talk's key
	 */
	public synchronized int addTalk(TalkInfo talk)
	{
		ContentValues values = new ContentValues();
		values.put("talkId", talk.talkId);
		values.put("memberId", talk.memberId);
		values.put("buddyId", talk.buddyId);
		values.put("nick", talk.nick);
		values.put("age", talk.age);
		values.put("area", talk.area);
		values.put("photo", talk.photo);
		values.put("message", talk.message);
		values.put("talkType", talk.talkType);
		values.put("time", talk.time);
		values.put("sent", talk.sent);
		values.put("checked", talk.checked);
		values.put("state", talk.state);
		// insert returns the row id, which equals talkKey for an INTEGER PRIMARY KEY column, or -1
		// when the insert fails. The value is then cast to int.
		return (int) getWritableDatabase().insert(TABLE, null, values);
	}

	public synchronized boolean existsTalk(int talkId)
	{
		Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE talkId = ?",
				new String[]{Integer.toString(talkId)});
		try {
			// True when any row carries this server id. Local rows not yet given one hold talkId
			// 0, as setSendingTalkStateToFail relies on.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	public synchronized boolean deleteTalk(int talkKey)
	{
		// True only when a row with that key was removed.
		return getWritableDatabase().delete(TABLE, "talkKey = ?", new String[]{Integer.toString(talkKey)}) > 0;
	}

	public synchronized void deleteTalkRoom(int buddyId)
	{
		// Removes every talk with this buddy, whatever its memberId.
		getWritableDatabase().delete(TABLE, "buddyId = ?", new String[]{Integer.toString(buddyId)});
	}

	public synchronized void setFailedMessage(int talkKey)
	{
		setSent(talkKey, -1);
	}

	public synchronized void setSucceededMessage(int talkKey)
	{
		setSent(talkKey, 1);
	}

	/**
	 * Gives a talk its server id.
	 */
	public synchronized void setMessageId(int talkKey, int talkId)
	{
		ContentValues values = new ContentValues();
		values.put("talkId", talkId);
		getWritableDatabase().update(TABLE, values, "talkKey = ?", new String[]{Integer.toString(talkKey)});
	}

	public synchronized void setMessageChecked(int talkId)
	{
		ContentValues values = new ContentValues();
		values.put("checked", 1);
		// Matches by server id, so every row carrying this talkId is marked, not just one.
		getWritableDatabase().update(TABLE, values, "talkId = ?", new String[]{Integer.toString(talkId)});
	}

	/**
	 * Talks still waiting for the server (sent 2, no server id yet) become failed.
	 */
	public synchronized void setSendingTalkStateToFail()
	{
		ContentValues values = new ContentValues();
		values.put("sent", -1);
		// Only rows at 2 that never got a server id change. For example, a row with sent 2 and
		// talkId 0 becomes -1, while a row at 2 that already has talkId 15 stays as it is.
		getWritableDatabase().update(TABLE, values, "sent = ? AND talkId = ?", new String[]{"2", "0"});
	}

	/**
	 * Not synchronized itself; both of its callers already hold the instance lock.
	 */
	private void setSent(int talkKey, int sent)
	{
		ContentValues values = new ContentValues();
		values.put("sent", sent);
		getWritableDatabase().update(TABLE, values, "talkKey = ?", new String[]{Integer.toString(talkKey)});
	}

	/**
	 * Copies a buddy's current nick, age and photo into the talks with them.
	 */
	public synchronized void updateMemberInfo(MemberInfo memberInfo)
	{
		ContentValues values = new ContentValues();
		values.put("nick", memberInfo.getNick());
		values.put("age", memberInfo.getAge());
		values.put("photo", memberInfo.getPhoto());
		// Matches by buddyId across all rooms with that buddy. Only nick, age and photo change;
		// area keeps its stored value.
		getWritableDatabase().update(TABLE, values, "buddyId = ?", new String[]{Integer.toString(memberInfo.getMemberId())});
	}

	//==============================================================================================
	//     조회
	//==============================================================================================
	/**
	 * The received talks the member hasn't read.
	 */
	public synchronized int getNewMessageCount(int memberId)
	{
		// Counts this member's received (sent 0), unread (checked 0) rows in all rooms, system
		// talks included.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE
				+ " WHERE memberId = ? AND sent = 0 AND checked = 0", new String[]{Integer.toString(memberId)});
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The latest received talk the member hasn't read, or null.
	 */
	public synchronized TalkInfo getNewMessage(int memberId)
	{
		// The highest talkKey means the talk stored last, which need not be the one with the
		// latest time.
		List<TalkInfo> talks = query("SELECT * FROM " + TABLE
				+ " WHERE memberId = ? AND sent = 0 AND checked = 0 ORDER BY talkKey DESC LIMIT 1",
				new String[]{Integer.toString(memberId)});
		return talks.isEmpty() ? null : talks.get(0);
	}

	/**
	 * One row per buddy, newest room first: the room's latest talk, with the number of talks in it
	 * the member hasn't read.
	 */
	public synchronized List<TalkInfo> getTalkRoomInfos(int memberId)
	{
		String member = Integer.toString(memberId);
		// The subquery takes the largest key per buddy for this member. Example: keys 3 and 7 with
		// buddy 5 and key 9 with buddy 8 give the rooms 9, then 7.
		List<TalkInfo> rooms = query("SELECT * FROM " + TABLE + " WHERE talkKey IN (SELECT MAX(talkKey) FROM " + TABLE
				+ " WHERE memberId = ? GROUP BY buddyId) ORDER BY talkKey DESC", new String[]{member});

		for (TalkInfo room : rooms) {
			// One extra count query per room fills newMessageCount, which query leaves unset, so n
			// rooms cost n+1 queries.
			Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE
					+ " WHERE memberId = ? AND buddyId = ? AND sent = 0 AND checked = 0",
					new String[]{member, Integer.toString(room.buddyId)});
			try {
				room.newMessageCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			} finally {
				cursor.close();
			}
		}
		return rooms;
	}

	/**
	 * The talks with a buddy from the given key on (-1 or 0: all), with a date row before the
	 * first talk of each day.
	 */
	public synchronized List<TalkInfo> getTalkInfos(int buddyId, int fromKey, boolean asc)
	{
		String buddy = Integer.toString(buddyId);
		// fromKey -1 or 0 returns every talk because keys start at 1. Only the ascending order
		// gets date rows; the descending list is returned as stored.
		List<TalkInfo> talks = query("SELECT * FROM " + TABLE + " WHERE buddyId = ? AND talkKey >= ? ORDER BY talkKey "
				+ (asc ? "ASC" : "DESC"), new String[]{buddy, Integer.toString(fromKey)});
		if (!asc) {
			return talks;
		}

		// the day of the talk shown before these
		String lastDay = null;
		// Reads the day of the talk just before fromKey, so a page that starts mid-day does not
		// repeat that day's date row. With no earlier talk, lastDay stays null and the first talk
		// gets a date row.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT time FROM " + TABLE
				+ " WHERE buddyId = ? AND talkKey < ? ORDER BY talkKey DESC LIMIT 1", new String[]{buddy, Integer.toString(fromKey)});
		try {
			if (cursor.moveToFirst()) {
				lastDay = DateUtil.getLocalDateStringFromUtc(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}

		List<TalkInfo> result = new ArrayList<>();
		for (TalkInfo talk : talks) {
			String day = DateUtil.getLocalDateStringFromUtc(talk.time);
			// Example: talks on days A, A, B with no earlier talk give [date A, talk, talk, date
			// B, talk]. When the converted day is null, no date row is added and lastDay is
			// unchanged.
			if (day != null && !day.equals(lastDay)) {
				TalkInfo dateRow = new TalkInfo();
				// A key and id of -1 with sent -2 mark a row that is not a stored talk; it exists
				// only in this list. It copies the time of the following talk so that it shows
				// that talk's day.
				dateRow.talkKey = -1;
				dateRow.talkId = -1;
				dateRow.sent = -2;
				dateRow.checked = 1;
				dateRow.memberId = talk.memberId;
				dateRow.buddyId = talk.buddyId;
				dateRow.time = talk.time;
				result.add(dateRow);
				lastDay = day;
			}
			result.add(talk);
		}
		return result;
	}

	//==============================================================================================
	//     새 소식(시스템 대화) 읽음 처리
	//==============================================================================================
	public boolean setNewFunNoticeChecked(long funId)
	{
		return setNoticeChecked(FUN_NOTICES, funId);
	}

	public boolean setNewTtimeNoticeChecked(long ttimeId)
	{
		return setNoticeChecked(TTIME_NOTICES, ttimeId);
	}

	/**
	 * The comment notices of a fun or a ttime.
	 */
	public boolean setNewCommentNoticeChecked(long parentId)
	{
		return setNoticeChecked(COMMENT_NOTICES, parentId);
	}

	/**
	 * Marks the unread system talks "<code>,<id>,..." of these codes and this id as read.
	 *
	 * @return whether any was unread
	 */
	private synchronized boolean setNoticeChecked(List<String> codes, long id)
	{
		// Loads all unread received system talks (talkType 2) and filters them here, because the
		// code and the id sit inside the message text.
		List<TalkInfo> notices = query("SELECT * FROM " + TABLE + " WHERE talkType = 2 AND sent = 0 AND checked = 0", null);
		int count = 0;
		for (TalkInfo notice : notices) {
			// Example: the message "NEW_FUN,42,..." with FUN_NOTICES and id 42 is marked read.
			// "NEW_FUN,420" is not, since the id field must equal "42" exactly.
			if (codes.contains(StringUtil.getCsv(notice.message, 0))
					&& Long.toString(id).equals(StringUtil.getCsv(notice.message, 1))) {
				ContentValues values = new ContentValues();
				values.put("checked", 1);
				// Each update affects at most one row, so count ends as the number of notices
				// marked.
				count += getWritableDatabase().update(TABLE, values, "talkKey = ?", new String[]{Integer.toString(notice.talkKey)});
			}
		}
		return count > 0;
	}

	private List<TalkInfo> query(String sql, String[] args)
	{
		List<TalkInfo> talks = new ArrayList<>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				TalkInfo talk = new TalkInfo();
				// Columns are found by name, so callers must select every column, as SELECT * does
				// in all of them.
				talk.talkKey = cursor.getInt(cursor.getColumnIndex("talkKey"));
				talk.talkId = cursor.getInt(cursor.getColumnIndex("talkId"));
				talk.memberId = cursor.getInt(cursor.getColumnIndex("memberId"));
				talk.buddyId = cursor.getInt(cursor.getColumnIndex("buddyId"));
				talk.nick = cursor.getString(cursor.getColumnIndex("nick"));
				talk.age = cursor.getInt(cursor.getColumnIndex("age"));
				talk.area = cursor.getString(cursor.getColumnIndex("area"));
				talk.photo = cursor.getString(cursor.getColumnIndex("photo"));
				talk.message = cursor.getString(cursor.getColumnIndex("message"));
				talk.talkType = cursor.getInt(cursor.getColumnIndex("talkType"));
				talk.time = cursor.getString(cursor.getColumnIndex("time"));
				talk.sent = cursor.getInt(cursor.getColumnIndex("sent"));
				talk.checked = cursor.getInt(cursor.getColumnIndex("checked"));
				talk.state = cursor.getInt(cursor.getColumnIndex("state"));
				talks.add(talk);
			}
		} finally {
			// Closed in finally, so the cursor is released even when mapping a row throws.
			cursor.close();
		}
		return talks;
	}
}

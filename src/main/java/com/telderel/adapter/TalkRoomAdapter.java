/*
 * Shows the talk-room list as ListView rows, each with the buddy's nick and age, photo, relative
 * time, last message and unread count. Tapping a row opens TalkActivity with its TalkInfo, and
 * tapping the photo opens ProfileActivity for that buddy. A long press asks to delete the room,
 * which is removed from the app database, and then the ItemClickListener is told. Clicks are wired
 * by method name through AQuery, so the handler names and signatures must stay as they are.
 */
package com.telderel.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.telderel.R;
import com.telderel.activity.ProfileActivity;
import com.telderel.activity.TalkActivity;
import com.telderel.listener.ItemClickListener;
import com.telderel.domain.TalkInfo;
import com.telderel.global.Application;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;
import com.telderel.util.TalkMessageFormatter;
import com.androidquery.AQuery;
import com.common.helpers.UiHelper;

import java.util.ArrayList;

public class TalkRoomAdapter extends ArrayAdapter<TalkInfo> implements View.OnClickListener {

    /**
     * Called after a room is deleted so the owner can reload the list. It may be null.
     */
    private ItemClickListener listener;
    private Context context;
    private int layoutResId;
    /**
     * Recreated on every getView for the row being bound, so it only ever points at the last row
     * drawn.
     */
    private AQuery query;

    public TalkRoomAdapter(Context context, int layoutResId, ArrayList<TalkInfo> talkList, ItemClickListener listener) {
        super(context, layoutResId, talkList);
        this.context = context;
        this.layoutResId = layoutResId;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;

        if (convertView == null) {
            view = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
            vi.inflate(layoutResId, view, true);
        } else {
            view = (LinearLayout) convertView;
        }

        if (getCount() != 0) {
            TalkInfo item = getItem(position);

            query = new AQuery(view);
            // buddyId 0 marks a row for the app itself: it gets the default photo and the app
            // name, and the profile placeholder is hidden.
            if (item.buddyId == 0) {
                query.id(R.id.ivPhoto).image(R.drawable.ic_profile_photo);
                query.id(R.id.llProfilePhoto).gone();
            } else if (item.photo == null) {
                query.id(R.id.llProfilePhoto).visible();
            } else {
                // Loads item.photo with "t" appended, with memory cache off, file cache on and a
                // fallback drawable.
                query.id(R.id.ivPhoto).image(item.photo + "t", false, true, 0, R.drawable.photo_box_female);
                query.id(R.id.llProfilePhoto).gone();
            }

            String nick = "";
            if (item.buddyId == 0) {
                nick = context.getString(R.string.app_name);
            } else {
                // The nick falls back to "N" plus buddyId, and the age is added in brackets only
                // when positive. For example, an empty nick with buddyId 7 and age 0 gives "N7()",
                // and then "N7" after the "()" is removed.
                nick = (StringUtil.isEmpty(item.nick) ? "N" + Integer.toString(item.buddyId) : item.nick) + "(" + (item.age <= 0 ? "" : Integer.toString(item.age)) + ")";
                nick = nick.replace("()", "");
            }
            query.id(R.id.tvNick).text(nick);
            query.id(R.id.ivPhoto).tag(item).clicked(this, "onClickNick");
            query.id(R.id.llProfilePhoto).tag(item).clicked(this, "onClickNick");

            String time = "";
            // Relative time is shown at minute resolution. Anything older than a week is shown as
            // an absolute date.
            if (!StringUtil.isEmpty(item.time))
                time = DateUtils.getRelativeDateTimeString(context, DateUtil.getLocalDateTimeFromUtc(item.time).getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
            query.id(R.id.tvTime).text(time);

            TalkMessageFormatter formatter = new TalkMessageFormatter(getContext());
            String message;
            if (item.talkType == 2) {
                message = formatter.convertCodeToMessage(item);
            } else {
                message = item.message;
            }

            query.id(R.id.tvMessage).text(StringUtil.isEmpty(message) ? "" : StringUtil.fromHtml(message));
            // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift
            // between read and unread rows.
            if (item.newMessageCount > 0) {
                query.id(R.id.tvNewMessage).text(Integer.toString(item.newMessageCount)).visible();
                query.id(R.id.ivNewMessage).text(item.message).visible();
            } else {
                query.id(R.id.tvNewMessage).invisible();
                query.id(R.id.ivNewMessage).invisible();
            }

            // AQuery binds these handlers by method name through reflection, so onClicked and
            // onLongClicked must stay public and take a View.
            query.id(R.id.llContents).tag(item).longClicked(this, "onLongClicked").clicked(this, "onClicked");
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // A click handled through the listener interface goes straight to the delete confirmation
        // for the tagged item.
        TalkInfo talkInfo = (TalkInfo)view.getTag();
        confirmDelete(talkInfo);
    }

    public void onClickNick(View view) {
        TalkInfo talkInfo = (TalkInfo)view.getTag();
        // The app's own row (buddyId 0) has no profile to open.
        if (talkInfo.buddyId != 0) {
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("memberId", talkInfo.buddyId);
            intent.putExtra("caller", "talkRoom");
            context.startActivity(intent);
        }
    }

    public void onClicked(View view) {
        TalkInfo talkInfo = (TalkInfo)view.getTag();
        Intent intent = new Intent(context, TalkActivity.class);
        intent.putExtra("talkInfo", talkInfo);
        context.startActivity(intent);
    }

    public void onLongClicked(View view) {
        TalkInfo talkInfo = (TalkInfo)view.getTag();
        confirmDelete(talkInfo);
    }

    /**
     * On yes, the room is deleted by buddyId through the Application database and then the
     * listener is told. The dialog uses the themed context taken from Application.
     */
    private void confirmDelete(final TalkInfo talkInfo) {
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                Application.getInstance().database.deleteTalkRoom(talkInfo.buddyId);
                if (listener != null)
                    listener.onClickItem();
            }
        };
        UiHelper.showAlertDialog(Application.getInstance().getThemeContext(context), R.string.confirm_delete_talk_room_title,
                R.string.confirm_delete_talk_room, deleteListener, UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R.string.no);
    }
}

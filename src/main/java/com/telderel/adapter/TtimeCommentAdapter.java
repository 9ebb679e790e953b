/*
 * Shows comments in a list and lets the reader act on them: tapping the sender opens a profile,
 * tapping the text posts a reply event, and the edit icon opens a menu to edit or delete. getView
 * creates or recycles a row and hands it to its CommentViewHolder, whose bind fills the views from
 * one Comment. Edits and deletes go to CommentApi behind a dialog; their results appear as toasts
 * and are announced as CommentEvents on the default EventBus, which leaves list changes to the
 * event's subscribers.
 */
package com.telderel.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.common.helpers.AppLogger;
import com.common.helpers.UiHelper;
import com.telderel.R;
import com.telderel.activity.ProfileActivity;
import com.telderel.api.CommentApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Comment;
import com.telderel.domain.Result;
import com.telderel.event.CommentEvent;
import com.telderel.global.Application;
import com.telderel.session.LoginManager;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter for comment rows. Each row is a LinearLayout that wraps the inflated item layout and
 * carries its CommentViewHolder as the view tag.
 */
public class TtimeCommentAdapter extends ArrayAdapter<Comment> {

    /**
     * The context given at construction, used for strings, profile intents, popup menus and
     * dialogs.
     */
    private Context context;
    /**
     * The item layout inflated into each new row; it must contain every view id the holder looks
     * up.
     */
    private int layoutResId;
    private AppLogger logger;

    /**
     * The list goes to ArrayAdapter, which supplies getCount and getItem from it.
     */
    public TtimeCommentAdapter(Context context, int layoutResourceId, List<Comment> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.layoutResId = layoutResourceId;
        logger = Application.getInstance().logger;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        CommentViewHolder viewHolder;

        if (convertView == null) {
            // The item layout is inflated into this wrapper with attachToRoot true, so the wrapper
            // is the row view that gets handed back for recycling.
            view = new LinearLayout(getContext());

            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater layout = (LayoutInflater) getContext().getSystemService(inflater);
            layout.inflate(layoutResId, view, true);

            // The holder looks up its views once here, and a recycled row reuses them.
            viewHolder = new CommentViewHolder(view);
            view.setTag(viewHolder);
        } else {
            // A recycled row is assumed to be a wrapper made above, so both the cast and the tag's
            // holder type depend on that.
            view = (LinearLayout) convertView;
            viewHolder = (CommentViewHolder) view.getTag();
        }

        // The count check keeps getItem from running on an empty adapter; the row is then returned
        // unfilled.
        if (getCount() > 0) {
            viewHolder.bind(getItem(position));
        }

        return view;
    }

    /**
     * One holder per row handles taps on the profile area, the nick, the message and the edit
     * icon, plus popup menu picks. Its comment field is replaced on every bind, so taps always act
     * on the comment bound last.
     */
    private class CommentViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        /**
         * Lookups through this AQuery are scoped to this row's view, so views.id(...) finds ids
         * within the row only.
         */
        private AQuery views;
        private Comment comment;
        /**
         * isAdminMode() is asked on every bind, so a change shows once rows are bound again.
         */
        private Application app = Application.getInstance();

        private TextView nick, time, message;
        private ImageView editButton;

        private CommentViewHolder(View view) {
            views = new AQuery(view);

            // btProfile must be a LinearLayout in the item layout, or this cast throws.
            LinearLayout profileButton = (LinearLayout) view.findViewById(R.id.btProfile);
            profileButton.setOnClickListener(this);

            nick = (TextView) view.findViewById(R.id.tvNick);
            nick.setOnClickListener(this);
            time = (TextView) view.findViewById(R.id.tvTime);
            message = (TextView) view.findViewById(R.id.tvMessage);
            message.setOnClickListener(this);

            editButton = (ImageView) view.findViewById(R.id.ivEdit);
            editButton.setOnClickListener(this);
        }

        /**
         * bind must run before any tap, since every handler reads the comment field it sets.
         */
        void bind(Comment comment) {
            this.comment = comment;

            // A sender of 0 is shown as the app itself: the default photo and the app name as
            // nick. openProfile ignores such comments.
            if (comment.getSender() == 0) {
                views.id(R.id.ivPhoto).image(R.drawable.ic_profile_photo);
                views.id(R.id.llProfilePhoto).gone();
            } else if (comment.getPhoto() == null) {
                // Without a photo URL only the placeholder layout is shown; ivPhoto is not changed
                // here.
                views.id(R.id.llProfilePhoto).visible();
            } else {
                // A "t" is appended to the photo URL before loading. AQuery arguments: no memory
                // cache, file cache on, no target width, and photo_box_female as the fallback.
                views.id(R.id.ivPhoto).image(comment.getPhoto() + "t",
                        false, true, 0, R.drawable.photo_box_female);
                views.id(R.id.llProfilePhoto).gone();
            }

            nick.setText(comment.getSender() == 0 ? context.getString(R.string.app_name) : comment.getSenderNick());

            // Created time is UTC and is converted to local time first. The resolution is one
            // minute, and anything older than a week shows as a date instead of a relative phrase.
            String relativeTime = DateUtils.getRelativeDateTimeString(getContext(),
                    DateUtil.getLocalDateTimeFromUtc(comment.getCreated()).getTime(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
            time.setText(relativeTime);

            String msg = comment.getMessage();
            // The receiver's nick is prefixed in blue only when a receiver is set and a message that
            // does not already hold the colour tag followed directly by the receiver's id.
            if(comment.getReceiver() > 0 && msg != null
                    && !msg.contains("<font color=\"#0091EA\">" + comment.getReceiver())){
                // Example: receiver 7, nick "Neo" and message "hi" give a blue "Neo" followed by "
                // hi".
                msg = "<font color=\"#0091EA\">" + comment.getReceiverNick() + "</font> " + msg;
            }
            if (!StringUtil.isEmpty(msg)) {
                // HTML ignores raw newlines, so they become <br>. "\n " is replaced first so the
                // space after a line break is dropped too, e.g. "a\n b" becomes "a<br>b".
                msg = msg.replace("\n ", "<br>").replace("\n", "<br>");
            }
            // An empty or null message sets an empty text, so a recycled row shows nothing of its
            // old comment.
            message.setText(StringUtil.isEmpty(msg) ? "" : StringUtil.fromHtml(msg));

            // Make the app's own fun and ttime links inside the message clickable
            final String APP_ID = context.getString(R.string.APP_ID);
            // The greedy .* reaches the last digit on the same line, so after "://fun/" a text
            // such as "12 ok 3" is linked as a whole, not just "12".
            final Pattern patternFun = Pattern.compile(APP_ID + ":\\/\\/fun\\/.*[0-9]");
            final Pattern patternTtime = Pattern.compile(APP_ID + ":\\/\\/ttime\\/.*[0-9]");
            Linkify.TransformFilter tf = new Linkify.TransformFilter() {
                @Override
                public String transformUrl(Matcher matcher, String s) {
                    // Neither pattern has a capturing group, so groupCount() is 0 and the matched
                    // text s becomes the link unchanged.
                    return matcher.groupCount() > 0 ? matcher.group(0) : s;
                }
            };
            Linkify.MatchFilter mf = new Linkify.MatchFilter() {
                @Override
                public boolean acceptMatch(CharSequence charSequence, int i, int i1) {
                    // Every match is linked; neither its position nor the text around it is
                    // checked.
                    return true;
                }
            };
            // This must run after setText, since it adds link spans to the text already in the
            // view. The second call adds to the links from the first.
            Linkify.addLinks(message, patternFun, APP_ID +"://", mf, tf);
            Linkify.addLinks(message, patternTtime, APP_ID +"://", mf, tf);

            // The icon appears for own comments and in admin mode. For others' comments the menu
            // then has only Delete and Cancel.
            editButton.setVisibility(comment.isMine() || app.isAdminMode() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // One listener serves all four views and dispatches on the tapped view's id.
            switch (v.getId()) {
                case R.id.btProfile:
                case R.id.tvNick:
                    openProfile();
                    break;
                case R.id.tvMessage:
                    sendReply();
                    break;
                case R.id.ivEdit:
                    // The holder's comment is passed so the menu captures the comment bound at
                    // this moment.
                    showMenu(v, comment);
                    break;
                default:
                    break;
            }
        }

        private void openProfile() {
            // Comments from sender 0 have no profile, so taps on their nick or photo do nothing.
            if (comment.getSender() != 0) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("memberId", comment.getSender());
                intent.putExtra("caller", "commentList");
                context.startActivity(intent);
            }
        }

        /**
         * Replies are offered only to a logged-in member and never to their own comment. The REPLY
         * event leaves composing to its listeners.
         */
        private void sendReply() {
            if (LoginManager.getInstance().getMemberDetails() != null
                    && LoginManager.getInstance().getMemberDetails().getMemberId() != comment.getSender()) {
                EventBus.getDefault().post(new CommentEvent(CommentEvent.CommentEventType.REPLY, comment));
            }
        }

        private void showMenu(View v, Comment comment) {
            // A tap on the icon before any bind leaves comment null, and then no menu opens.
            if (comment != null) {
                Intent intent = new Intent();
                // The comment travels in each item's Intent and is read back in onMenuItemClick.
                // Ids: 1 edit (own only), 2 delete, 3 cancel. Cancel only closes the menu.
                intent.putExtra("comment", comment);

                PopupMenu pm = new PopupMenu(context, v);
                if (comment.isMine())
                    pm.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.edit).setIntent(intent);
                pm.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.delete).setIntent(intent);
                // Cancel carries the intent too, so onMenuItemClick returns true for it rather
                // than false.
                pm.getMenu().add(Menu.NONE, 3, Menu.NONE, android.R.string.cancel).setIntent(intent);

                pm.setOnMenuItemClickListener(this);
                pm.show();
            }
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            // Returns true for every item carrying a comment, including cancel.
            Comment comment = (Comment) item.getIntent().getSerializableExtra("comment");
            // The comment comes from the item, not the holder field, so a pick acts on the comment
            // the menu was opened for even if the row was rebound meanwhile. An item without one
            // returns false.
            if (comment == null)
                return false;
            else {
                if (item.getItemId() == 1) editComment(comment);
                else if (item.getItemId() == 2) deleteComment(comment);
            }

            return true;
        }

        private void editComment(final Comment comment) {
            // Without a message, no dialog is shown.
            if (!StringUtil.isEmpty(comment.getMessage())) {
                // The input field is created in code and placed into the dialog by UiHelper.
                final EditText edit = new EditText(context);
                edit.setText(comment.getMessage());
                // The cursor is placed after the last character, so typing appends to the old
                // text.
                edit.setSelection(comment.getMessage().length());

                DialogInterface.OnClickListener dli = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh CommentApi is created for each confirmed edit.
                        CommentApi api = new CommentApi();
                        ResultCallback2 callback = new ResultCallback2() {
                            @Override
                            public void onResult(Result result) {
                                if (result.success) {
                                    UiHelper.showToast(context, R.string.fun_comment_edit_success, Toast.LENGTH_SHORT);
                                    // The new text is read again from the dialog's EditText when
                                    // the answer arrives and copied into the shown comment, then
                                    // EDIT lets subscribers redraw it.
                                    comment.setMessage(edit.getText().toString());
                                    EventBus.getDefault().post(new CommentEvent(CommentEvent.CommentEventType.EDIT, comment));
                                }
                                else {
                                    // "not_login" gets a login message. Any other failure gets the
                                    // generic edit error.
                                    if ("not_login".equals(result.reason)) {
                                        UiHelper.showToast(context, R.string.error_not_login, Toast.LENGTH_LONG);
                                    } else {
                                        UiHelper.showToast(context, R.string.fun_comment_edit_fail, Toast.LENGTH_LONG);
                                    }
                                }
                            }
                        };

                        // The edit is sent on a clone, so the displayed comment keeps its old text
                        // unless the server reports success.
                        Comment c = comment.clone();
                        c.setMessage(edit.getText().toString());
                        // The callback later updates the original comment, not this clone.
                        api.edit(c, callback);
                    }
                };

                // OK runs dli, which sends the edit; Cancel uses the empty listener and sends
                // nothing. The title is the edit label and the message text is empty.
                UiHelper.showCustomDialog(context, context.getString(R.string.fun_comment_edit), "", edit,
                        dli, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
            }
        }

        private void deleteComment(final Comment comment) {
            // This listener runs only on Yes; No uses the empty listener.
            DialogInterface.OnClickListener dli = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommentApi api = new CommentApi();
                    ResultCallback2 callback = new ResultCallback2() {
                        @Override
                        public void onResult(Result result) {
                            if (result.success) {
                                UiHelper.showToast(context, R.string.fun_comment_delete_success, Toast.LENGTH_SHORT);
                                EventBus.getDefault().post(new CommentEvent(CommentEvent.CommentEventType.DELETE, comment));
                            } else {
                                if ("not_login".equals(result.reason)) {
                                    UiHelper.showToast(context, R.string.error_not_login, Toast.LENGTH_LONG);
                                } else {
                                    UiHelper.showToast(context, R.string.fun_comment_delete_fail, Toast.LENGTH_LONG);
                                }
                            }
                        }
                    };
                    // Deletion is by comment id only, while the whole comment travels in the
                    // DELETE event.
                    api.delete(comment.getCommentId(), callback);
                }
            };
            // Nothing is deleted until the user confirms. On success only a DELETE event is
            // posted, and this adapter does not remove the row itself.
            UiHelper.showAlertDialog(context, R.string.fun_comment_delete, R.string.fun_comment_confirm_delete, dli,
                    UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R.string.no);
        }
    }
}

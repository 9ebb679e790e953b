/*
 * Shows comments in a RecyclerView and handles taps on them. onBindViewHolder passes each Comment
 * to its holder's build, which fills the photo, nick, relative time and an HTML message with
 * in-app links, and shows the edit icon for the viewer's own comments or in admin mode. A tap on
 * the nick or profile area opens the sender's profile, and a tap on the message posts a REPLY
 * event. The edit icon opens a menu whose choices go through CommentApi and post EDIT or DELETE
 * events on success. A tap elsewhere on the row opens CommentActivity.
 */
package com.telderel.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.telderel.activity.CommentActivity;
import com.telderel.activity.ProfileActivity;
import com.telderel.api.CommentApi;
import com.telderel.event.CommentEvent;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Comment;
import com.telderel.domain.Result;
import com.telderel.global.Application;
import com.telderel.session.LoginManager;
import com.telderel.util.DateUtil;
import com.telderel.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RecyclerView adapter for comments. Holders use the adapter's context for strings, dialogs and
 * starting activities.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    /**
     * onBindViewHolder reads this list by index and getItemCount takes its size. Changes to it
     * appear only after the adapter is notified.
     */
    private List<Comment> comments;
    private Context context;
    private AppLogger logger;

    public CommentAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
        logger = Application.getInstance().logger;
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        /**
         * build sets this each time the holder is bound, and every click handler acts on this
         * current comment.
         */
        private Comment comment;
        private CommentAdapter adapter;
        private final View itemView;
        private AQuery viewHelper;
        private TextView nickView;
        private TextView timeView;
        private TextView messageView;
        private ImageView editIcon;
        private Application application;
        private Context context;

        public CommentViewHolder(View v, CommentAdapter adapter) {
            super(v);
            itemView = v;
            this.adapter = adapter;
            this.context = adapter.context;
            this.application = Application.getInstance();
            viewHelper = new AQuery(v);

            ((LinearLayout)v.findViewById(R.id.btProfile)).setOnClickListener(this);
            nickView = (TextView)v.findViewById(R.id.tvNick);
            // The nick, message, edit icon and profile button each send their taps to onClick, so
            // those taps do not reach the row listener set in onBindViewHolder.
            nickView.setOnClickListener(this);
            timeView = (TextView)v.findViewById(R.id.tvTime);
            messageView = (TextView)v.findViewById(R.id.tvMessage);
            messageView.setOnClickListener(this);
            editIcon = (ImageView)v.findViewById(R.id.ivEdit);
            editIcon.setOnClickListener(this);
        }

        public void build(Comment comment) {
            this.comment = comment;

            // Sender 0 marks a comment from the app itself, which gets the default photo and the
            // app name as nick. A missing photo shows the placeholder layout. Otherwise the
            // thumbnail URL (photo plus "t") loads without memory cache but with file cache, with
            // photo_box_female as the fallback.
            if (comment.getSender() == 0) {
                viewHelper.id(R.id.ivPhoto).image(R.drawable.ic_profile_photo);
                viewHelper.id(R.id.llProfilePhoto).gone();
            }
            else if (comment.getPhoto() == null) {
                viewHelper.id(R.id.llProfilePhoto).visible();
            }
            else {
                viewHelper.id(R.id.ivPhoto).image(comment.getPhoto() + "t", false, true, 0, R.drawable.photo_box_female);
                viewHelper.id(R.id.llProfilePhoto).gone();
            }

            nickView.setText((comment.getSender() == 0) ? context.getString(R.string.app_name) : comment.getSenderNick());

            // The time is set only when the UTC created string parses. It reads as relative time
            // at minute resolution, and past a week DateUtils shows an absolute date and time
            // instead.
            if (!StringUtil.isEmpty(comment.getCreated()) &&
                    DateUtil.getLocalDateTimeFromUtc(comment.getCreated()) != null) {
                CharSequence when = DateUtils.getRelativeDateTimeString(
                        context,
                        DateUtil.getLocalDateTimeFromUtc(comment.getCreated()).getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.WEEK_IN_MILLIS,
                        0);
                timeView.setText(when.toString());
            }

            String message = comment.getMessage();
            // A comment counts as a reply if it has a receiver id above 0 or a receiver nick. The
            // colored nick prefix is added only to the displayed text, and it is skipped when the
            // stored message already contains the same font tag and nick.
            boolean isReplyTo = comment.getReceiver() > 0 || !StringUtil.isEmpty(comment.getReceiverNick());
            if (isReplyTo && message != null && !message.contains("<font color=\"#0091EA\">" + comment.getReceiverNick())) {
                message = "<font color=\"#0091EA\">" + comment.getReceiverNick() + "</font> " + message;
            }

            if (!StringUtil.isEmpty(message)) {
                // "\n " is replaced before "\n", so a newline and the space after it become one
                // break: "hi\n there" gives "hi<br>there".
                message = message.replace("\n ", "<br>").replace("\n", "<br>");
            }
            messageView.setText(StringUtil.isEmpty(message) ? "" : StringUtil.fromHtml(message));

            String scheme = context.getString(R.string.APP_ID);

            Pattern patternFun = Pattern.compile(scheme + ":\\/\\/fun\\/.*[0-9]");
            Pattern patternTtime = Pattern.compile(scheme + ":\\/\\/ttime\\/.*[0-9]");

            Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
                @Override
                public String transformUrl(Matcher m, String url) {
                    // Neither pattern has a capture group, so groupCount() is 0 and the url is
                    // returned exactly as matched.
                    if (m.groupCount() > 0) {
                        return m.group(0);
                    }
                    else {
                        return url;
                    }
                }
            };
            Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
                @Override
                public boolean acceptMatch(CharSequence s, int start, int end) {
                    return true;
                }
            };

            Linkify.addLinks(messageView, patternFun, scheme + "://", matchFilter, transformFilter);
            Linkify.addLinks(messageView, patternTtime, scheme + "://", matchFilter, transformFilter);

            // The icon shows on the viewer's own comments and on every comment in admin mode.
            // Otherwise it is hidden, recycled holders included.
            editIcon.setVisibility(this.comment.isMine() || application.isAdminMode() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvNick:
                case R.id.btProfile:
                    openProfile();
                    break;
                case R.id.tvMessage:
                    replyToComment();
                    break;
                case R.id.ivEdit:
                    showPopupMenu(v, comment);
                    break;
            }
        }

        /**
         * Only members with a sender above 0 have a profile, so a tap on an app comment does
         * nothing.
         */
        private void openProfile() {
            if (comment.getSender() > 0) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("memberId", comment.getSender());
                intent.putExtra("caller", "commentList");
                context.startActivity(intent);
            }
        }

        private void replyToComment() {
            // A REPLY event is posted only when a member is logged in and the comment is not their
            // own. It carries the tapped comment to EventBus subscribers.
            if (LoginManager.getInstance().getMemberDetails() != null &&
                    LoginManager.getInstance().getMemberDetails().getMemberId() != comment.getSender()) {
                EventBus.getDefault().post(new CommentEvent(CommentEvent.CommentEventType.REPLY, comment));
            }
        }

        /**
         * Edit (id 1) is offered only for the viewer's own comments, while Delete (2) and Cancel
         * (3) always appear. So in admin mode other members' comments can be deleted but not
         * edited. Each item's Intent carries the comment, and onMenuItemClick reads it back from
         * there.
         */
        private void showPopupMenu(View v, Comment comment) {
            if (comment != null) {
                Intent intent = new Intent();
                intent.putExtra("comment", comment);

                PopupMenu popupMenu = new PopupMenu(context, v);

                if (comment.isMine()) {
                    popupMenu.getMenu().add(Menu.NONE, 1, 0, R.string.edit).setIntent(intent);
                }

                popupMenu.getMenu().add(Menu.NONE, 2, 0, R.string.delete).setIntent(intent);
                popupMenu.getMenu().add(Menu.NONE, 3, 0, android.R.string.cancel).setIntent(intent);

                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent = item.getIntent();
            Comment comment = (Comment)intent.getSerializableExtra("comment");
            if (comment == null) return false;

            // Ids 1 and 2 lead to edit and delete. Cancel (3) just closes the menu, and returning
            // true marks the click as handled.
            if (item.getItemId() == 1) {
                editComment(comment);
            }
            else if (item.getItemId() == 2) {
                deleteComment(comment);
            }
            return true;
        }

        //Edit message
        private void editComment(final Comment comment) {
            // Empty messages cannot be edited. The cursor starts at the end of the current text.
            if (!StringUtil.isEmpty(comment.getMessage())) {
                final EditText input = new EditText(context);
                input.setText(comment.getMessage());
                input.setSelection(comment.getMessage().length());

                DialogInterface.OnClickListener onYesListener =  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommentApi api = new CommentApi();
                        ResultCallback2 onResult = new ResultCallback2() {
                            @Override
                            public void onResult(Result result) {
                                // On success the bound comment takes the new text and an EDIT
                                // event is posted. Reason "not_login" gets its own message, and
                                // any other failure shows the generic edit error.
                                if (result.success) {
                                    UiHelper.showToast(context, R.string.fun_comment_edit_success, Toast.LENGTH_SHORT);
                                    comment.setMessage(input.getText().toString());
                                    EventBus.getDefault().post(new CommentEvent(CommentEvent.CommentEventType.EDIT, comment));
                                }
                                else if ("not_login".equals(result.reason)) {
                                    UiHelper.showToast(context, R.string.error_not_login, Toast.LENGTH_LONG);
                                }
                                else {
                                    UiHelper.showToast(context, R.string.fun_comment_edit_fail, Toast.LENGTH_LONG);
                                }
                            }
                        };
                        // The API receives a clone carrying the new text, so the shown comment
                        // changes only when the success callback above runs.
                        Comment updatedComment = comment.clone();
                        updatedComment.setMessage(input.getText().toString());
                        api.edit(updatedComment, onResult);
                    }
                };
                UiHelper.showCustomDialog(context, context.getString(R.string.fun_comment_edit), "", input,
                        onYesListener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
            }
        }

        //Delete comment
        private void deleteComment(final Comment comment) {
            // The delete request is sent only after the user confirms the alert. Success posts
            // DELETE with the comment, and failures show toasts the same way editComment does.
            DialogInterface.OnClickListener onYesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CommentApi api = new CommentApi();
                    ResultCallback2 onResult = new ResultCallback2() {
                        @Override
                        public void onResult(Result result) {
                            if (result.success) {
                                UiHelper.showToast(context, R.string.fun_comment_delete_success, Toast.LENGTH_SHORT);
                                EventBus.getDefault().post(new CommentEvent(CommentEvent.CommentEventType.DELETE, comment));
                            }
                            else if ("not_login".equals(result.reason)) {
                                UiHelper.showToast(context, R.string.error_not_login, Toast.LENGTH_LONG);
                            }
                            else {
                                UiHelper.showToast(context, R.string.fun_comment_delete_fail, Toast.LENGTH_LONG);
                            }
                        }
                    };
                    api.delete(comment.getCommentId(), onResult);
                }
            };
            UiHelper.showAlertDialog(context, R.string.fun_comment_delete, R.string.fun_comment_confirm_delete,
                    onYesListener, UiHelper.EMPTY_LISTENER, android.R.string.yes, android.R.string.no);
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with attachToRoot false because RecyclerView adds the item view
        // itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_comment, parent, false);
        return new CommentViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder viewHolder, int position) {
        viewHolder.build(comments.get(position));

        // This listener is set on each bind and reads viewHolder.comment only when tapped, so it
        // opens CommentActivity with the comment bound at that moment.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("comment", viewHolder.comment);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }
}

/*
 * Shows and posts comments for one parent item, whose comment type and parent id come from the
 * launching intent. initialize checks those extras, wires the list, input, emoji panel and reply
 * label, then loadComments fetches pages from CommentApi. It decrypts session-encrypted payloads,
 * skips ids already shown and advances page when rows arrive. sendComment posts through the same
 * API with this activity as callback; on success, onResult steps page back one and reloads so the
 * new comment appears, then scrolls to the bottom. The loading, sending and scrollPending flags
 * stop overlapping requests and carry state from a send to its reload, and EventBus posts tell
 * other subscribers about added or removed comments and read notices.
 */
package com.telderel.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.common.helpers.UiHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.telderel.R;
import com.telderel.adapter.CommentAdapter;
import com.telderel.api.CommentApi;
import com.telderel.api.ImageDownloader;
import com.telderel.event.CommentEvent;
import com.telderel.event.FunEvent;
import com.telderel.event.NoticeEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Comment;
import com.telderel.domain.LastError;
import com.telderel.domain.Result;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.DateUtil;
import com.telderel.util.DeviceInfo;
import com.telderel.util.StringUtil;
import com.telderel.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentActivity extends ActionBarBaseActivity implements View.OnKeyListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, ResultCallback2 {

    /**
     * Id of the item whose comments are shown; 0 means none was supplied, and initialize then
     * finishes the activity.
     */
    private long parentId = 0;
    private CommentAdapter adapter;
    /**
     * Backing list shared with the adapter; loadComments appends to it and clears it only when
     * page is 1, so the adapter must be notified after each change.
     */
    private List<Comment> comments;
    private EmojiconEditText commentInput;
    private Comment.CommentType commentType = Comment.CommentType.FUN;
    /**
     * Next page to request, starting at 1; the scroll listener never loads when it is -1.
     */
    private int page = 1;
    /**
     * True while a list request is in flight, so scrolling cannot start a second page load at the
     * same time.
     */
    private boolean loading = false;
    /**
     * Set after a successful send so the reload that follows ends on the newest comment;
     * scrollToBottom clears it.
     */
    private boolean scrollPending = false;
    /**
     * Blocks a second send while one is pending; cleared in onResult or when building the request
     * throws.
     */
    private boolean sending = false;
    private RecyclerView commentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        // The custom root layout compares measured heights to hide the emoji panel when the window
        // shrinks.
        setContentView(new CommentLayout(this, null));

        initialize();
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled in stages: an open emoji panel is closed first, and an unsent draft
            // asks for confirmation; in both cases super is skipped, so the activity stays open.
            if (query.id(R.id.emojicons).getView().getVisibility() != View.GONE) {
                setEmojiconsVisible(false);
                return false;
            }
            if (!StringUtil.isEmpty(commentInput.getText())) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                };
                // Only the positive button finishes; the negative one leaves the draft in place.
                UiHelper.showAlertDialog(activityContext,
                        R.string.fun_comment_label,
                        R.string.fun_comment_confirm_exit,
                        positiveListener,
                        UiHelper.EMPTY_LISTENER,
                        android.R.string.yes,
                        android.R.string.no);
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so any selection counts as handled.
        return true;
    }

    /**
     * Matches the event to a loaded comment by commentId. DELETE removes it and posts
     * COMMENT_REMOVED for parentId. REPLY sets the reply target. Any other type copies the new message and hides
     * the keyboard. The finally block refreshes the adapter even when nothing matched or an
     * exception escapes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommentEvent event) {
        logger.d("onEventMainThread()");
        try {
            for (Comment comment : comments) {
                if (comment.getCommentId() == event.getComment().getCommentId()) {
                    if (event.getEventType() == CommentEvent.CommentEventType.DELETE) {
                        // Removing inside the for-each works only because the loop breaks right
                        // after; going on would throw ConcurrentModificationException.
                        comments.remove(comment);
                        EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.COMMENT_REMOVED, parentId));
                        break;
                    } else if (event.getEventType() == CommentEvent.CommentEventType.REPLY) {
                        logger.d("onEventMainThread(reply, %s, %d)", event.getComment().getSenderNick(), event.getComment().getSender());
                        // The sender's id rides on the label's tag, and sendComment reads it back
                        // as the receiver.
                        query.id(R.id.tvBuddy).text(event.getComment().getSenderNick()).tag(event.getComment().getSender()).visible();
                        break;
                    }
                    new DeviceInfo().hideKeyboard(this);
                    comment.setMessage(event.getComment().getMessage());
                    break;
                }
            }
        } finally {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Pressing delete in an already empty input clears the reply target, the same as tapping
        // the label.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (StringUtil.isEmpty(commentInput.getText().toString())) {
                query.id(R.id.tvBuddy).text(null).tag(null).gone();
            }
        }
        // Returning false lets the edit text still handle the key itself.
        return false;
    }

    private void initialize() {
        logger.d("CommentActivity.initialize()");

        // A missing extra is read as -1, which the next check treats as having no type.
        commentType = Comment.CommentType.valueOf(getIntent().getIntExtra("commentType", -1));
        if (commentType.getValue() == -1) {
            logger.d("commentType 없음");
            finish();
        } else {
            // A missing parentId reads as 0 and also finishes, so nothing below runs without a
            // parent.
            parentId = getIntent().getLongExtra("parentId", 0);
            if (parentId == 0) {
                logger.d("parentId 없음");
                finish();
            } else {
                commentList = (RecyclerView) query.id(R.id.rvComment).getView();
                setupRecyclerView(commentList);
                commentInput = (EmojiconEditText) findViewById(R.id.etComment);
                commentInput.setOnKeyListener(this);

                // AQuery binds these handlers by method name, so onClickEnter, onClickEmoji and
                // onClickBuddy must stay public with those exact names and a View parameter.
                query.id(R.id.ivEnter).clicked(this, "onClickEnter");
                query.id(R.id.ivEmoji).clicked(this, "onClickEmoji");
                // The reply label starts hidden and empty; its text and tag together hold the
                // current reply target.
                query.id(R.id.tvBuddy).gone().clicked(this, "onClickBuddy");
                query.id(R.id.tvBuddy).text(null);

                if (app.isAdminMode()) {
                    query.id(R.id.etComment).textColor(getResources().getColor(R.color.colorPrimary));
                }

                // The emoji fragment is added once here, and setEmojiconsVisible later only
                // toggles its container.
                showEmojicons(false);
                loadComments();
            }
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        comments = new ArrayList<>();
        adapter = new CommentAdapter(this, comments);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Upward scrolls never trigger loading.
            if (dy < 0) return;
            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = recyclerView.getLayoutManager().getItemCount();
            int firstVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            // Loads more once the last item is on screen, e.g. 10 children from first position 15
            // reach a total of 25.
            if (page != -1 && (visibleItemCount + firstVisibleItem >= totalItemCount) && !loading) {
                loadComments();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };

    private void loadComments() {
        // Set before the request so scrolling during the fetch cannot start another; the callback
        // clears it on any result.
        loading = true;

        showProgress(true);

        // Only the first page resets the list; later pages append.
        if (page == 1) {
            comments.clear();
        }

        final CommentApi api = new CommentApi();
        ResultCallback2 callback = new ResultCallback2() {
            @Override
            public void onResult(final Result result) {
                showProgress(false);
                loading = false;
                if (result.success) {
                    if (result.extra != null) {
                        String jsonData;
                        // Session-encrypted payloads are decrypted first; any other type is taken
                        // as plain JSON.
                        if (result.type == Result.EncryptionType.SESSION.getValue()) {
                            jsonData = decryptSessionBaseDes(result.extra);
                        } else {
                            jsonData = result.extra;
                        }
                        logger.d("list: %s", jsonData);
                        // An empty array skips parsing, so page does not advance and the adapter
                        // is not refreshed.
                        if (!"[]".equals(jsonData)) {
                            Gson gson = new GsonBuilder().serializeNulls().create();
                            List<Comment> list = gson.fromJson(jsonData, new TypeToken<List<Comment>>(){}.getType());
                            if (list == null) {
                                // Error code 4 sends the user back to the login screen
                                LastError lastError = api.getLastError();
                                if (lastError != null && 4 == lastError.getCode()) {
                                    Intent intent = new Intent(activityContext, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                // Only a non-empty page advances page, even if every row in it
                                // turns out to be a duplicate.
                                if (list.size() > 0) {
                                    page++;
                                }
                                // Thumbnail downloads finish on their own threads; a success
                                // invalidates the list on the UI thread so it can redraw.
                                DownloadListener downloadListener = new DownloadListener() {
                                    @Override
                                    public void onDownloaded(boolean success, int position) {
                                    }
                                    @Override
                                    public void onDownloaded(boolean success, String filePath) {
                                        if (success) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    commentList.invalidate();
                                                }
                                            });
                                        }
                                    }
                                };
                                for (Comment comment : list) {
                                    // Skipping ids already present makes re-fetching a page after
                                    // a send add only the new rows.
                                    if (!containsComment(comments, comment.getCommentId())) {
                                        comments.add(comment);
                                        if (comment.getPhoto() != null) {
                                            // One download thread starts for each newly added
                                            // comment with a photo, using the photo path with a
                                            // trailing t.
                                            new Thread(new ImageDownloader(activityContext, comment.getPhoto() + "t", downloadListener)).start();
                                        }
                                    }
                                }
                                if (comments.size() > 0) {
                                    query.id(R.id.llNoFun).gone();
                                }
                                logger.d("page: %d, comments.count: %d", page, comments.size());
                                adapter.notifyDataSetChanged();
                                // After a send, the reload ends by jumping to the last comment.
                                if (scrollPending) {
                                    scrollToBottom();
                                }
                            }
                        }
                        // Any successful response with data marks the parent's new-comment notice
                        // as checked; subscribers hear about it only when that call returns true.
                        if (app.database.setNewCommentNoticeChecked(parentId)) {
                            EventBus.getDefault().post(new NoticeEvent(NoticeEvent.ActionType.READ));
                        }
                    }
                }
            }
        };
        // The reply arrives in the callback above, which hides the progress shown at the start.
        api.list(commentType.getValue(), parentId, page, callback);
    }

    /**
     * The flag reaches the emoji fragment through its arguments; replace swaps out any earlier
     * fragment in the container.
     */
    private void showEmojicons(boolean useSystemDefaults) {
        Bundle args = new Bundle();
        args.putBoolean("useSystemDefaults", useSystemDefaults);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.emojicons, EmojiconsFragment.instantiate(activityContext, EmojiconsFragment.class.getName(), args))
                .commit();
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(commentInput, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(commentInput);
    }

    private void setEmojiconsVisible(boolean visible) {
        AQuery emojicons = query.id(R.id.emojicons);
        if (visible) {
            emojicons.visible();
        } else {
            emojicons.gone();
        }
    }

    public void onClickEmoji(View v) {
        AQuery emojicons = query.id(R.id.emojicons);
        // Toggles the panel: gone becomes visible and anything else becomes gone.
        setEmojiconsVisible(emojicons.getView().getVisibility() == View.GONE);
        // When the panel ends up visible, the keyboard is hidden so the two do not stack.
        if (emojicons.getView() == null || emojicons.getView().getVisibility() == View.VISIBLE) {
            logger.d("hide keyboard");
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.hideKeyboard(this);
        }
    }

    public void onClickEnter(View v) {
        // Admin mode asks whether to post as self or as admin; cancel sends nothing.
        if (app.isAdminMode()) {
            DialogInterface.OnClickListener adminListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendComment(true);
                }
            };
            DialogInterface.OnClickListener meListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendComment(false);
                }
            };
            UiHelper.showAlertDialog(
                    activityContext
                    , getString(R.string.adm_reply_user_title)
                    , getString(R.string.adm_reply_user_message)
                    , meListener
                    , adminListener
                    , UiHelper.EMPTY_LISTENER
                    , getString(R.string.adm_me)
                    , getString(R.string.adm_admin)
                    , getString(android.R.string.cancel)
            );
        } else {
            sendComment(false);
        }
    }

    private void sendComment(boolean admin) {
        // Ignores taps while a send is pending.
        if (sending) return;

        sending = true;

        try {
            showProgress(true);

            CommentApi api = new CommentApi();
            // The reply target's id lives in the label's tag; with no target the receiver is 0.
            int receiver = query.id(R.id.tvBuddy).getTag() == null ? 0 :
                    (int) query.id(R.id.tvBuddy).getTag();
            Comment comment = new Comment();
            comment.setCommentType(commentType.getValue());
            comment.setParent(parentId);
            comment.setReceiver(receiver);
            comment.setReceiverNick(query.id(R.id.tvBuddy).getText().toString());
            comment.setMessage(commentInput.getText().toString());
            // Sender is -1 for a normal post and 0 when posting as admin.
            int sender = -1;
            if (admin) {
                sender = 0;
            }
            comment.setSender(sender);

            // This activity is the callback, so the reply lands in onResult.
            api.add(comment, this);
        } catch (Exception e) {
            // Resetting the flag lets a later tap try again.
            sending = false;
        }
    }

    public void onClickBuddy(View v) {
        query.id(R.id.tvBuddy).text(null).tag(null).gone();
    }

    @Override
    public void onResult(final Result result) {
        logger.d("sendComment()::onResult()");
        // Cleared first so the user can send again whatever the outcome.
        sending = false;
        showProgress(false);
        if (result.success) {
            commentInput.setText("");
            query.id(R.id.tvBuddy).text(null).tag(null).gone();
            new DeviceInfo().hideKeyboard(this);
            if (query.id(R.id.emojicons).getView().getVisibility() != View.GONE) {
                setEmojiconsVisible(false);
            }

            // Step back one page so the reload picks up the new comment
            scrollPending = true;
            // For example, after pages 1 and 2 have loaded, page is 3. Stepping back reloads page
            // 2, and containsComment drops the rows already shown. Page 1 (nothing loaded yet)
            // stays 1.
            page = Math.max(page - 1, 1);
            loadComments();

            toast(R.string.fun_comment_success);

            EventBus.getDefault().post(new FunEvent(FunEvent.FunEventType.COMMENT_ADDED, parentId));
        } else {
            logger.d("reason: %s", result.reason);
            String msg = getString(R.string.fun_comment_fail);
            // Each known reason string picks its own message; unknown reasons fall back to the
            // generic failure text.
            if ("no_login".equals(result.reason) || "not_login".equals(result.reason)) {
                toast(R.string.error_not_login);
            } else if ("blocked_by_host".equals(result.reason)) {
                toast(R.string.blocked_by_host);
            } else if ("blocked_by_buddy".equals(result.reason)) {
                toast(R.string.blocked_by_buddy);
            } else if ("restriction".equals(result.reason)) {
                // For a restriction, extra fills {1} and the hours in longExtra, turned into days,
                // fill {2} with one decimal place, such as 1.5.
                String extra = result.extra;
                long hours = result.longExtra;
                double days = DateUtil.getDaysFromHours(hours);
                extra = getString(R.string.blocked_restriction).replace("{1}", extra).replace("{2}", String.format(Locale.getDefault(), "%.1f", days));
                msg = msg + '\n' + extra;
                toast(msg, Toast.LENGTH_LONG);
            } else if ("blocked".equals(result.reason)) {
                String extra = getString(R.string.blocked_word);
                msg = msg + '\n' + extra;
                toast(msg, Toast.LENGTH_LONG);
            } else if ("no_chat_item".equals(result.reason)) {
                // intExtra fills {1}, then the item list screen opens.
                msg = getString(R.string.comment_no_chat_item).replace("{1}", Integer.toString(result.intExtra));
                toast(msg, Toast.LENGTH_LONG);

                Intent intent = new Intent(activityContext, ItemListActivity.class);
                startActivity(intent);
            } else {
                toast(msg);
            }
        }
    }

    /**
     * Linear scan by id, so merging a page costs list size times page size comparisons.
     */
    private boolean containsComment(List<Comment> comments, long commentId) {
        for (Comment comment : comments) {
            if (commentId == comment.getCommentId()) {
                return true;
            }
        }
        return false;
    }

    private void scrollToBottom() {
        // Cleared before posting so later reloads do not scroll unless another send sets it again.
        scrollPending = false;
        // Posted to the view so the scroll runs after the adapter change has been laid out.
        commentList.post(new Runnable() {
            @Override
            public void run() {
                commentList.scrollToPosition(comments.size() - 1);
                logger.d("scrollToBottom()");
            }
        });
    }

    /**
     * Root view of the screen; inflating activity_comment into itself lets onMeasure see each
     * height change.
     */
    public class CommentLayout extends RelativeLayout {

        public CommentLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.activity_comment, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
            int actualHeight = getHeight();
            // A proposed height below the current one means the window shrank, as when the soft
            // keyboard opens, so the emoji panel is hidden.
            if (actualHeight > proposedHeight){
                setEmojiconsVisible(false);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

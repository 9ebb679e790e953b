/*
 * Shows and posts comments for one target, whose type (fun or ttime) and id come from the
 * arguments "commentType" and "targetId". onCreateView builds the layout, the list and the
 * adapter. The first onResume of each view wires the input, loads the emoji panel and requests
 * page 1, and later pages load as the list is scrolled down. A successful post steps the page back
 * by one, reloads it and scrolls to the bottom. Bus events edit or delete listed comments and
 * forward emoji clicks, and the custom layout posts keyboard visibility by comparing its measured
 * heights.
 */
package com.telderel.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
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
import com.telderel.event.EmojiconEvent;
import com.telderel.event.KeyboardVisibilityEvent;
import com.telderel.listener.DownloadListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Comment;
import com.telderel.domain.LastError;
import com.telderel.domain.Result;
import com.telderel.global.BaseFragment;
import com.telderel.util.DeviceInfo;
import com.telderel.util.StringUtil;
import com.telderel.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is itself the ResultCallback2 passed to CommentApi.add, so onResult below handles
 * the outcome of posting a comment.
 */
public class CommentFragment extends BaseFragment implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, ResultCallback2 {
	private RecyclerView recyclerView;
	private List<Comment> comments;
	private CommentAdapter commentAdapter;
	private EmojiconEditText commentInput;
	private long targetId = 0;
	/**
	 * Next page to request; starts at 1 and is advanced only after a non-empty page.
	 */
	private int pageNumber = 1;
	private boolean loading = false;
	/**
	 * Set after a successful post so that the reload which follows scrolls to the last comment.
	 */
	private boolean scrollToBottomPending = false;
	private CommentType commentType = CommentType.FUN;
	/** The comment type, for example fun or ttime. */
	public enum CommentType {
		FUN(0),
		TTIME(1);

		int value;

		CommentType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Unknown values fall back to FUN, e.g. 5 gives FUN; this overload takes an int, unlike
		 * the enum's built-in valueOf(String).
		 */
		public static CommentType valueOf(int value) {
			for (CommentType type : CommentType.values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
			return FUN;
		}
	}

	private boolean loaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A Bundle returns 0 for missing keys, so absent arguments give FUN and target id 0.
		commentType = CommentType.valueOf(getArguments().getInt("commentType"));
		targetId = getArguments().getLong("targetId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CommentLayout layout = new CommentLayout(getContext(), null);
		helper = new AQuery(layout);
		recyclerView = (RecyclerView) helper.id(R.id.rvComment).getView();
		setupRecyclerView(recyclerView);
		// Resetting loaded makes the next onResume wire the new layout's views and reload from
		// page 1.
		loaded = false;
		pageNumber = 1;
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Views are wired and the first page requested only on the first resume of a view, not on
		// every return to the fragment.
		if (!loaded) {
			initViews();
			loaded = true;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final CommentEvent event) {
		try {
			// DELETE removes the match and returns at once, so iteration never continues over the
			// changed list; other event types copy the new message and hide the keyboard, and the
			// finally block refreshes the adapter on every path.
			for (Comment comment : comments) {
				if (comment.getCommentId() == event.getComment().getCommentId()) {
					if (event.getEventType() == CommentEvent.CommentEventType.DELETE) {
						comments.remove(comment);
						return;
					}
					// Hide keyboard
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.hideKeyboard(getActivity());
					comment.setMessage(event.getComment().getMessage());
					break;
				}
			}
		} finally {
			commentAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(EmojiconEvent event) {
		// Any event type other than a click is handled as a backspace.
		if (event.getEventType() == EmojiconEvent.EmojiconEventType.EmojiconClicked) {
			onEmojiconClicked(event.getEmojicon());
		} else {
			onEmojiconBackspaceClicked(null);
		}
	}

	private void setupRecyclerView(RecyclerView recyclerView) {
		// This list is shared with the adapter; loadComments and the event handlers change it and
		// then notify.
		comments = new ArrayList<>();
		commentAdapter = new CommentAdapter(getContext(), comments);
		recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(commentAdapter);
		recyclerView.addOnScrollListener(scrollListener);
	}

	private void initViews() {
		commentInput = (EmojiconEditText) helper.id(R.id.etComment).getView();
		// AQuery binds these click handlers by method name, so onClickEnter and onClickEmoji must
		// stay public and take a View.
		helper.id(R.id.ivEnter).clicked(this, "onClickEnter");
		helper.id(R.id.ivEmoji).clicked(this, "onClickEmoji");
		addEmojiconsFragment(false);
		loadComments();
	}

	/** Scrolls the list to its last comment. */
	private void scrollToBottom() {
		scrollToBottomPending = false;
		// Posting defers the scroll until the view processes its queued work, after the adapter
		// change that came before it.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				recyclerView.scrollToPosition(comments.size() - 1);
				logger.d("scrollToBottom()");
			}
		});
	}

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}

		@Override
		public void onScrolled(RecyclerView view, int dx, int dy) {
			// Upward scrolls never load; only scrolling toward the end does.
			if (dy < 0)
				return;

			int visibleItemCount = view.getChildCount();
			int totalItemCount = view.getLayoutManager().getItemCount();
			int firstVisibleItem = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();
			if (pageNumber == -1) return;
			// Same end-of-list test as a plain list: e.g. first 10 + 5 children >= 15 items starts
			// a load, unless one is already running.
			if (firstVisibleItem + visibleItemCount >= totalItemCount && !loading) {
				loadComments();
			}
		}
	};

	public class CommentLayout extends RelativeLayout {
		public CommentLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.fragment_comment, this);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// A proposed height smaller than the current one (e.g. 1200 down to 700) is taken as
			// the keyboard opening, which also hides the emoji panel; every other measure pass
			// posts false.
			int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
			if (getHeight() > proposedHeight) {
				setEmojiconsVisible(false);
				EventBus.getDefault().post(new KeyboardVisibilityEvent(true));
			} else {
				EventBus.getDefault().post(new KeyboardVisibilityEvent(false));
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private void loadComments() {
		loading = true;
		showProgress(true);
		// Page 1 clears the list first so a fresh load replaces rather than appends.
		if (pageNumber == 1)
			comments.clear();
		final CommentApi api = new CommentApi();
		ResultCallback2 callback = new ResultCallback2() {
			@Override
			public void onResult(Result result) {
				showProgress(false);
				loading = false;
				// A failure or missing payload only clears the progress and loading state.
				if (!result.success || result.extra == null) return;

				String extra;
				// Session-typed payloads are decrypted before they are parsed as JSON.
				if (result.type == Result.EncryptionType.SESSION.getValue()) {
					extra = decryptSessionBaseDes(result.extra);
				} else {
					extra = result.extra;
				}
				logger.d("list: %s", extra);
				// An empty page returns without advancing pageNumber, so the next scroll requests
				// the same page again.
				if ("[]".equals(extra))
					return;
				List<Comment> commentList = new GsonBuilder().serializeNulls().create().fromJson(extra, new TypeToken<List<Comment>>() {
				}.getType());
				if (commentList == null) {
					LastError lastError = api.getLastError();
					// When parsing gives null, only a last error with code 4 shows the
					// not-logged-in toast; otherwise nothing is reported.
					if (lastError != null && 4 == lastError.getCode()) {
						toast(R.string.error_not_login);
					}
					return;
				}
				if (commentList.size() > 0) {
					pageNumber += 1;
				}
				DownloadListener downloadListener = new DownloadListener() {
					@Override
					public void onDownloaded(boolean success, int downloadType) {

					}

					@Override
					public void onDownloaded(boolean success, String fileName) {
						if (success) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									recyclerView.invalidate();
								}
							});
						}
					}
				};
				for (Comment comment : commentList) {
					// Comments already listed by id are skipped, which lets a reloaded page merge
					// without duplicates; each new photo is downloaded under its name with "t"
					// appended.
					if (!containsComment(comments, comment.getCommentId())) {
						comments.add(comment);
						if (comment.getPhoto() != null) {
							ImageDownloader imageDownloader = new ImageDownloader(context, comment.getPhoto() + "t", downloadListener);
							new Thread(imageDownloader).start();
						}
					}
				}
				if (comments.size() > 0) {
					// Hides the empty-state view once any comment is listed.
					helper.id(R.id.llNoFun).gone();
				}
				logger.d("page: %d, comments.count: %d", pageNumber, comments.size());
				commentAdapter.notifyDataSetChanged();
				if (scrollToBottomPending) {
					scrollToBottom();
				}
			}
		};
		api.list(commentType.getValue(), targetId, pageNumber, callback);
	}

	private void addEmojiconsFragment(boolean useSystemDefault) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("useSystemDefaults", useSystemDefault);
		// Puts a new EmojiconsFragment into the emojicons container each time views are wired,
		// passing the flag through as "useSystemDefaults".
		getFragmentManager().beginTransaction().replace(R.id.emojicons, EmojiconsFragment.instantiate(context, EmojiconsFragment.class.getName(), bundle)).commit();
	}

	/**
	 * @see EmojiconGridFragment.OnEmojiconClickedListener
	 */
	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		logger.d("onEmojiconClicked()");
		EmojiconsFragment.input(commentInput, emojicon);
	}

	/**
	 * @see EmojiconsFragment.OnEmojiconBackspaceClickedListener
	 */
	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(commentInput);
	}

	private void setEmojiconsVisible(boolean isVisible) {
		AQuery q = helper.id(R.id.emojicons);
		if (isVisible)
			q.visible();
		else
			q.gone();
	}

	public void onClickEmoji(View v) {
		AQuery q = helper.id(R.id.emojicons);
		// True when the panel is currently gone, so each click toggles it; the keyboard is hidden
		// when the panel ends up visible.
		boolean isShowingEmoji = q.getView().getVisibility() == View.GONE;
		setEmojiconsVisible(isShowingEmoji);
		if (q.getView() == null || q.getView().getVisibility() == View.VISIBLE) {
			// Hide keyboard
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.hideKeyboard(commentInput);
		}
	}

	public void onClickEnter(View v) {
		String message = commentInput.getText().toString();
		// Text that StringUtil.isEmpty rejects is not sent; otherwise the comment goes to targetId
		// with receiver 0.
		if (!StringUtil.isEmpty(message)) {
			CommentApi api = new CommentApi();
			Comment comment = new Comment();
			comment.setCommentType(commentType.getValue());
			comment.setParent(targetId);
			comment.setReceiver(0);
			comment.setMessage(message);
			api.add(comment, this);
		}
	}

	/**
	 * @see ResultCallback2
	 */
	@Override
	public void onResult(Result result) {
		logger.d("add()::onResult()");
		if (result.success) {
			commentInput.setText("");
			// Hide keyboard
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.hideKeyboard(commentInput);
			if (helper.id(R.id.emojicons).getView().getVisibility() != View.GONE) {
				setEmojiconsVisible(false);
			}
			scrollToBottomPending = true;
			// After a load pageNumber points past the last page read, so stepping back one
			// re-requests that page and shows the new comment; e.g. pages 1 and 2 loaded leaves 3,
			// and the reload asks for 2.
			pageNumber -= 1;
			loadComments();
			toast(R.string.fun_comment_success);
		} else {
			logger.d("reason: %s", result.reason);
			String msg = getString(R.string.fun_comment_fail);
			// Either reason string shows the not-logged-in toast; any other failure shows the
			// generic failure text.
			if ("no_login".equals(result.reason) || "not_login".equals(result.reason)) {
				toast(R.string.error_not_login);
			} else {
				toast(msg);
			}
		}
	}

	/**
	 * Linear scan of the listed comments by comment id.
	 */
	private boolean containsComment(List<Comment> comments, long id) {
		for (Comment c : comments) {
			if (id == c.getCommentId())
				return true;
		}
		return false;
	}
}

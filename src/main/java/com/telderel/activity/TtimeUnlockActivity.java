/*
 * Asks for a password to unlock the Ttime passed in the "ttime" extra, encrypts it with DesCipher
 * and sends it to TtimeApi.unlock. onResult receives the answer: on success the returned secret is
 * set on the Ttime and TtimeViewActivity opens with it; otherwise a toast reports an invalid
 * password. The content view is an inner layout class so that it can react when its height
 * shrinks.
 */
package com.telderel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.telderel.R;
import com.telderel.api.TtimeApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.domain.Ttime;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.DesCipher;

public class TtimeUnlockActivity extends ActionBarBaseActivity implements ResultCallback2 {
    public class TtimeUnlockLayout extends RelativeLayout {
        public TtimeUnlockLayout(Context context, AttributeSet attr) {
            super(context, attr);
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.activity_ttime_unlock, this);
        }

        /**
         * A proposed height smaller than the current one means the window got shorter, as when the
         * soft keyboard opens. For example, a current height of 1200 and a proposed height of 700
         * scroll svMain to its bottom. The scroll is posted, so it runs after this measure pass.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int actualHeight = getHeight();
            int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (actualHeight > proposedHeight) {
                // layout got shorter: scroll to the bottom
                scrollToView(null);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        setContentView(new TtimeUnlockLayout(this, null));

        loadTtime();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * The button is bound before the extra is read. A missing ttime closes the screen, and
     * onUnlockClick and onResult both rely on ttime being set.
     */
    private void loadTtime() {
        setResult(RESULT_CANCELED);

        query.id(R.id.btUnlock).clicked(this, "onUnlockClick");
        ttime = (Ttime)getIntent().getSerializableExtra("ttime");
        if (ttime == null) finish();
    }

    /**
     * Empty input refocuses the field instead of sending. The progress dialog goes up before
     * encryption, so every exit must take it down: the catch does so here, and onResult does so
     * for the API call.
     */
    public void onUnlockClick(View view) {
        String password = query.id(R.id.etPassword).getText().toString();
        if (TextUtils.isEmpty(password)) {
            toast(R.string.enter_password);
            query.id(R.id.etPassword).getView().requestFocus();
        } else {
            showModalProgress(true, R.string.processing);
            // encrypting password
            DesCipher cipher;
            String cipherText;
            try {
                cipher = new DesCipher();
                cipherText = cipher.encrypt(password);
            } catch (Exception e) {
                logger.e("onUnlockClick(): error -> ", e.getMessage());
                showModalProgress(false);
                return;
            }
            // submit api
            TtimeApi ttimeApi = new TtimeApi();
            ttimeApi.unlock(ttime.getTtimeId(), cipherText, this);
        }
    }

    /**
     * Progress is cleared whatever the outcome. result.extra holds the secret and is stored on the
     * Ttime before it is put into the intent, so the viewer receives it. This screen then closes,
     * so back skips it.
     */
    @Override
    public void onResult(Result result) {
        showModalProgress(false);
        if (result.success) {
            // open the ttime view
            Intent intent = new Intent(this, TtimeViewActivity.class);
            ttime.setSecret(result.extra);
            intent.putExtra("ttime", ttime);
            startActivity(intent);
            finish();
        } else toast(R.string.ttime_unlock_invalid);
    }

    /**
     * Scrolls svMain to the bottom on a posted runnable, after the pending layout. With a non-null
     * view, focus is cleared and requested again; onMeasure passes null, so only the scroll
     * happens there.
     */
    private void scrollToView(final View view) {
        final ScrollView scrollView = (ScrollView)query.id(R.id.svMain).getView();
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                logger.d("scrollToBottom()");
                if (view != null) {
                    view.clearFocus();
                    view.requestFocus();
                    logger.d("requestFocus()");
                }
            }
        });
    }

    private Ttime ttime;
}

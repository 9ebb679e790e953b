/*
 * Runs a push-notification check and shows its progress. On creation it starts
 * TalkApi.testPushNotifications on a background thread and a one-second countdown timer that gives
 * up after 20 ticks. There are three outcomes, and each one stops the shared timer and sets the
 * status texts. A PushTestEvent marks success. A failed request result shows an error. The
 * countdown reaching zero shows failure and reveals the register button, which refreshes
 * registration through PushRegistrar.
 */
package com.telderel.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.telderel.R;
import com.telderel.api.TalkApi;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.event.PushTestEvent;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.util.PushRegistrar;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PushTestActivity extends ActionBarBaseActivity implements ResultCallback2 {
    /**
     * Shared by the countdown, the event handler and the result handler, each of which cancels it
     * and sets it to null when it ends the test; finish() only cancels it.
     */
    private Timer timer;
    /**
     * Incremented once per tick on the timer thread; the remaining time shown is 20 minus this
     * value.
     */
    private int elapsedSeconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_push_test);
        initView();
    }

    @Override
    public void finish() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        super.finish();

        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Consumes every menu item, but only Home closes the screen.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PushTestEvent event) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        setStatus(R.string.push_test_done_title, getString(R.string.push_test_done_message));
    }

    private void initView() {
        setStatus(R.string.push_test_in_progress_title, getString(R.string.push_test_in_progress_message));
        query.id(R.id.bbRegister).clicked(this, "onClickRegister");
        startCountdown();
    }

    private void setStatus(int title, String message) {
        query.id(R.id.tvStatus).text(title);
        query.id(R.id.tvMessage).text(message);
    }

    private void startCountdown() {
        timer = new Timer();
        TimerTask tickTask = new TimerTask() {
            public void run() {
                // The first tick fires at once (delay 0), so the display starts at 19 rather than
                // 20. The twentieth tick, about 19 s in, shows 0 and then fails the test.
                elapsedSeconds++;
                // A TimerTask runs on the Timer's own thread, so view updates are posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setStatus(R.string.push_test_in_progress_title,
                                getString(R.string.push_test_in_progress_message).replace("{sec}", Integer.toString(20 - elapsedSeconds)));
                        if (elapsedSeconds >= 20) {
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                            setStatus(R.string.push_test_failed_title, getString(R.string.push_test_failed_message));
                            query.id(R.id.bbRegister).visible();
                        }
                    }
                });
            }
        };

        // The request starts before the ticks are scheduled and runs off the UI thread; a failure
        // comes back through onResult.
        new Thread(new PushTestRunnable(this)).start();

        timer.schedule(tickTask, 0, 1000);
    }

    public void onClickRegister(View v) {
        // Shows the retry message and hides the button. The countdown is not restarted, so only a
        // later PushTestEvent changes the status again.
        PushRegistrar.refresh(app);
        setStatus(R.string.push_test_failed_title, getString(R.string.push_test_again));
        query.id(R.id.bbRegister).gone();
    }

    /**
     * Comes on the request's own thread, so the screen is updated on the UI thread.
     */
    @Override
    public void onResult(final Result result) {
        // A successful request is ignored here; completion is signalled only by the PushTestEvent.
        if (!result.success) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // A not-logged-in failure keeps the register button hidden; every other
                    // failure reveals it.
                    if ("not_login".equals(result.reason)) {
                        setStatus(R.string.push_test_failed_title, getString(R.string.error_not_login));
                    } else {
                        setStatus(R.string.push_test_failed_title, getString(R.string.push_test_failed_message));
                        query.id(R.id.bbRegister).visible();
                    }

                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                }
            });
        }
    }

    /**
     * Moves the request onto a plain thread, holding the activity as the callback so the outcome
     * reaches onResult.
     */
    private class PushTestRunnable implements Runnable {
        private ResultCallback2 callback;

        private PushTestRunnable(ResultCallback2 callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            TalkApi api = new TalkApi();
            api.testPushNotifications(callback);
        }
    }
}

/*
 * Lets a logged-in member pick how many cubes to send to another member and sends them after a
 * confirmation dialog. onCreate calls initViews, which either starts LoginActivity for a result
 * when there are no member details, or reads the receiver, wires the buttons and seek bar and
 * starts a CubeFetchThread. onActivityResult runs initViews again after a successful login. The
 * seek bar progress is the gift count and its maximum is app.getCube(), refreshed on resume and on
 * each CubeEvent. A successful send finishes the screen with RESULT_OK and the count as an extra.
 */
package com.telderel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.common.helpers.UiHelper;
import com.telderel.R;
import com.telderel.event.CubeEvent;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.api.MemberService;
import com.telderel.background.CubeFetchThread;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.LoginManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CubeGiftActivity extends ActionBarBaseActivity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Member who receives the gift, read from the "receiver" extra. It stays -1 when the extra is
	 * absent and is passed to sendCube as it is.
	 */
	private int receiverId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_cube_gift);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the balance label and the seek bar maximum each time the screen comes back,
		// for example when returning from CubeActivity.
		updateCubeCount();
	}

	@Override
	public void finish() {
		super.finish();
		// Paired with the start animations in onCreate, and applied after super.finish so that the
		// exit transition replaces the default one.
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every menu item is reported as consumed, not only home.
		return true;
	}

	/**
	 * Runs on the main thread, so the view updates in updateCubeCount are allowed whichever thread
	 * posted the event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(CubeEvent event) {
		updateCubeCount();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Join 할지 Login 할지 선택해서 정상적으로 로그인이 되면 실행됨.
		if (requestCode == 9009) {
			if (resultCode == RESULT_OK) {
				initViews();
			} else {
				// Login was cancelled or failed, so the user is sent to the join screen with this
				// class passed along, and this screen closes.
				LoginManager.getInstance().showJoinActivity(activityContext, CubeGiftActivity.class);
				finish();
			}
		}
	}

	// *****************************************************************************************************************
	// ***** 내 부 멤 버
	// *****************************************************************************************************************

	private void initViews() {
		// Default result, so leaving by back, cancel or home reports RESULT_CANCELED. Only a
		// successful send in onClickSend replaces it.
		setResult(RESULT_CANCELED);

		// Without member details nothing is wired up, and the screen waits for the login result
		// handled in onActivityResult.
		if (LoginManager.getInstance().getMemberDetails() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 9009);
		} else {
			receiverId = getIntent().getIntExtra("receiver", -1);

			// Handlers are bound by method name, so the public on... methods below must keep these
			// exact names and a View parameter.
			query.id(R.id.llCube).clicked(this, "onClickCube");
			query.id(R.id.bbCancel).clicked(this, "onClickCancel");
			query.id(R.id.bbSend).clicked(this, "onClickSend");
			query.id(R.id.ivDecrease).image(getFontIcon(R.xml.ic_minus_square))
					.clicked(this, "onClickDecrease");
			query.id(R.id.ivIncrease).image(getFontIcon(R.xml.ic_plus_square))
					.clicked(this, "onClickIncrease");
			query.id(R.id.seekBar).getSeekBar().setOnSeekBarChangeListener(this);

			// The thread gets the activity context. This screen reads the balance only through
			// app.getCube().
			new CubeFetchThread(activityContext).start();
		}
	}

	// ***** (GUI) Cube 갯수 변경시
	protected void updateCubeCount() {
		int cube = app.getCube();
		query.id(R.id.tvCubeCount).text(Integer.toString(cube));
		// Capping the maximum at the balance keeps the gift count from going above what the member
		// holds. This label shows the full balance, while the change handlers show the balance
		// minus the count.
		query.id(R.id.seekBar).getSeekBar().setMax(cube);
	}

	// ***** (GUI) Cube 충전
	public void onClickCube(View view) {
		startActivity(new Intent(activityContext, CubeActivity.class));
	}

	// ***** (GUI) Cube 선물 취소
	public void onClickCancel(View view) {
		finish();
	}

	// ***** (GUI) Cube 선물 보내기
	public void onClickSend(View view) {
		// Gift count is the seek bar progress, in the range 0 to the balance.
		final int count = query.id(R.id.seekBar).getSeekBar().getProgress();
		if (count == 0) {
			toast(R.string.cube_gift_no_count, Toast.LENGTH_LONG);
		} else {
			// The send happens only when the user confirms. The cancel button gets EMPTY_LISTENER.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ResultCallback2 callback = new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							// The progress dialog opened before sendCube is closed first, whatever
							// the outcome.
							showModalProgress(false);
							if (result.success) {
								Intent data = new Intent();
								// The caller receives the sent count, e.g. 5 when the seek bar
								// stood at 5.
								data.putExtra("count", count);
								setResult(RESULT_OK, data);
								finish();
							} else {
								if ("not_login".equals(result.reason)) {
									toast(R.string.error_not_login);
								} else {
									toast(R.string.error_unknown);
								}
							}
						}
					};
					showModalProgress(true, R.string.processing);
					new MemberService().sendCube(receiverId, count, callback);
				}
			};
			// The {1} placeholder in the confirmation text is replaced with the count, e.g. a
			// count of 3 puts 3 in its place.
			UiHelper.showAlertDialog(themedContext, getString(R.string.title_cube_gift_activity),
									 getString(R.string.cube_gift_confirm).replace("{1}", Integer.toString(count)),
									 listener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
		}
	}

	// ***** (GUI) Cube 갯수 감소
	public void onClickDecrease(View view) {
		int value = query.id(R.id.seekBar).getSeekBar().getProgress();
		// Never goes below 0. At 0 the views are still rewritten with 0.
		if (value > 0) {
			--value;
		}
		query.id(R.id.seekBar).getSeekBar().setProgress(value);
		query.id(R.id.tvGiftCount).text(Integer.toString(value));
		int cube = app.getCube();
		cube -= value;
		query.id(R.id.tvCubeCount).text(Integer.toString(cube));
	}

	// ***** (GUI) Cube 갯수 증가
	public void onClickIncrease(View view) {
		int value = query.id(R.id.seekBar).getSeekBar().getProgress();
		// Upper bound is the current balance, matching the seek bar maximum.
		if (value < app.getCube()) {
			++value;
		}
		// When the value changes, setProgress also fires onProgressChanged, which writes the same
		// two labels again.
		query.id(R.id.seekBar).getSeekBar().setProgress(value);
		query.id(R.id.tvGiftCount).text(Integer.toString(value));
		int cube = app.getCube();
		cube -= value;
		query.id(R.id.tvCubeCount).text(Integer.toString(cube));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Handles both drags and programmatic changes. For example, a balance of 10 and progress 4
		// show 4 as the gift and 6 as the remainder.
		query.id(R.id.tvGiftCount).text(Integer.toString(progress));
		int cube = app.getCube();
		cube -= progress;
		query.id(R.id.tvCubeCount).text(Integer.toString(cube));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}

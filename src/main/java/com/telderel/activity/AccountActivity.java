/*
 * Shows the sign-in methods linked to the current account and lets the user remove one of them or
 * withdraw the whole account. Loading runs from onCreate through initViews to loadAuthTypes, and
 * the server's reply comes back to this activity's own onResult, which refills the shared
 * authTypes list behind the adapter. Removing one method and withdrawing both ask for confirmation
 * first, then call MemberService.deleteAccount with their own callbacks. A removal reloads the
 * list, and a withdrawal clears the saved login, logs out and closes the screen.
 */
package com.telderel.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telderel.R;
import com.telderel.adapter.AccountAdapter;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Auth;
import com.telderel.domain.MemberInfo;
import com.telderel.domain.Result;
import com.telderel.api.MemberService;
import com.telderel.event.LogoutEvent;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.LoginManager;
import com.common.helpers.UiHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as its own ResultCallback2 only for the list load, so onResult below handles
 * getAuthTypeList replies alone; every deletion passes a separate anonymous callback.
 */
public class AccountActivity extends ActionBarBaseActivity implements ResultCallback2 {
	
	private AccountAdapter adapter;
	/**
	 * The adapter keeps this exact list object, so it is refilled in place and never reassigned.
	 */
	private ArrayList<Auth> authTypes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the exit animations in finish so the screen slides in and out the same way.
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
		setContentView(R.layout.activity_account);
		initViews();
		
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so this screen consumes all menu selections.
		return true;
	}
	
	private void initViews() {
		// Handlers are bound by method-name string, so these names must match onClickDeleteAccount
		// and onItemClicked exactly.
		query.id(R.id.bbWithdrawal).clicked(this, "onClickDeleteAccount");
		
		authTypes = new ArrayList<Auth>();
		adapter = new AccountAdapter(this, R.layout.list_auth_type, authTypes);
		query.id(R.id.lvAuthType).adapter(adapter).itemClicked(this, "onItemClicked");
		
		loadAuthTypes();
	}
	
	private void loadAuthTypes() {
		// The progress indicator stays up until onResult hides it.
		showProgress(true);
		MemberService service = new MemberService();
		service.getAuthTypeList(this);
	}
	
	@Override
	public void onResult(Result result) {
		logger.d("onResult()");
		// Hidden for every reply, including null or failed ones; on failure the list keeps its
		// previous contents.
		showProgress(false);
		
		if (result != null && result.success) {
			if (result.extra != null) {
				logger.d("authTypeList: %s", result.extra);
				// result.extra holds a JSON array of auth entries, and the TypeToken keeps the
				// generic List<Auth> type for Gson; a two-element array gives a list of size 2.
				Gson gson = new GsonBuilder().serializeNulls().create();
				Type listType = new TypeToken<List<Auth>>() {}.getType();
				List<Auth> list = gson.fromJson(result.extra, listType);
				
				if (list != null) {
					// clear then addAll keeps the same list the adapter holds, and
					// notifyDataSetChanged redraws it.
					authTypes.clear();
					authTypes.addAll(list);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public void onItemClicked(AdapterView<?> av, View v, int position, long id) {
		logger.d("onItemClicked--(position=%d)", position);
		final Auth authType = (Auth) av.getItemAtPosition(position);
		
		// A method can be removed only when more than one is linked and it is not the one used to
		// sign in; if "login.type" is unset, UNKNOWN's value is compared. With three methods and
		// the current login tapped, the toast shows; with one method, it always shows.
		if (authTypes.size() != 1 && (authType.getAuthType() != prefs.getInt("login.type", MemberInfo.AuthType.UNKNOWN.getValue()))) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ResultCallback2 callback = new ResultCallback2() {
						@Override
						public void onResult(Result result) {
							if (result.success) {
								toast(R.string.account_deleted_ok);
								// Reloading makes the removed method disappear from the list.
								loadAuthTypes();
							} else {
								if ("not_found".equals(result.reason))
									toast(R.string.talk_sending_fail_member_not_found);
								else if ("not_login".equals(result.reason))
									toast(R.string.error_not_login);
								else
									toast(R.string.error_unknown);
							}
						}
					};
					MemberService service = new MemberService();
					service.deleteAccount(authType.getAuthType(), callback);
				}
			};
			UiHelper.showAlertDialog(themedContext, R.string.account_delete, R.string.account_deletion_confirm, listener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
		} else {
			toast(R.string.account_cannot_delete, Toast.LENGTH_LONG);
		}
	}
	
	public void onClickDeleteAccount(View v) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ResultCallback2 callback = new ResultCallback2() {
					@Override
					public void onResult(Result result) {
						if (result.success) {
							toast(R.string.account_withdrawal_ok);
							// Drops the stored email and password and resets the login type, so
							// the removed account is no longer kept as the saved login.
							prefs.edit().remove("login.email")
										.remove("login.password")
										.putInt("login.type", MemberInfo.AuthType.UNKNOWN.getValue()).apply();
							// The logout callback ignores its result: the LogoutEvent is posted
							// and the screen closed whether logout succeeded or not.
							LoginManager.getInstance().logout(new ResultCallback2() {
								@Override
								public void onResult(Result result) {
									EventBus.getDefault().post(new LogoutEvent(activityContext));
									finish();
								}
							});
						} else {
							if ("not_found".equals(result.reason))
								toast(R.string.talk_sending_fail_member_not_found);
							else if ("not_login".equals(result.reason))
								toast(R.string.error_not_login);
							else
								toast(R.string.error_unknown);
						}
					}
				};
				MemberService service = new MemberService();
				// Unlike onItemClicked, which passes the tapped item's type, this passes UNKNOWN's
				// value; its success path treats the call as a withdrawal of the whole account.
				service.deleteAccount(MemberInfo.AuthType.UNKNOWN.getValue(), callback);
			}
		};
		UiHelper.showAlertDialog(themedContext, R.string.account_withdrawal, R.string.account_withdrawal_confirm, listener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
	}
	
}

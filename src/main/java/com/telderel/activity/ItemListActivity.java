/*
 * A store screen where a logged-in member buys items with cubes. initialize sends logged-out users
 * to LoginActivity, and a successful login brings control back to initialize through
 * onActivityResult. Otherwise it binds the list, loads items through ItemApi into the shared
 * itemList, fetches remote config for the help URL and starts CubeFetchThread. A click runs
 * ownership and balance checks and then a confirm dialog before buyItem. The cube count label is
 * refreshed on resume, on CubeEvent and after a successful purchase.
 */
package com.telderel.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.common.helpers.UiHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telderel.R;
import com.telderel.adapter.ItemAdapter;
import com.telderel.api.ItemApi;
import com.telderel.background.CubeFetchThread;
import com.telderel.event.CubeEvent;
import com.telderel.listener.ItemListListener;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Item;
import com.telderel.domain.Result;
import com.telderel.global.ActionBarBaseActivity;
import com.telderel.session.LoginManager;
import com.telderel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItemListActivity extends ActionBarBaseActivity implements ItemListListener {
	private ProgressDialog progressDialog;
	private ArrayList<Item> itemList;
	private ItemAdapter itemAdapter;
	/**
	 * Set from remote config in fetchRemoteConfig's completion listener and passed to
	 * WebviewActivity by openHelp.
	 */
	private String helpUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

		setContentView(R.layout.activity_item);
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateCubeCount();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from empty on each prepare, so the help item is never added twice.
		menu.clear();

		if ("nsc.cuckoo".equals("com.telderel") && StringUtil.isEmpty(helpUrl)) {
			MenuItem item = menu.add(Menu.NONE, 1000, Menu.NONE, "");
			item.setIcon(getFontIcon(R.xml.ic_help));
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		else if (item.getItemId() == 1000) {
			// 1000 is the item id given to the help item in onPrepareOptionsMenu.
			openHelp();
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 9009) {
			if (resultCode == RESULT_OK) {
				initialize();
			}
			else {
				LoginManager.getInstance().showJoinActivity(activityContext, ItemListActivity.class);
				finish();
			}
		}
	}

	// region Event handling
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(CubeEvent event) {
		updateCubeCount();
	}
	// endregion

	private void initialize() {
		if (LoginManager.getInstance().getMemberDetails() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 9009);
		}
		else {
			itemList = new ArrayList<>();
			itemAdapter = new ItemAdapter(this, R.layout.list_item, itemList);
			// The click handlers are bound by method name as a string, so onItemClicked and
			// onClickCube must keep their public names and parameter lists.
			query.id(R.id.lvItem).adapter(itemAdapter).itemClicked(this, "onItemClicked");
			query.id(R.id.llCube).clicked(this, "onClickCube");


			loadItemList();

			// 원격 설정
			fetchRemoteConfig();

			new CubeFetchThread(activityContext).start();
		}
	}

	private void loadItemList() {
		showProgress(true);

		ItemApi itemApi = new ItemApi();
		itemApi.getItemList(this);
	}

	@Override
	public void onGetItemList(List<Item> result) {
		logger.d("onGetItemList()");
		showProgress(false);

		// Returns without changes if the list was never created or the request gave no result.
		if (itemList == null || result == null) {
			return;
		}

		// The list is cleared and refilled in place because the adapter holds this same ArrayList
		// instance.
		itemList.clear();
		itemList.addAll(result);
		itemAdapter.notifyDataSetChanged();

		if (itemList.size() == 0) {
			query.id(R.id.llNoItem).visible();
		}
	}

	public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
		logger.d("onItemClicked--(position=%d)", position);
		Item item = (Item)parent.getItemAtPosition(position);

		// 비소모성 아이템이면서 이미 가진 아이템인 경우 에러 메시지를 띄운 후, 리턴
		if (item.getConsumable() == 0 && item.getCount() > 0) {
			alert(R.string.buying_item, R.string.exists_item);
			return;
		}

		// 큐브가 모자라는 경우 에러 메시지를 띄운 후 안내
		if (item.getCube() - item.getDiscount() > app.getCube()) {
			final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onClickCube(null); // 큐브 구입 화면으로
				}
			};

			UiHelper.showAlertDialog(themedContext, R.string.buying_item, R.string.not_enough_cube_and_confirm, confirmListener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);

			return;
		}

		// 구입 여부 확인
		final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ResultCallback2 resultCallback = new ResultCallback2() {
					@Override
					public void onResult(Result result) {
						if (result.success) {
							// The balance from the server result replaces the app's cached value,
							// and the list is reloaded so item counts reflect the purchase.
							app.setCube((result.cube));
							updateCubeCount();

							String message = getString(R.string.buying_item_ok).replace("{1}", item.getDisplayName());
							toast(message);

							loadItemList();
						}
						else {
							String message = getString(R.string.buying_item_fail).replace("{1}", item.getDisplayName());
							// Each known server code in extra adds its own explanation; any other
							// code shows only the general failure message.
							if ("item_not_found".equals(result.extra)) {
								message += "\n\n" + getString(R.string.item_not_found);
							}
							else if ("cube_not_enough".equals(result.extra)) {
								message += "\n\n" + getString(R.string.not_enough_cube);
							}
							else if ("item_exists".equals(result.extra)) {
								message += "\n\n" + getString(R.string.exists_item);
							}

							toast(message, Toast.LENGTH_LONG);
						}
					}
				};

				ItemApi itemApi = new ItemApi();
				// Buys a quantity of exactly 1 per confirmation.
				itemApi.buyItem(item.getItemId(), 1, resultCallback);
			}
		};

		// "{1}" in the string resource is the placeholder for the item's display name.
		String message = getString(R.string.confirm_buying_item).replace("{1}", item.getDisplayName());

		UiHelper.showAlertDialog(themedContext, getString(R.string.buying_item), message, confirmListener, UiHelper.EMPTY_LISTENER, android.R.string.ok, android.R.string.cancel);
	}

	public void onClickCube(View view) {
		// 큐브 구입
		Intent intent = new Intent(activityContext, CubeActivity.class);
		startActivity(intent);
	}

	protected void updateCubeCount() {
		int cubeCount = app.getCube();
		// Shows the app's cached cube count, so after returning from the cube screen onResume
		// displays the new balance.
		query.id(R.id.tvCubeCount).text(Integer.toString(cubeCount));
	}

	private void fetchRemoteConfig() {
		final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

		// Defaults are set before fetching so getString has a value even if nothing is ever
		// fetched and activated.
		remoteConfig.setDefaults(R.xml.remote_config_defaults);

		// cacheExpirationSeconds 는 60L 이면 1분
		remoteConfig.fetch(60L).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					logger.d("Fetch Succeeded");
					// Once the config is successfully fetched it must be activated before newly fetched
					// values are returned.
					remoteConfig.activateFetched();
				}
				else {
					logger.d("Fetch failed");
				}
				// Read on both success and failure, in which case it comes from earlier activated
				// values or the defaults.
				helpUrl = remoteConfig.getString("URL_ITEM_HELP");
				logger.d("url: %s", helpUrl);

				if (StringUtil.isEmpty(helpUrl)) {
				}
			}
		});
	}

	private void openHelp() {
		Intent intent = new Intent(activityContext, WebviewActivity.class);
		intent.putExtra("title", getString(R.string.help));
		// Passes the current helpUrl, which may still be unset if the remote config fetch has not
		// completed.
		intent.putExtra("url", helpUrl);
		startActivity(intent);
	}
}

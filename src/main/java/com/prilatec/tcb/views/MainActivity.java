/*
 * Hosts a bottom tab bar that swaps three fragments in one content container, and runs its
 * background work through a main-thread Handler keyed by message codes. onCreate queues code 3
 * (upload the pending log, then schedule code 1 five minutes later to fetch sign nodes), code 2
 * (update check) and, after one second, code 11 (GPS prompt). It also starts the location service
 * and the alarm, watches the GPS setting, listens for screen on/off and creates a shared partial
 * wake lock. onDestroy unregisters the observer and receiver, drops pending messages and stops the
 * local request queue.
 */
package com.prilatec.tcb.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prilatec.common.update.elUpdate;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.app.FragmentCallback;
import com.prilatec.tcb.app.PersistMgr;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.SignNode;
import com.prilatec.tcb.service.GZAlarmReceiver;
import com.prilatec.tcb.service.GZLocationService;
import com.prilatec.tcb.service.PowerReceiver;
import com.prilatec.tcb.utils.FragmentUtils;
import com.prilatec.tcb.utils.LogUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.SysUtils;
import com.prilatec.tcb.views.fragment.BalanceFragment;
import com.prilatec.tcb.views.fragment.MainMenuFragment;
import com.prilatec.tcb.views.fragment.PersonalInfoFragment;
import com.prilatec.tcb.widget.TabView;

import java.util.List;

import org.json.JSONObject;

/**
 * Hosts the three bottom tabs and, from onCreate, starts location tracking, the alarm, the log
 * upload chain, the update check and the GPS prompt.
 */
public class MainActivity extends BaseActivity implements TabView.OnTabChangeListener, FragmentCallback {
	/**
	 * Gates the verbose Log.e output for GPS state and sign-node responses; the LogUtils entries
	 * are written regardless.
	 */
	private static boolean 	DEBUG = true;
	private static String 	TAG = MainActivity.class.getSimpleName();
	
	private TabView 			mTabView;
	private Fragment 			mCurrentFragment;
	private FragmentManager 	mFragmentManager;
	private RequestQueue 		mRequestQueue;
	
	// 切换Fragment时记录tab状态.
	private int mPreviousTabIndex = 1;
	/**
	 * Tab indices are 0 for the balance tab, 1 for the main menu and 2 for personal info; starting
	 * at 1 makes the main menu the first screen.
	 */
	private int mCurrentTabIndex = 1;
	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long exitTime = 0;
	/**
	 * Registered for screen on/off broadcasts in onCreate and unregistered in onDestroy.
	 */
	private PowerReceiver powerReceiver = new PowerReceiver();
	/**
	 * Created during construction on the main thread, so every case below runs on the UI thread
	 * and may show dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 11:// 检查GPS开关
					enableGPS();
					break;
				case 3:// 上传日志，5分钟后加载签收节点
					if (!LogUtils.isLogEmpty()) {
						uploadLog(LogUtils.getLogJson());
					}
					// 5 * 60 * 1000 = 300000 ms; within this class, code 1 is queued only here, so
					// sign nodes are requested only after this log step.
					handler.sendEmptyMessageDelayed(1, 
							5 * 60 * 1000);
					break;
				case 2:// 检查更新
					Log.e(TAG, "App enter foreground:" + App.applicationEnterForeground);
					// The flag is cleared after the check, so the update check runs at most once
					// each time it is set.
					if (App.applicationEnterForeground) {
						new elUpdate(MainActivity.this, null).checkUpdateInfo(true, false);
						App.applicationEnterForeground = false;
					}
					break;
				case 1:// 加载签收节点
					// The static flag is set by a successful response, so later code-1 messages
					// skip the request for the rest of the process; a failed request leaves it
					// false.
					if (!hasLoadSignNode) getSignNodes();
					break;
			}
		}
	};

	public static boolean hasLoadSignNode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This queue serves only uploadLog; getSignNodes uses the shared App.gRequestQueue
		// instead.
		mRequestQueue = Volley.newRequestQueue(MainActivity.this);
		
		mFragmentManager = this.getSupportFragmentManager();
		// Reset before setupViews, which applies mCurrentTabIndex to the tab view.
		mCurrentTabIndex = 1;
		mPreviousTabIndex = 1;
		
		setupViews();
		handler.sendEmptyMessage(3);
		handler.sendEmptyMessage(2);
		GZLocationService.startService();
		GZAlarmReceiver.startAlarmManager(getApplication());
		handler.sendEmptyMessageDelayed(11, 1000);

		// When isFirstLogin() returns false, a type-1 system-info entry is appended and the whole
		// log is sent at once, in addition to the code-3 upload queued above.
		if (!PersistMgr.isFirstLogin()) {
			LogUtils.addLog(1, SysUtils.getSysInfo());
			uploadLog(LogUtils.getLogJson());
		}

		// notifyForDescendants is false, so only changes to the allowed-providers setting itself
		// reach gpsMonitor.
		getContentResolver().registerContentObserver(Settings.Secure
				.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false,
				gpsMonitor);

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is static and only created when null, so one instance is shared by every
		// MainActivity; it is not acquired or released here.
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "keepAlive");
		}
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(powerReceiver, mFilter);

		// Runs through the same handler, so removeCallbacksAndMessages in onDestroy also cancels
		// this check if it has not fired yet.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
					SysUtils.showMissingPermissionDialog(MainActivity.this, "电话状态");
			}
		}, 1 * 1000);
	}
	public static PowerManager.WakeLock wakeLock = null;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver()
				.unregisterContentObserver(gpsMonitor);
		unregisterReceiver(powerReceiver);
		// Drops every pending code, including the five-minute code 1, so none of them runs against
		// a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		mRequestQueue.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Sends {"cmd":"GetDispatchForService","data":{}}; a response marks the nodes as loaded even
	 * when it holds zero nodes, but only a non-empty list is written to the database.
	 */
	private void getSignNodes() {
		try {
			JSONObject json = new JSONObject();
			json.put("cmd", "GetDispatchForService");
			JSONObject dataJson = new JSONObject();
			json.put("data", dataJson);

			JsonObjectRequest request = NetworkUtils.newJsonRequest(json.toString(), new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					MainActivity.hasLoadSignNode = true;
					List<SignNode> nodes = SignNode.parseSignNode(response);
					int size = nodes == null ? 0 : nodes.size();
					if (size > 0) {
						DBManager.insertSignNode(nodes);
					}
					if (DEBUG) {
						Log.e(TAG, "request sign node success:" + size);
						Log.e(TAG, "request sign node success:" + response.toString());
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					volleyError.printStackTrace();
				}
			});
			// 10000 ms timeout with 0 retries, so one failure ends the attempt and only the stack
			// trace is printed.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0));
			App.gRequestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The log JSON is placed as a string value of "data", not as a nested object; only ret == 0
	 * clears the local log and records the first login.
	 */
	public void uploadLog(String json) {
		try {
			JSONObject requestJson = new JSONObject();
			requestJson.put("cmd", "WriteLog");
			requestJson.put("data", json);

			JsonObjectRequest request = NetworkUtils.newJsonRequest(requestJson.toString(), new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							CommResponse responseBody = JSON.parseObject(
									response.toString(), CommResponse.class);

							if (responseBody.getRet() == 0) {
								LogUtils.clearLog();
								PersistMgr.setFirstLogin();
								if (DEBUG) {
									Log.e(TAG, "upload log success.");
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							System.out.println("网络异常，请重试！");
						}
					});
			// 10000 ms timeout, one retry, backoff multiplier 1.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
			mRequestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The initial fragment is the main menu, matching the starting tab index 1.
	 */
	private void setupViews() {
		setContentView(R.layout.activity_mainmenu);

		mTabView = (TabView) findViewById(R.id.view_tab);
		mTabView.setOnTabChangeListener(this);
		mTabView.setCurrentTab(mCurrentTabIndex);

		// Load content fragment.
		mCurrentFragment = FragmentUtils.replaceFragment(mFragmentManager, R.id.layout_content,
				MainMenuFragment.class, null, false);
	}

	/**
	 * Built with no Handler, so onChange is not posted to the main thread; it only logs the new
	 * GPS state as a type-2 entry.
	 */
	private final ContentObserver gpsMonitor = new ContentObserver(null) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			boolean gpsEnable = SysUtils.isGpsEnable(MainActivity.this);
			if (DEBUG) Log.e(TAG, "GPS State:" + gpsEnable);
			LogUtils.addLog(2, "GPS State:" + gpsEnable);
		}
	};

	/**
	 * Logs the state, then returns early when GPS is on; otherwise it offers the location settings
	 * screen.
	 */
	protected void enableGPS() {
		boolean gpsEnable = SysUtils.isGpsEnable(MainActivity.this);
		if (DEBUG) Log.e(TAG, "GPS State:" + gpsEnable);
		LogUtils.addLog(2, "GPS State:" + gpsEnable);
		if (gpsEnable) return;
		new MaterialDialog.Builder(this)
				.title("提示")
				.content("请打开GPS开关，即可获得精准定位服务。")
				.negativeText("取消")
				.positiveText("开启")
				.negativeColorRes(R.color.blue)
				.positiveColorRes(R.color.blue)
				.onAny(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// Compares the enum constant's name; any button other than positive just
						// dismisses the dialog.
						if ("POSITIVE".equals(which.name())) {

							Intent callGPSSettingIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// Request code 0 is not examined; onActivityResult only calls super.
							startActivityForResult(callGPSSettingIntent,
									0);
						} else {
							dialog.dismiss();
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * All arguments are ignored; any callback from a fragment selects tab 1.
	 */
	@Override
	public void onFragmentCallback(Fragment fragment, int code, Bundle params) {
		mTabView.setCurrentTab(1);
	}

	@Override
	public void onTabChange(String tag) {
		if (tag != null) {
			if (tag.equals("message")) {
				mPreviousTabIndex = mCurrentTabIndex;
				mCurrentTabIndex = 0;
				replaceFragment(BalanceFragment.class);
			} else if ("service".equals(tag)) {
				mPreviousTabIndex = mCurrentTabIndex;
				mCurrentTabIndex = 1;
				replaceFragment(MainMenuFragment.class);
			} else if (tag.equals("personal")) {
				mPreviousTabIndex = mCurrentTabIndex;
				mCurrentTabIndex = 2;
				replaceFragment(PersonalInfoFragment.class);
			}
		}
	}

	/**
	 * switchFragment returns the fragment now shown, which becomes mCurrentFragment for the next
	 * switch.
	 */
	private void replaceFragment(Class<? extends Fragment> fragment) {
		mCurrentFragment = FragmentUtils.switchFragment(mFragmentManager, R.id.layout_content, mCurrentFragment, fragment, null, false);
	}

	/**
	 * Example: a press at 10000 ms shows the toast; a press at 11500 ms (1500 ≤ 2000) sends the
	 * task to the back; a press at 12500 ms (2500 > 2000) shows the toast again. Returning true
	 * consumes back, so the activity is never finished this way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(MainActivity.this, "再按一次回到桌面", Toast.LENGTH_LONG).show();
				exitTime = System.currentTimeMillis();
			} else {
				moveTaskToBack(false);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

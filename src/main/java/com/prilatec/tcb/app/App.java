/*
 * Process-wide application object. On creation it publishes itself as a static instance, builds
 * one shared Volley request queue and reads an install id. A lifecycle callback counts started
 * activities, skipping StartActivity and LoginActivity, and sets applicationEnterForeground when
 * that count climbs from zero to one. The class also stores login and logout timestamps in the
 * "userSetting" preferences and formats them into a summary. It keeps a list of live activities,
 * which BaseActivity adds to on create and removes from on destroy.
 */
package com.prilatec.tcb.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.prilatec.tcb.utils.InstallIdUtils;
import com.prilatec.tcb.utils.TimeUtils;
import com.prilatec.tcb.views.LoginActivity;
import com.prilatec.tcb.views.StartActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class App extends Application {
	private static String TAG = App.class.getSimpleName();
	private static boolean DEBUG = true;

	/**
	 * Null until onCreate runs; PersistMgr and BaseActivity reach preferences and the activity
	 * list through it.
	 */
	private static App sInstance;
	public static RequestQueue gRequestQueue;
	public static String gDeviceId = "";

	public static App getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published first so anything called later during startup can already use getInstance.
		sInstance = this;
		gRequestQueue = Volley.newRequestQueue(this);
		gDeviceId = InstallIdUtils.getId(this);

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {
				// Start and login screens are skipped both here and in onActivityStopped, so they
				// neither raise nor lower the count, and the increments and decrements stay
				// balanced.
				if (activity instanceof StartActivity){
					return;
				}

				if (activity instanceof LoginActivity){
					return;
				}

				startedActivityCount++;

				// Example: A starts (count 1, foreground flagged), B starts (2), A stops (1), B
				// stops (0, appBackground runs).
				if (1 == startedActivityCount) {
					appForeground();
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (activity instanceof StartActivity){
					return;
				}

				if (activity instanceof LoginActivity){
					return;
				}

				startedActivityCount--;

				if (0 == startedActivityCount) {
					appBackground();
				}
			}
			
			private void appForeground() {
				applicationEnterForeground = true;
			}
			
			private void appBackground() {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}
		});
	}
	
	public static boolean isLoging = false;
	public static boolean applicationEnterForeground = false;
	public static String currentActivityName = "";
	/**
	 * Changed only by the lifecycle callbacks above, which the platform delivers on the main
	 * thread.
	 */
	private static int startedActivityCount = 0;
	/**
	 * Copy-on-write list, so readers can iterate while another thread adds or removes entries
	 * without a ConcurrentModificationException.
	 */
	public static List<String> checkPhotoList = new CopyOnWriteArrayList<String>();
	public List<Activity> ActivityList = new ArrayList<Activity>();
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate(){
		super.onTerminate();
	}
	
	public String getLastOnlineTime(){
		SharedPreferences setting = getSharedPreferences("userSetting", Activity.MODE_PRIVATE);
		long tm_login = setting.getLong("tm_login",0);//登录时间
		long tm_logout = setting.getLong("tm_logout",0);//退出时间
		
		String loginTime = TimeUtils.getTime(tm_login);
		String logoutTime = TimeUtils.getTime(tm_logout);
		// Missing keys read as 0. The millisecond difference is divided by 1000 with integer
		// division, e.g. login 1000 and logout 62500 give "61".
		String onLineTime = ""+ (tm_logout - tm_login)/1000;
		
		StringBuffer sb = new StringBuffer();
		sb.append("登录：" +  loginTime + "|");
		sb.append("退出：" +  logoutTime + "|");
		sb.append("在线：" + onLineTime + "秒");
		return sb.toString();
	}
	
	public void putLogoutTime(){
		long time = System.currentTimeMillis();
		SharedPreferences setting = getSharedPreferences("userSetting",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putLong("tm_logout", time);
		editor.apply();
	}
	
	public void putLoginTime(){
		long time = System.currentTimeMillis();
		SharedPreferences setting = getSharedPreferences("userSetting",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putLong("tm_login", time);
		// Logout is reset to the login time so a logout left from an earlier session cannot yield
		// a negative duration; until putLogoutTime runs, the summary reports 0 seconds.
		editor.putLong("tm_logout", time);
		editor.apply();
	}
	
	public void addActivity(Activity activity){
		ActivityList.add(activity);
	}
	
	public void removeActivity(Activity activity){
		ActivityList.remove(activity);
	}
	
}

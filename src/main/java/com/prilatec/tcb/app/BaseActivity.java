/*
 * Common base for screens. Each instance registers with App for its lifetime, owns a progress
 * dialog and optional title-bar views, and reports pause and resume to the stats service. onStop
 * sets SysUtils.isRunningBackground when the app is no longer in the foreground. The next onResume
 * of any subclass clears that flag and runs an update check, choosing how to seed the checker from
 * the age of startTime.
 */
package com.prilatec.tcb.app;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.prilatec.common.update.elUpdate;
import com.prilatec.tcb.R;
import com.prilatec.tcb.utils.SysUtils;
import com.pnikosis.materialishprogress.CustomProgressDialog;

public class BaseActivity extends AppCompatActivity {
	protected CustomProgressDialog mProgressBar;
	protected ImageView iv_lefttop;// 左侧返回按钮
	protected ImageView iv_righttop;// 右侧刷新按钮
	protected TextView tv_righttop;// 右上角文字按钮
	protected TextView tv_title;// 标题
	private SharedPreferences sp;
	private elUpdate mUpdate;
	/**
	 * Set in onCreate and reset at an update check once a day has passed; compared against
	 * DAYTIME.
	 */
	private long startTime;
	private long DAYTIME = 24 * 60 * 60 * 1000L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressBar = new CustomProgressDialog(this);
		App.getInstance().addActivity(this);
		startTime = System.currentTimeMillis();
		sp = getSharedPreferences("INFO", MODE_PRIVATE);
	}

	/**
	 * Subclass layouts must contain all four ids; otherwise findViewById returns null and the
	 * setVisibility calls throw.
	 */
	protected void initActionBar(){
		iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
		iv_righttop = (ImageView) findViewById(R.id.iv_righttop);
		tv_righttop = (TextView) findViewById(R.id.tv_righttop);
		tv_title = (TextView) findViewById(R.id.tv_title);

		iv_lefttop.setVisibility(View.GONE);
		iv_righttop.setVisibility(View.GONE);
		tv_righttop.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stats resume is reported only with phone-state permission, while onPause reports
		// unconditionally.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
			// 已经获权
			StatService.onResume(this);
		}
		if (SysUtils.isRunningBackground){
			// Cleared before the check so only the first resume after returning from background
			// triggers it.
			SysUtils.isRunningBackground = false;
			if (startTime != 0) {
				mUpdate = new elUpdate(BaseActivity.this, new elUpdate.DownloadInfoListener() {
					@Override
					public void uploadInfo(int version) {
						sp.edit().putInt("VERSION", version).commit();
					}
				});
				// Example: with startTime 0 ms and now 86,400,001 ms, this branch is taken; at
				// exactly 86,400,000 it is not.
				if (System.currentTimeMillis() > startTime + DAYTIME) {
					startTime = System.currentTimeMillis();
					mUpdate.checkUpdateInfo(true, false);
				} else {
					try {
						// Uses the version last saved by the callback, falling back to the
						// installed versionCode; a lookup failure is printed and the check still
						// runs.
						mUpdate.setVersionCode(sp.getInt("VERSION", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
					} catch (Exception e) {
						e.printStackTrace();
					}
					mUpdate.checkUpdateInfo(true, false);
				}
			} else {
				startTime = System.currentTimeMillis();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!SysUtils.isRunningForeground(this)){
			SysUtils.isRunningBackground = true;
		}
	}
}

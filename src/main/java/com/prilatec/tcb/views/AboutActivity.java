/*
 * Shows a back button that finishes the screen and the app's versionName read from the package
 * manager.
 */
package com.prilatec.tcb.views;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prilatec.tcb.R;
import com.prilatec.tcb.app.BaseActivity;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The action bar is set up before tv_title and iv_lefttop are used.
        initActionBar();
        tv_title.setText("关于");
        iv_lefttop.setVisibility(View.VISIBLE);
        iv_lefttop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        try {
            // On NameNotFoundException the text is left as the layout defines it.
            tv_version.setText("版本号：" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

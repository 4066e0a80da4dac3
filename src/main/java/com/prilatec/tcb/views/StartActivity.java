/*
 * Opens LoginActivity at once and finishes itself, so Back from login does not return here.
 */
package com.prilatec.tcb.views;

import android.content.Intent;
import android.os.Bundle;

import com.prilatec.tcb.app.BaseActivity;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}

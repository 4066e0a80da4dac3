/*
 * Shows one web page in a WebView under the shared action bar. The address and the title both come
 * from the launching intent, and the top-left icon closes the screen.
 */
package com.prilatec.tcb.views;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.prilatec.tcb.R;
import com.prilatec.tcb.app.BaseActivity;

/**
 * 由调用界面传入String类型的访问地址到key值url，标题到key值title
 * 
 * 
 */
public class WebActivity extends BaseActivity
{
	private WebView web;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		initActionBar();
		web = (WebView) findViewById(R.id.web);
		web.loadUrl(getIntent().getStringExtra("url"));
		tv_title.setText(getIntent().getStringExtra("title"));
		iv_lefttop.setVisibility(View.VISIBLE);
		iv_lefttop.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// finish closes the activity directly; the WebView's page history is not walked
				// back first.
				finish();
			}
		});
		
	}

	
}

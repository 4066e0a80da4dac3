/*
 * Shows a "my drivers" screen: a list with a fixed count of five rows, plus a back arrow and a
 * button that opens AddDriverActivity. Each row is an inflated driver-row layout with no data
 * bound to it, so all five look identical. The activity itself handles clicks for both the back
 * arrow and the add button.
 */
package com.prilatec.tcb.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatec.tcb.R;
import com.prilatec.tcb.app.BaseActivity;

/**
 * 我的司机界面
 */
public class MyDriverActivity extends BaseActivity implements View.OnClickListener {
    private ImageView back;
    private ListView driverListView;
    private TextView title;
    private MyBaseAdapter adapter;
    private Button addDriver;
    /**
     * initView must run first, since the lines below use the views it looks up; a divider height
     * of 0 removes the separators between rows.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydriver);
        initView();
        title.setText("我的司机");
        adapter = new MyBaseAdapter();
        driverListView.setDividerHeight(0);
        driverListView.setAdapter(adapter);
        back.setOnClickListener(this);
        addDriver.setOnClickListener(this);
    }

    private void initView() {
        title = (TextView) findViewById(R.id.tv_titletext);
        back = (ImageView) findViewById(R.id.iv_lefttop);
        driverListView = (ListView) findViewById(R.id.lv_mydriver);
        addDriver = (Button) findViewById(R.id.btn_addriver);
    }

    @Override
    public void onClick(View v) {
        // Any other view id is ignored.
        switch (v.getId()) {
            case R.id.iv_lefttop:
                onBackPressed();
                break;
            case R.id.btn_addriver:
                startActivity(new Intent(MyDriverActivity.this,AddDriverActivity.class));
                break;
        }
    }

    /**
     * The row count is fixed at 5 whatever the data; getItem returns null and getItemId returns 0.
     */
    class MyBaseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is returned as it is, because no per-position data is set on it.
            if(convertView == null){
                convertView = MyDriverActivity.this.getLayoutInflater().inflate(R.layout.item_personinfro_driverlist,null);
            }
            return convertView;
        }
    }
}

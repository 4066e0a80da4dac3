/*
 * Driver-assignment screen for a dispatch order. On create it requests the trucks and drivers for
 * toDispatchId and fills two spinners whose rows line up with carList and driverList. Confirm
 * reads the spinner positions back into those lists, then posts AcceptOrderDispatch with the
 * chosen carId and DriverLoginId. A ret of 0 closes the screen. All requests go through send,
 * which shows a toast on network failure and tags each request so onDestroy can cancel it.
 */
package com.prilatec.tcb.views;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.bean.GetTruckListAndDriverListBean;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
  * 经理接单：选择本车队的车辆和司机后接单
  */
public class BossAcceptOrderActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = BossAcceptOrderActivity.class.getSimpleName();
    /**
     * Static, so it must be set before this screen starts, and it is shared by every instance.
     */
    public static String toDispatchId;
    private Spinner sp_truck;
    private Spinner sp_driver;
    /**
     * Both lists start empty so index lookups stay valid before data arrives; they are replaced
     * only by non-null lists from the reply.
     */
    private List<GetTruckListAndDriverListBean.Data.Car> carList = new ArrayList<GetTruckListAndDriverListBean.Data.Car>();
    private List<GetTruckListAndDriverListBean.Data.Driver> driverList = new ArrayList<GetTruckListAndDriverListBean.Data.Driver>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boss_accept_order);
        initActionBar();
        tv_title.setText("派车接单");
        iv_lefttop.setVisibility(View.VISIBLE);
        iv_lefttop.setOnClickListener(this);
        sp_truck = (Spinner) findViewById(R.id.sp_truck);
        sp_driver = (Spinner) findViewById(R.id.sp_driver);
        Button btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        getTruckListAndDriverListHttp();
    }

    /**
     * The progress bar shown here is dismissed either by the response listener or by send's error
     * listener.
     */
    private void getTruckListAndDriverListHttp() {
        mProgressBar.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "GetTruckListAndDriverList");
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("dispCode", toDispatchId);
            jsonObject.put("data", jsonParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mProgressBar.dismiss();
                GetTruckListAndDriverListBean bean = JSON.parseObject(jsonObject.toString(), GetTruckListAndDriverListBean.class);
                // Any ret other than "0" shows the server's message and leaves the spinners and
                // lists unchanged.
                if (!"0".equals(bean.ret)) {
                    CommonUtils.show(BossAcceptOrderActivity.this, bean.msg);
                    return;
                }
                // A null list keeps the previous one, so spinner rows keep matching list indexes.
                if (bean.data.truckList != null) carList = bean.data.truckList;
                if (bean.data.driverList != null) driverList = bean.data.driverList;
                List<String> cars = new ArrayList<String>();
                for (GetTruckListAndDriverListBean.Data.Car car : carList) {
                    cars.add(car.carNo);
                }
                List<String> drivers = new ArrayList<String>();
                for (GetTruckListAndDriverListBean.Data.Driver driver : driverList) {
                    // Label is the name and phone joined by two spaces.
                    drivers.add(driver.DriverName + "  " + driver.Phone);
                }
                // Spinner row i is built from list entry i, which acceptOrdersHttp relies on.
                sp_truck.setAdapter(new ArrayAdapter<String>(BossAcceptOrderActivity.this, android.R.layout.simple_spinner_dropdown_item, cars));
                sp_driver.setAdapter(new ArrayAdapter<String>(BossAcceptOrderActivity.this, android.R.layout.simple_spinner_dropdown_item, drivers));
            }
        });
    }

    private void acceptOrdersHttp() {
        // getSelectedItemPosition is -1 when a spinner has no rows, for example when the fleet has
        // no drivers.
        int car = sp_truck.getSelectedItemPosition();
        int driver = sp_driver.getSelectedItemPosition();
        if (car < 0 || driver < 0) {
            CommonUtils.show(this, "请选择车辆和司机");
            return;
        }
        mProgressBar.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", "AcceptOrderDispatch");
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("dispCode", toDispatchId);
            // Spinner positions map straight back to list entries because both were built in the
            // same order.
            jsonParam.put("carId", carList.get(car).carId);
            jsonParam.put("driverLoginId", driverList.get(driver).DriverLoginId);
            jsonObject.put("data", jsonParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                mProgressBar.dismiss();
                CommResponse resp = JSON.parseObject(jsonObject.toString(), CommResponse.class);
                // Only ret 0 counts as success; the toast is shown and the screen is closed.
                if (resp.getRet() == 0) {
                    CommonUtils.show(BossAcceptOrderActivity.this, "接单成功");
                    finish();
                } else {
                    CommonUtils.show(BossAcceptOrderActivity.this, resp.getMsg());
                }
            }
        });
    }

    /**
     * Common request path: the error listener always dismisses the progress bar and shows a
     * network toast.
     */
    private void send(JSONObject body, Response.Listener<JSONObject> listener) {
        JsonObjectRequest request = NetworkUtils.newJsonRequest(body.toString(), listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mProgressBar.dismiss();
                CommonUtils.show(BossAcceptOrderActivity.this, "网络不给力，请稍后再试！");
            }
        });
        // 10 s timeout with one retry; the 1.0 backoff multiplier grows the retry timeout by 10 s
        // to 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // The tag lets onDestroy cancel every request still pending from this screen.
        request.setTag(TAG);
        App.gRequestQueue.add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lefttop:
                finish();
                break;
            case R.id.btn_confirm:
                acceptOrdersHttp();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled requests do not deliver, so no listener touches this finished activity's
        // views.
        App.gRequestQueue.cancelAll(TAG);
    }
}

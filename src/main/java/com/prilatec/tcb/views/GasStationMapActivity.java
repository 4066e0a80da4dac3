/*
 * Shows the user's position and nearby fuel stations on a map, with a sliding list beneath it.
 * onCreate draws a first marker from the intent's lat/lng extras, then starts location updates.
 * Each fix stores the position and sends a versioned station request; the reply reaches the
 * main-thread handler as message 0 (parsed data) or 1 (failure). On 0, a changed non-empty station
 * list is written to the local database and its version saved. Both cases then call initData,
 * which loads every stored station, sorts them, marks up to 100 plus the user, and fills the list.
 */
package com.prilatec.tcb.views;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.prilatec.common.geometry.GeoUtils;
import com.prilatec.common.location.elLocation;
import com.prilatec.common.location.elLocationListener;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.app.BaseActivity;
import com.prilatec.tcb.bean.GasStationsBean;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.DaoMaster;
import com.prilatec.tcb.database.DaoSession;
import com.prilatec.tcb.database.GasStation;
import com.prilatec.tcb.database.GasStationDao;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.NetworkUtils;
import com.prilatec.tcb.utils.StringUtils;
import com.prilatec.tcb.utils.V;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加油站位置地图
 */
public class GasStationMapActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Also used as the Volley request tag, so onDestroy can cancel every request this screen
     * queued.
     */
    private static final String TAG = GasStationMapActivity.class.getSimpleName();
    //百度地图的相关参数
    private FrameLayout layout;
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private LatLng mLatLng;
    private UiSettings mUiSettings;
    private BitmapDescriptor mMarker;
    private elLocation mLocation;
    /**
     * Latest location fix from the listener; initData and the list's distance column both read it.
     */
    private double mlng, mlat;
    /**
     * True means the next tap on tv_click slides the list panel up into view; initData starts the
     * panel hidden to match.
     */
    private boolean isShow;
    private TextView tv_click;
    private Drawable drawable;
    private LinearLayout ll_gasstation;
    private List<GasStation> gsList;
    private SharedPreferences userSetting;
    /**
     * mGasVersion is the station data version last saved in preferences ("0" on first run) and is
     * sent to the server so it can tell what the device holds.
     */
    private String mGasVersion, fuelCardId;
    /**
     * Number of stations marked and listed, capped at 100; the adapter uses it as its row count.
     */
    private int mgsNum = 0;
    private List<GasStationsBean.GasStation> gasStationList;
    private GasStationDao gsDao;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private Activity act;
    private MyAdapter adapter;
    private double[] mDis;
    private ListView lv_gasstation;
    private ViewHolder vh;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map SDK must be initialized before the layout holding the MapView is inflated.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_gasstation_map);
        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras; a missing lat or lng reads as 0.0 from the
        // Bundle.
        mLatLng = new LatLng(b.getDouble("lat"), b.getDouble("lng"));
        //构建Marker图标
        mMarker = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
        // initMap calls locationMap, so mLatLng and mMarker must already be set here.
        initMap();
        act = this;
        initActionBar();
        // initView must run before the next lines, because it finds tv_click.
        initView();
        iv_lefttop.setVisibility(View.VISIBLE);
        iv_lefttop.setOnClickListener(this);
        tv_click.setOnClickListener(this);
        tv_title.setText("加油站地址");
    }

    private void initView() {
        isShow = true;
        daoSession = DBManager.getInstance().daoSession;
        gsDao = DBManager.getInstance().daoSession.getGasStationDao();

        userSetting = GasStationMapActivity.this.getSharedPreferences("username", MODE_PRIVATE);
        mGasVersion = userSetting.getString("gasversion", "0");
        fuelCardId = getIntent().getExtras().getString("Id");
        gasStationList = new ArrayList<GasStationsBean.GasStation>();
        ll_gasstation = V.f(act, R.id.ll_gasstation);
        lv_gasstation = V.f(act, R.id.lv_gasstation);
        gsList = new ArrayList<GasStation>();
        adapter = new MyAdapter();
        lv_gasstation.setAdapter(adapter);
        tv_click = V.f(act, R.id.tv_click);
        // Every fix sends a new request; the handler stops updates once the first reply or failure
        // arrives.
        mLocation = new elLocation(act, new elLocationListener() {
            @Override
            public void onLocationChanged(double lat, double lng, Object extra) {
                mlat = lat;
                mlng = lng;
                getGasStations();
            }
        });
        mLocation.start();
        // Dismissed by the handler in both the success and the failure case.
        mProgressBar.show();
    }

    public void getGasStations() {
        try {
            JSONObject requestJson = new JSONObject();
            try {
                JSONObject dataJson = new JSONObject();
                requestJson.put("cmd", "GetGasStations");
                // On first run the body is {"cmd":"GetGasStations","data":{"version":"0"}}.
                dataJson.put("version", mGasVersion + "");
                requestJson.put("data", dataJson);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            JsonObjectRequest jsonRequest = NetworkUtils.newJsonRequestFuel(
                    requestJson.toString(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e(TAG, response.toString());
                            int ret;
                            try {
                                // A reply without a readable ret is treated like a server failure.
                                ret = response.getInt("ret");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ret = 1;
                            }

                            if (ret == 0) {
                                // The bean is parsed here and handed to the handler as message 0,
                                // so the database and UI work run there.
                                GasStationsBean gasStationsBean = JSON.parseObject(response.toString(),
                                        GasStationsBean.class);

                                Message msg = hander.obtainMessage();
                                msg.what = 0;
                                msg.obj = gasStationsBean;
                                hander.sendMessage(msg);

                            } else {
                                // Server errors and network errors both become message 1, which
                                // still shows the stations already stored.
                                hander.sendEmptyMessage(1);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hander.sendEmptyMessage(1);
                        }
                    });
            // Allows 10 seconds per attempt, with Volley's default retry count and backoff.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonRequest.setTag(TAG);
            App.gRequestQueue.add(jsonRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void initData() {
        // Reads the whole table, so stations saved on earlier runs still appear if this run's
        // request failed.
        gsList = gsDao.loadAll();
        Log.e(TAG, "加油站的数量：" + gsList.size());
        for (int i = 0; i < gsList.size(); i++) {
            // Copies the current fix into each station before sorting, so GasStation's own
            // ordering has the user's position available.
            gsList.get(i).mLat = mlat;
            gsList.get(i).mLng = mlng;
        }
        Collections.sort(gsList);
        // For example, 250 stored stations give 100 markers and rows; 30 give 30.
        if (gsList.size() > 100)
            mgsNum = 100;
        else
            mgsNum = gsList.size();
        if (gsList.size() > 0) {
            for (int i = 0; i < mgsNum; i++) {
                // Stations with an empty lat or lng get no marker but still count and still get a
                // list row.
                if (!StringUtils.isEmpty(gsList.get(i).getLat()) && !StringUtils.isEmpty(gsList.get(i).getLng())) {
                    // Each locationMap call also recenters the map, so the camera ends on the last
                    // marker drawn.
                    mLatLng = new LatLng(Double.parseDouble(gsList.get(i).getLat()), Double.parseDouble(gsList.get(i).getLng()));
                    mMarker = BitmapDescriptorFactory.fromResource(R.drawable.gascard_gasaddr);
                    locationMap();
                }
            }
        }
        // The user's marker is drawn last so the final view centers on the user at zoom 15.
        mLatLng = new LatLng(mlat, mlng);
        mMarker = BitmapDescriptorFactory.fromResource(R.drawable.gascard_myaddr);
        locationMap();
        tv_click.setText("共找到" + mgsNum + "家加油站");
        adapter.notifyDataSetChanged();
        // A zero-length animation moves the panel down by the list's height, hiding the list
        // behind its header before the panel becomes visible.
        ObjectAnimator.ofFloat(ll_gasstation, "translationY", 0, lv_gasstation.getHeight()).setDuration(0)
                .start();
        ll_gasstation.setVisibility(View.VISIBLE);
    }

    private Handler hander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stopping here on any message keeps later fixes from sending more requests.
            mLocation.stop();
            switch (msg.what) {
                case 0: {
                    GasStationsBean gasStationsBean = (GasStationsBean) msg.obj;
                    gasStationList.clear();
                    gasStationList.addAll(gasStationsBean.data.list);

                    // Rewrites the table only when the server version differs from the stored one;
                    // for example stored "0" and server "5" with stations present triggers a
                    // write.
                    if (!mGasVersion.equals(gasStationsBean.data.version) && gasStationList.size() > 0) {
                        // One transaction for the whole batch; insertOrReplace overwrites rows
                        // whose key already exists instead of adding duplicates.
                        daoSession.runInTx(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < gasStationList.size(); i++) {
                                    GasStation gasStation = new GasStation(gasStationList.get(i).Id,
                                            gasStationList.get(i).Name,
                                            gasStationList.get(i).Addr,
                                            gasStationList.get(i).Tel,
                                            gasStationList.get(i).Lng.replace(",", ""),
                                            gasStationList.get(i).Lat.replace(",", ""));
                                    gsDao.insertOrReplace(gasStation);
                                }
                            }
                        });

                        // An empty version is not saved, so the next run sends the old version
                        // again; commit writes synchronously.
                        if (!StringUtils.isEmpty(gasStationsBean.data.version))
                            userSetting.edit().putString("gasversion", gasStationsBean.data.version).commit();
                    }
                    if (mProgressBar.isShowing())
                        mProgressBar.dismiss();
                    initData();
                    break;
                }
                case 1:
                    if (mProgressBar.isShowing())
                        mProgressBar.dismiss();
                    // Failure still draws stored stations before showing the retry message.
                    initData();
                    CommonUtils.show(act, "获取数据失败，请重试!");
                    break;
                // getGasStations only sends 0 or 1, so this branch handles any other code.
                default:
                    CommonUtils.show(act, "服务器异常，请重试！");
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lefttop:
                this.onBackPressed();
                break;
            case R.id.tv_click:
                if (!isShow) {
                    drawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_36dp);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tv_click.setCompoundDrawables(null, null, drawable, null);
                    // Slides the panel down by the list's height, leaving only the header visible,
                    // and shows an up arrow.
                    ObjectAnimator.ofFloat(ll_gasstation, "translationY", 0, lv_gasstation.getHeight()).setDuration(500)
                            .start();
                } else {
                    drawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_36dp);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tv_click.setCompoundDrawables(null, null, drawable, null);
                    // Slides the panel back to its resting place, revealing the list, and shows a
                    // down arrow.
                    ObjectAnimator.ofFloat(ll_gasstation, "translationY", lv_gasstation.getHeight(), 0).setDuration(500)
                            .start();
                }
                isShow = !isShow;
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests so no reply reaches the handler after the screen is gone.
        App.gRequestQueue.cancelAll(TAG);
        mLocation.stop();
        // The MapView needs these lifecycle calls forwarded to manage its own resources.
        mMapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 初始化百度地图
     */
    private void initMap() {
        layout = (FrameLayout) findViewById(R.id.fl_mapview);
        mMapView = (MapView) layout.findViewById(R.id.mapView);
        mBaiduMap = mMapView.getMap();
        mUiSettings = mBaiduMap.getUiSettings();
        mMapView.showZoomControls(false);
        mMapView.showScaleControl(true);
        mMapView.removeViewAt(1);// 移除地图控件的第二个子视图
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setOverlookingGesturesEnabled(false);
        locationMap();
    }

    /**
     * Draws mMarker at mLatLng and recenters there at zoom 15; callers must set both fields first.
     * The point is converted from common coordinates to the map's coordinate system before use,
     * and markers accumulate because none are ever removed.
     */
    private void locationMap() {
        CoordinateConverter converter = new CoordinateConverter();
        converter.coord(mLatLng);
        converter.from(CoordinateConverter.CoordType.COMMON);
        LatLng convertLatLng = converter.convert();
        MarkerOptions ooMarker = new MarkerOptions().icon(mMarker).position(convertLatLng);
        mBaiduMap.addOverlay(ooMarker);

        MapStatusUpdate msUpdate = MapStatusUpdateFactory.newLatLngZoom(convertLatLng, 15f);
        mBaiduMap.setMapStatus(msUpdate);
    }

    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            // Zero until initData runs, so the list is empty while data loads; positions index the
            // sorted gsList.
            return mgsNum;
        }

        @Override
        public Object getItem(int i) {

            return null;
        }

        @Override
        public long getItemId(int i) {

            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                // The holder is kept in a shared field and attached to the row as its tag, so
                // recycled rows skip the view lookups.
                vh = new ViewHolder();

                view = getLayoutInflater().inflate(R.layout.item_gasstation, null);
                vh.tv_addr = V.f(view, R.id.tv_addr);
                vh.tv_distance = V.f(view, R.id.tv_distance);
                vh.tv_name = V.f(view, R.id.tv_name);
                vh.tv_tel = V.f(view, R.id.tv_tel);
                view.setTag(vh);

            } else {
                vh = (ViewHolder) view.getTag();
            }
            vh.tv_addr.setText(gsList.get(position).getAddr());
            if (!StringUtils.isEmpty(gsList.get(position).getLat()) && !StringUtils.isEmpty(gsList.get(position).getLng())) {
                // Distance from the latest fix to the station, as computed by
                // GeoUtils.GetDistance, followed by "KM".
                vh.tv_distance.setText(GeoUtils.GetDistance(mlat, mlng, Double.parseDouble(gsList.get(position).getLat()),
                        Double.parseDouble(gsList.get(position).getLng())) + "KM");
            } else {
                vh.tv_distance.setText("无法定位");

            }
            vh.tv_name.setText(gsList.get(position).getName());
            vh.tv_tel.setText(gsList.get(position).getTel());
            // Tapping a row adds another station marker and centers the map on that station.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!StringUtils.isEmpty(gsList.get(position).getLat()) && !StringUtils.isEmpty(gsList.get(position).getLng())) {
                        mLatLng = new LatLng(Double.parseDouble(gsList.get(position).getLat()), Double.parseDouble(gsList.get(position).getLng()));
                        mMarker = BitmapDescriptorFactory.fromResource(R.drawable.gascard_gasaddr);
                        locationMap();
                    }
                }
            });
            return view;
        }
    }

    /**
     * Holds one row's text views so a recycled row is filled without searching its views again.
     */
    private class ViewHolder {
        public TextView tv_addr, tv_name, tv_tel, tv_distance;
    }

}

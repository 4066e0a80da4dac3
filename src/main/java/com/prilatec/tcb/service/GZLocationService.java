/*
 * Collects device positions from the Baidu location client and stores each new fix in the local
 * database. When a network is connected, it posts the stored batch to the server and deletes the
 * batch after a reply with ret 0. One shared instance owns the client. The alarm receiver calls
 * onReceive, which starts the client if it is stopped and requests a fix when none was accepted in
 * the last 30 seconds. Fixes flow from MyLocationListener through doSignNode to uploadLocation.
 */
package com.prilatec.tcb.service;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.bean.CommResponse;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.GPSLocation;
import com.prilatec.tcb.utils.NetworkUtils;

import java.util.List;

import org.json.JSONObject;

public class GZLocationService {
    private static boolean DEBUG = true;
    public static GZLocationService instance;
    private static String TAG = GZLocationService.class.getSimpleName();

    private LocationClient mLocationClient;
    private MyLocationListener mLocationListener;
    private List<GPSLocation> uploadGPSLocation;
    /**
     * Wall-clock milliseconds of the last accepted fix. It stays 0 until the first one, so the
     * first startLocClient call always requests a fix.
     */
    private long mLastRecvTime = 0;

    /**
     * Holds the class lock for the whole check, so concurrent first calls create a single instance
     * and a single location client.
     */
    public static GZLocationService getInstance() {
        synchronized (GZLocationService.class) {
            if (instance == null) {
                instance = new GZLocationService();
            }
            return instance;
        }

    }

    public static void startService() {
        GZLocationService.getInstance().startLocClient();
    }

    public static void stopService() {
        GZLocationService.getInstance().stopLocClient();
    }


    public static void onReceive() {
        Log.e(TAG, "onReceive");
        startService();
    }

    public GZLocationService() {
        initLocClient();
    }

    // 上传位置服务
    private void uploadLocation() {
        // Each call overwrites the shared uploadGPSLocation field with the batch it reads, and a
        // null or empty batch sends nothing. The data field is one comma-joined string with five
        // values per point: time, lon, lat, lon, lat. For two points it reads
        // "t1,lon1,lat1,lon1,lat1,t2,lon2,lat2,lon2,lat2".
        final List<GPSLocation> latestLocations = DBManager.getLatestGPSLocation();
        uploadGPSLocation = latestLocations;
        if (uploadGPSLocation == null || uploadGPSLocation.size() == 0) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (GPSLocation location : uploadGPSLocation) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            String time = location.getTime();
            double lon = location.getLon();
            double lat = location.getLat();
            builder.append(time + "," + lon + "," + lat + "," + lon + "," + lat);
        }
        try {
            // The body has the shape
            // {"cmd":"TraceOrder","data":{"data":<points>,"deviceId":<id>}}. A JSONException from
            // put is caught below, and then nothing is queued.
            JSONObject order = new JSONObject();
            order.put("cmd", "TraceOrder");
            JSONObject orderData = new JSONObject();
            orderData.put("data", builder.toString());
            orderData.put("deviceId", App.gDeviceId);
            order.put("data", orderData);
            JsonObjectRequest jsonObjectRequest = NetworkUtils.newJsonRequest(order.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    CommResponse commResponse = JSON.parseObject(response.toString(), CommResponse.class);
                    if (commResponse.getRet() == 0) {
                        if (DEBUG)
                            Log.e(TAG, "upload pos success:" + (uploadGPSLocation == null ? 0 : uploadGPSLocation.size()));
                        // Deletion uses the final local list, not the uploadGPSLocation field,
                        // which a later upload call may already have replaced; the logged count
                        // above reads that field. Any other ret value or a network error leaves
                        // the rows in the database.
                        if (latestLocations.size() > 0) {
                            DBManager.deleteGPSLocation(latestLocations);
                            uploadGPSLocation = null;
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            // The tag lets callers drop pending uploads with cancelAll(TAG) on the request queue.
            jsonObjectRequest.setTag(TAG);
            App.gRequestQueue.add(jsonObjectRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 定位结束，保存并上传位置
    private void doSignNode(String time, double lon, double lat) {
        // Each accepted fix is inserted before any upload, so it stays stored when there is no
        // network. The upload then sends the batch DBManager returns, which is read separately
        // from this insert.
        GPSLocation location = new GPSLocation(null, time, Double.valueOf(lon), Double.valueOf(lat));
        DBManager.insertGPSLocation(location);
        if (NetworkUtils.isNetworkAvailable(App.getInstance())) {
            uploadLocation();
        }
    }

    /**
     * 百度定位监听
     */
    class MyLocationListener implements BDLocationListener {
        /**
         * Last accepted coordinates and time. They start at 0, 0 and an empty string, and fixes
         * with an empty time are dropped, so the first fix always passes the change check.
         */
        private double lastLon = 0, lastLat = 0;
        private String lastTime = "";


        /**
         * Ignores a null location, an empty time, or any type other than network, GPS or offline.
         * mLastRecvTime is updated for every fix that passes, even a repeat, so startLocClient
         * skips forced requests while the client keeps reporting. A fix is saved only when
         * longitude, latitude or time differs from the previous accepted one.
         */
        @Override
        public void onReceiveLocation(final BDLocation location) {
            App.getInstance().putLogoutTime();
            if (location != null) {
                if (TextUtils.isEmpty(location.getTime())) {
                    return;
                }
                int locType = location.getLocType();
                if (locType != BDLocation.TypeNetWorkLocation && locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeOffLineLocation) {
                    return;
                }
                if (DEBUG)
                    Log.e(TAG, "Recv BDLocation:" + location.getTime());

                mLastRecvTime = System.currentTimeMillis();
                double lon = location.getLongitude();
                double lat = location.getLatitude();
                String time = location.getTime();
                if (lon != lastLon || lat != lastLat || !TextUtils.equals(time, lastTime)) {
                    lastLon = lon;
                    lastLat = lat;
                    lastTime = time;
                    doSignNode(time, lon, lat);
                }
            }
        }
    }

    private void initLocClient() {
        mLocationClient = new LocationClient(App.getInstance());

        mLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mLocationListener); // 监听函数 定位结果

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 坐标类型, bd09ll百度经纬度坐标

        option.setScanSpan(60 * 1000); // 每隔多长时间获取一次数据
        option.setNeedDeviceDirect(false);
        option.setIgnoreKillProcess(true);
        option.SetIgnoreCacheException(true);// 忽略缓存异常

        option.setProdName("在途跟踪");
        mLocationClient.setLocOption(option);
    }

    private void stopLocClient() {
        // Start and stop both lock on the instance, so the isStarted check and the start or stop
        // call cannot interleave across threads.
        synchronized (this) {
            if (mLocationClient != null
                    && mLocationClient.isStarted() == true) {
                mLocationClient.stop();
            }
        }

    }

    private void startLocClient() {
        synchronized (this) {
            if (mLocationClient != null
                    && mLocationClient.isStarted() == false) {
                mLocationClient.start();
            }
        }
        // Example: the last fix was at 100000 ms and this call comes at 280000 ms. The gap of
        // 180000 exceeds 30000, so a fix is requested; a fix 10 seconds ago would skip the
        // request.
        if (System.currentTimeMillis() - mLastRecvTime > 30000) {
            requestLocation();
        }
    }

    private void requestLocation() {
        App.getInstance().putLogoutTime();
        if(mLocationClient!=null){
            if (DEBUG)
                Log.e(TAG, "Request location");
            mLocationClient.requestLocation();
        }
    }

}

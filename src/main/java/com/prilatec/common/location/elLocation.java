/*
 * Wraps a location client set up for GPS and repeated fixes, and hands each fix it delivers to the
 * given listener as latitude, longitude and the raw location object. start() and stop() pass
 * straight through to the client.
 */
package com.prilatec.common.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class elLocation {
    private final LocationClient mClient;

    public elLocation(Context context, final elLocationListener listener) {
        // The application context keeps the client from holding on to the calling screen.
        mClient = new LocationClient(context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(5000);
        mClient.setLocOption(option);
        mClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                listener.onLocationChanged(location.getLatitude(), location.getLongitude(), location);
            }
        });
    }

    public void start() {
        mClient.start();
    }

    public void stop() {
        mClient.stop();
    }
}

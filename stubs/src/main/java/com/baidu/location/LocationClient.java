// Stand-in for the Baidu location SDK's LocationClient: hands on to Android's LocationManager (GPS and network
// providers, updates on the main looper) and reports each fix as a BDLocation, type 61 for GPS and 161 for network.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(toBDLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        try {
            if (option.openGps && option.locationMode != LocationClientOption.LocationMode.Battery_Saving)
                request(LocationManager.GPS_PROVIDER);
            if (option.locationMode != LocationClientOption.LocationMode.Device_Sensors)
                request(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            // No location permission: the fix fails the way the SDK reports it, with type 62 and no position.
            post(new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, null, null));
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(updates);
    }

    /**
     * This hands back the last known fix, GPS first and then network, instead of asking for a new
     * one as the SDK does. When neither provider has a fix, no listener hears anything.
     */
    public void requestLocation() {
        try {
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null)
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null)
                post(toBDLocation(last));
        } catch (SecurityException e) {
            post(new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, null, null));
        }
    }

    private void request(String provider) {
        // scanSpan goes straight to Android as the minimum time between updates, so 0 gives
        // continuous updates here. The SDK instead treats a span under 1000 ms as one single fix.
        if (manager.getAllProviders().contains(provider))
            manager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
    }

    private BDLocation toBDLocation(Location location) {
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
        return new BDLocation(type, location.getLatitude(), location.getLongitude(), location.getAccuracy(), time,
                option.isNeedAddress ? address(location) : null);
    }

    private String address(Location location) {
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty())
                return found.get(0).getAddressLine(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void post(final BDLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(location);
            }
        });
    }

    private void deliver(BDLocation location) {
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
            listener.onReceiveLocation(location);
    }
}

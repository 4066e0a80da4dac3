package com.prilatec.common.location;

public interface elLocationListener {
    /** extra is the BDLocation of the fix. */
    void onLocationChanged(double lat, double lng, Object extra);
}

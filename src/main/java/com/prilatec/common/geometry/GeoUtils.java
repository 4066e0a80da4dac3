package com.prilatec.common.geometry;

public class GeoUtils {
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Great-circle distance in metres between (x1 = longitude, y1 = latitude) and (x2, y2).
     */
    public static double Distance(double x1, double y1, double x2, double y2) {
        double lat1 = Math.toRadians(y1);
        double lat2 = Math.toRadians(y2);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(x2 - x1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    /**
     * Distance in kilometres, rounded to two decimals, between (lat1, lng1) and (lat2, lng2).
     */
    public static double GetDistance(double lat1, double lng1, double lat2, double lng2) {
        return Math.round(Distance(lng1, lat1, lng2, lat2) / 10) / 100.0;
    }
}

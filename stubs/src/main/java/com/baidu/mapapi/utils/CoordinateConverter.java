// Stand-in for the Baidu map SDK's CoordinateConverter. This map draws in the same coordinates the device reports
// (there is no Baidu datum here), so convert() returns the coordinate unchanged.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType {
        COMMON
    }

    private LatLng coord;

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public LatLng convert() {
        return coord;
    }
}

/*
 * A gas station record whose coordinates are kept as strings, with a comparison that orders
 * stations by their distance from a reference point. The reference point is held in the public
 * mLat and mLng fields. compareTo measures each station from its own mLat and mLng, so callers
 * must set both fields to the same point on every station before sorting. A station with an empty
 * latitude or longitude gets Double.MAX_VALUE and sorts last.
 */
package com.prilatec.tcb.database;

import com.prilatec.common.geometry.GeoUtils;
import com.prilatec.tcb.utils.StringUtils;

/**
 * 燃油加油卡加油站数据对象
 */
public class GasStation implements Comparable<GasStation> {

    /**
     * These hold the reference point for sorting, not the station's own position, and both default
     * to 0.0.
     */
    public double mLng, mLat;
    private String Id;
    private String Name;
    private String Addr;
    private String Tel;
    private String Lng;
    private String Lat;

    public GasStation() {
    }

    public GasStation(String id, String name, String addr, String tel, String lng, String lat) {
        Id = id;
        Name = name;
        Addr = addr;
        Tel = tel;
        Lng = lng;
        Lat = lat;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getAddr() {
        return Addr;
    }

    public void setAddr(String addr) {
        Addr = addr;
    }

    public String getTel() {
        return Tel;
    }

    public void setTel(String tel) {
        Tel = tel;
    }

    public String getLng() {
        return Lng;
    }

    public void setLng(String lng) {
        Lng = lng;
    }

    public String getLat() {
        return Lat;
    }

    public void setLat(String lat) {
        Lat = lat;
    }

    @Override
    public int compareTo(GasStation another) {
        // For example, with the reference point set on both stations, a station at distance 2
        // compares before one at distance 5, and the result is negative. Non-numeric coordinate
        // strings make parseDouble throw NumberFormatException.
        return Double.compare(!StringUtils.isEmpty(this.getLat()) && !StringUtils.isEmpty(this.getLng())
                ? GeoUtils.GetDistance(mLat, mLng, Double.parseDouble(this.getLat()), Double.parseDouble(this.getLng())) : Double.MAX_VALUE,
                !StringUtils.isEmpty(another.getLat()) && !StringUtils.isEmpty(another.getLng())
                ? GeoUtils.GetDistance(another.mLat, another.mLng, Double.parseDouble(another.getLat()), Double.parseDouble(another.getLng())) : Double.MAX_VALUE);
    }
}

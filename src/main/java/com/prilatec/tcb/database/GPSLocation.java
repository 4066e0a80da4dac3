/*
 * A row of the offline GPS queue holding an auto-assigned id, a time string, longitude and
 * latitude. All four are boxed, nullable types, so GPSLocationDao can store a missing value as SQL
 * NULL.
 */
package com.prilatec.tcb.database;

/**
 * GPS定位离线表
 *
 */
public class GPSLocation {

    /**
     * ID
     */
    private Long id;
    /**
     * 当前时间
     */
    private String Time;
    /**
     * 百度坐标经度
     */
    private Double Lon;
    /**
     * 百度坐标纬度
     */
    private Double Lat;

    public GPSLocation() {
    }

    public GPSLocation(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the column order that GPSLocationDao.readEntity reads: id, Time,
     * Lon, Lat.
     */
    public GPSLocation(Long id, String Time, Double Lon, Double Lat) {
        this.id = id;
        this.Time = Time;
        this.Lon = Lon;
        this.Lat = Lat;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String Time) {
        this.Time = Time;
    }

    public Double getLon() {
        return Lon;
    }

    public void setLon(Double Lon) {
        this.Lon = Lon;
    }

    public Double getLat() {
        return Lat;
    }

    public void setLat(Double Lat) {
        this.Lat = Lat;
    }

}

/*
 * Maps a response whose data is directly a list of city code and name pairs.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class GetCityListBean {

    public List<City> data;
    public String msg;
    public String ret;

    public static class City {
        public String CityCode;
        public String CityName;
    }
}

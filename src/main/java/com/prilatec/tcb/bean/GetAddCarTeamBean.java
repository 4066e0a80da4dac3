/*
 * Maps a car-team list for one city: data carries city code and name plus CarTeam entries of
 * company short name and code; ret is a string.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class GetAddCarTeamBean {

    public Data data;
    public String msg;
    public String ret;

    public static class Data
    {
        public String cityCode;
        public String cityName;
        public List<CarTeam> list;

        public static class CarTeam {
            public String CompanyShortName;
            public String CompanyCode;
        }
    }
}

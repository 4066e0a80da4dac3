/*
 * Response holder for one team's company name, short name, contact and phone, plus status.
 */
package com.prilatec.tcb.bean;

public class TeamDetail {
    public Data data;
    public String msg;
    public int ret;

    public static class Data {
        public String CompanyName;
        public String ShortName;
        public String Contact;
        public String Phone;
    }
}

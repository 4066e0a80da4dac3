/*
 * Response holder for a message list: status code, text, and a page of message summaries with the
 * counts rnum and total.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class MsgBean {
    public String msg;
    public int ret;
    public Msgs data;
    public static class msg{
        public String Id;
        public String Company;
        public String Title;
        public String IsRead;
        public String Time;
    }
    public static class Msgs{
        public List<msg> list;
        public int rnum;
        public int total;
    }
}

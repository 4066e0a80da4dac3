/*
 * Response holder for one message's title, time and content, plus status code and text.
 */
package com.prilatec.tcb.bean;

public class MsgDetailBean {
    public String msg;
    public int ret;
    public Msg data;

    public static class Msg {
        public String Title;
        public String Time;
        public String Content;
    }
}

/*
 * Response holder: status code, message and a list of teams, each with a company code and a short
 * name.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class JoinedTeamListBean {
    public String msg;
    public int ret;
    public List<Team> data;

    public static class Team {
        public String CompanyCode;
        public String ShortName;
    }
}

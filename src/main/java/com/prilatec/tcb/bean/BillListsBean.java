/*
 * Maps a bill-list response: ret, msg and a data block whose list holds BillBeans groups, each
 * carrying an item list of BillBean dispatch rows.
 */
package com.prilatec.tcb.bean;

import com.prilatec.tcb.utils.StringUtils;

import java.util.List;

public class BillListsBean {
	public int ret = 1;
	public String msg;
	public Data data;

	public static class Data {
		public List<BillBeans> list;
	}

	public static class BillBean {
		public String Address;
		public String AppointDate;
		public String ContainerType;
		public String CustomsMode;
		public String Dispatcher;
		public String DispatcherMobile;
		public String Fee;
		public String DispCode;
		public String NodeStatus;
		public String TeamName;

		/**
		 * Appends TeamName, then two spaces and Dispatcher, skipping each part StringUtils.isEmpty
		 * rejects; a dispatcher alone still gets the leading spaces, e.g. "  D1".
		 */
		public String getTeamAndDispatcher() {
			StringBuilder sb = new StringBuilder();
			if (!StringUtils.isEmpty(TeamName)) {
				sb.append(TeamName);
			}

			if (!StringUtils.isEmpty(Dispatcher)) {
				sb.append("  ");
				sb.append(Dispatcher);
			}

			return sb.toString();
		}
	}

	public static class BillBeans {
		public List<BillBean> item;
	}

}

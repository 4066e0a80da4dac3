/*
 * Maps a driver-list response: data gives a total and DriverInfo entries tying each driver to a
 * member, a car and car number, phone, licence, clearance card and image.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class DriverListBean {
	public int ret;
	public String msg;
	public Data data;
	
	public class Data
	{
		public List<DriverInfo> list;
		public int total;
	}
	
	public static class DriverInfo
	{
		public String ID;
		public String MemberId;
		public String CarInfoId;
		public String CarNo;
		public String DriverName;
		public String DriverPhone;
		public String DriverLicense;
		public String ClearanceCard;
		public String DriverImageUrl;
	}
}

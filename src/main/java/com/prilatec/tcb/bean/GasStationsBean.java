/*
 * Maps a gas-station list response carrying a version string and stations with name, address,
 * phone and coordinates kept as strings.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class GasStationsBean {

	public Data data;
	public String msg;
	public int ret;


	public static class Data {
		public String version;
		public List<GasStation> list;
	}

	public static class GasStation {
		public String Id;
		public String Name;
		public String Addr;
		public String Tel;
		public String Lat;
		public String Lng;
	}

}

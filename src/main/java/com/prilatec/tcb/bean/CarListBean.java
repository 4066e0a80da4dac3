/*
 * Maps a car-list response whose data gives a total and a list of CarInfo records, with every
 * attribute, flags included, kept as a string.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class CarListBean {

	public int ret;
	public String msg;
	public Data data;

	public class Data {
		public int total;

		public List<CarInfo> list;

	}

	public static class CarInfo {
		public String ID;
		public String CartNo;
		public String CartType;
		public String IsHangCart;
		public String Soup;
		public String IsDriverBen;
		public String Istail;
		public String PlaceOfremark;
		public String Size;
		public String SquareCount;
		public String Toggage;
		public String Capacity;
		public String IsGPS;
		public String IsClearance;
	}
}

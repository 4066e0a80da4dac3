/*
 * Maps a response whose data holds a driver's truck number, horsepower, record, book number, GPS
 * id, avatar URL and user name.
 */
package com.prilatec.tcb.bean;

public class DriverInfosBean {
	
	public int ret;
	public String msg;
	public Data data;
	
	public class Data
	{
		public String TruckNo;
		public String Horsepower;
		public String Record;
		public String DriverBookNo;
		public String GPSId;
		public String HeadUrl; 
		public String UserName; 
	}
}

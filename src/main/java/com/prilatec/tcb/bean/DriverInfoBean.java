/*
 * Maps a driver-info response whose data field is a Model: the driver's member, car and record
 * ids, company, licence and clearance card, name, phone, image URL, plate, delete flag and
 * timestamps.
 */
package com.prilatec.tcb.bean;

public class DriverInfoBean {
	public int ret;
	public String msg;
	public Model data;

	public class Data {
		public Model model;
		public String IsEdit;

	}

	public class Model {
		public String MemberId;
		public String CarInfoId;
		public String ID;
		public String CompanyName;
		public String DriverLicense;
		public String ClearanceCard;
		public String Name;
		public String Phone;
		public String IsEdit;
		public String DriverImageUrl;
		public int DeleteFlg;
		public String ModifyDatatime;
		public String CreateDatatime;
		public String PlateNo;
	}
}

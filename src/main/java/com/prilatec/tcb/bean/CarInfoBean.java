package com.prilatec.tcb.bean;

/**
 * Response for one car. The javadoc lists the same names as the Data fields.
 */
public class CarInfoBean {
	/**
	 *ID	
		MemberId	
		CartNo
		CartType	
		IsHangCart
		Soup	
		IsDriverBen	
		Istail		
		PlaceOfremark	
		Size1	
		Size2	
		Size3	
		SquareCount	
		Toggage
		IsGPS
		Capacity
	 *
	 */
	public int ret;
	public String msg;
	public Data data;

	/**
	 * Non-static inner class, so an instance needs an enclosing CarInfoBean.
	 */
	public class Data {
		public String ID;
		public String MemberId;
		public String CartNo;
		public String CartType;
		public boolean IsHangCart;
		public String Soup;
		public boolean IsDriverBen;
		public boolean Istail;
		public String PlaceOfremark;
		public String Size1;
		public String Size2;
		public String Size3;
		public String SquareCount;
		public String Toggage;
		public String Capacity;
		public boolean IsGPS;
	}
}

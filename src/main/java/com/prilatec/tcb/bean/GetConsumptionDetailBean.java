/*
 * Holds a single fuel-card consumption record response with private fields behind getters and
 * setters: ret and msg plus a Data object carrying cost, balance, card number, type, time, address
 * and remark, all strings. Nothing is derived or checked; each setter stores its argument as given
 * and each getter returns the stored value, so unset fields read null.
 */
package com.prilatec.tcb.bean;

public class GetConsumptionDetailBean {

	private Data data;
	private String msg;
	private int ret;
	

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public Data getData() {
		return data;
	}

	public static class Data {
		private String Cost;
		/**
		 * Its accessors are getBalence and setBalence, matching this spelling.
		 */
		private String Balence;
		private String FuelCardNo;
		private String Type;
		private String Time;
		private String Addr;
		private String Remark;
	

		public String getCost() {
			return Cost;
		}

		public void setCost(String cost) {
			this.Cost = cost;
		}
		public String getBalence() {
			return Balence;
		}

		public void setBalence(String balence) {
			this.Balence = balence;
		}

		public String getFuelCardNo() {
			return FuelCardNo;
		}

		public void setFuelCardNo(String fuelCardNo) {
			this.FuelCardNo = fuelCardNo;
		}

		public String getTime() {
			return Time;
		}

		public void setTime(String time) {
			this.Time = time;
		}

		public String getType() {
			return Type;
		}

		public void setType(String type) {
			this.Type = type;
		}
		public String getAddr() {
			return Addr;
		}

		public void setAddr(String addr) {
			this.Addr = addr;
		}
		public String getRemark() {
			return Remark;
		}

		public void setRemark(String remark) {
			this.Remark = remark;
		}

	}

}

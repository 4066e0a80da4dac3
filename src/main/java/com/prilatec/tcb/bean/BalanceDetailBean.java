/*
 * Data holder for a statement detail response: an integer ret code, a message, and data carrying a
 * statement number and name, three cost totals and a list of per-dispatch rows. All fields are
 * private with matching getters and setters. Costs are Strings and must be parsed before any
 * arithmetic.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class BalanceDetailBean {

	/**
	 * An int here, unlike the String ret in AcceptOrderBean.
	 */
	private int ret;
	private String msg;
	private Data data;

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public String getMsg() {
		return msg;
	}

	public Data getData() {
		return data;
	}

	public static class Data {

		/**
		 * Stored as given; nothing here ties it to list.size(), so the two can differ.
		 */
		private int totalCount;
		/**
		 * Null until setList is called, so iterate only after a null check.
		 */
		private List<StatementDetail> list;
		private String checkNo;
		private String statementName;

		private String totalCost;
		private String writeOffTotalCost;
		private String cost;

		public int getTotalCount() {
			return totalCount;
		}

		public void setTotalCount(int totalCount) {
			this.totalCount = totalCount;
		}

		public String getCheckNo() {
			return checkNo;
		}

		public void setCheckNo(String checkNo) {
			this.checkNo = checkNo;
		}

		public String getStatementName() {
			return statementName;
		}

		public void setStatementName(String statementName) {
			this.statementName = statementName;
		}

		public String getTotalCost() {
			return totalCost;
		}

		public void setTotalCost(String totalCost) {
			this.totalCost = totalCost;
		}

		public String getWriteOffTotalCost() {
			return writeOffTotalCost;
		}

		public void setWriteOffTotalCost(String writeOffTotalCost) {
			this.writeOffTotalCost = writeOffTotalCost;
		}

		public String getCost() {
			return cost;
		}

		public void setCost(String cost) {
			this.cost = cost;
		}

		public List<StatementDetail> getList() {
			return list;
		}

		public void setList(List<StatementDetail> list) {
			this.list = list;
		}

		public static class StatementDetail {
			/**
			 * Fields keep capitalized names while accessors use camel case (setDispCode writes
			 * DispCode), so renaming a field means updating its accessors by hand.
			 */
			private String DispCode;
			private String BusiId;
			private String AppointDate;
			private String ContainerNo;
			private String DispatchType;
			private String Address;
			private String FromName;
			/**
			 * The row cost is text, so summing rows against totalCost requires parsing each value.
			 */
			private String Cost;

			public String getDispCode() {
				return DispCode;
			}

			public void setDispCode(String dispCode) {
				this.DispCode = dispCode;
			}

			public String getBusiId() {
				return BusiId;
			}

			public void setBusiId(String busiId) {
				this.BusiId = busiId;
			}

			public String getAppointDate() {
				return AppointDate;
			}

			public void setAppointDate(String appointDate) {
				this.AppointDate = appointDate;
			}

			public String getContainerNo() {
				return ContainerNo;
			}

			public void setContainerNo(String containerNo) {
				this.ContainerNo = containerNo;
			}

			public String getDispatchType() {
				return DispatchType;
			}

			public void setDispatchType(String dispatchType) {
				this.DispatchType = dispatchType;
			}

			public String getAddress() {
				return Address;
			}

			public void setAddress(String address) {
				this.Address = address;
			}

			public String getFromName() {
				return FromName;
			}

			public void setFromName(String fromName) {
				this.FromName = fromName;
			}

			public String getCost() {
				return Cost;
			}

			public void setCost(String cost) {
				this.Cost = cost;
			}
		}
	}
}

/*
 * Parsed form of a statement's attached fees: each CostDetail holds a fee's name, truck number,
 * operation time and amount, and Data holds the list plus the total. Every value stays a String as
 * delivered, so any sums or date handling are left to the caller.
 */
package com.prilatec.tcb.bean;

import java.util.List;

/**
 * GetStatementAttachList response: the attach fees collected for one statement and their total.
 */
public class CostDetailBean {

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data {
		/**
		 * Total kept as text; it is not computed from the list here.
		 */
		private String TotalCost;
		/**
		 * Can be null when the reply carries no list.
		 */
		private List<CostDetail> list;

		public String getTotalCost() {
			return TotalCost;
		}

		public void setTotalCost(String totalCost) {
			TotalCost = totalCost;
		}

		public List<CostDetail> getList() {
			return list;
		}

		public void setList(List<CostDetail> list) {
			this.list = list;
		}

		public static class CostDetail {
			private String FeeName;
			private String TruckNo;
			private String OperatTime;
			private String Money;

			public String getFeeName() {
				return FeeName;
			}

			public void setFeeName(String feeName) {
				FeeName = feeName;
			}

			public String getTruckNo() {
				return TruckNo;
			}

			public void setTruckNo(String truckNo) {
				TruckNo = truckNo;
			}

			public String getOperatTime() {
				return OperatTime;
			}

			public void setOperatTime(String operatTime) {
				OperatTime = operatTime;
			}

			public String getMoney() {
				return Money;
			}

			public void setMoney(String money) {
				Money = money;
			}
		}
	}
}

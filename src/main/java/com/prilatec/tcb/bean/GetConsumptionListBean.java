/*
 * Holds a fuel-card consumption list response behind getters and setters: ret, msg and a Data
 * whose list holds ConsumptionDetail entries of id, team, time, balance and cost, all strings.
 * Nothing is checked or derived, and unset fields read null.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class GetConsumptionListBean {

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
		private List<ConsumptionDetail> list;

	  public List<ConsumptionDetail> getList() {
			return list;
		}

		public void setList(List<ConsumptionDetail> list) {
			this.list = list;
		}

		public static class ConsumptionDetail {
			 private String Id;
			 private String Team;
             private String Time;
			 private String Balance;
             private String Cost;

			
			public String getId(){
				return Id;
			}

			/**
			 * The parameter Id shadows the field, so this.Id is needed here; the other setters
			 * take lowercase parameters and assign the field directly.
			 */
			public void setId(String Id){
				this.Id=Id;
			}

		public String getTeam() {
			return Team;
		}

			public void setTeam(String team) {
				Team = team ;
			}
			public String getTime() {
				return Time;
			}

			public void setTime(String time) {
				Time = time;
			}

			public String getBalance() {
				return Balance;
			}

			public void setBalance(String balance) {
				Balance = balance;
			}

			public String getCost() {
				return Cost;
			}
			public void setCost(String cost) {
				Cost = cost;
			}
		}

	}

}

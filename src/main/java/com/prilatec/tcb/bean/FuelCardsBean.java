/*
 * Maps a fuel-card list response; each FuelCard gives card number, team and team id, balance,
 * invalid amount, car number and a FuelCard string.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class FuelCardsBean {

	public Data data;
	public String msg;
	public int ret;

	public static class Data {
		public List<FuelCard> list;
	}

	public static class FuelCard {
		public String Id;
		public String FuelCardNo;
		public String Team;  // 车队
		public String Balance;  // 卡内余额
		public String CarNo;
		public String FuelCard;
		public String InvalidMoney; // 失效金额
		public String TeamId;   // 车队Id
	}

}

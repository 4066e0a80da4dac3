/*
 * Data holder for a single bank account response: an int ret code, a message, and data with holder
 * name, number, bank code and name, type, address, province, city and two ids. All of these are
 * private Strings behind getters and setters.
 */
package com.prilatec.tcb.bean;

public class BankDetailBean {

	private int ret;
	private String msg;
	private Data data;

	public void setRet(int ret) {
		this.ret = ret;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public int getRet() {
		return ret;
	}

	public String getMsg() {
		return msg;
	}

	public Data getData() {
		return data;
	}

	public static class Data {

		private String AccountName;
		private String AccountNum;
		private String BankCode;
		private String BankName;
		private String AccountType;
		private String AccountAddress;
		private String AccountProvince;
		private String AccountCity;
		private String ID;
		private String UserID;

		public String getBankName() {
			return BankName;
		}

		/**
		 * The parameter name differs in case from the field, so the bare assignment reaches the
		 * field.
		 */
		public void setBankName(String bankName) {
			BankName = bankName;
		}

		public String getID() {
			return ID;
		}

		public void setID(String ID) {
			this.ID = ID;
		}

		public String getAccountName() {
			return AccountName;
		}

		/**
		 * The parameter shares the field's name, so this. is required; without it the value would
		 * be assigned to itself and the field left unchanged. The same holds for setID,
		 * setAccountNum, setBankCode, setAccountType and setAccountAddress.
		 */
		public void setAccountName(String AccountName) {
			this.AccountName = AccountName;
		}

		public String getAccountNum() {
			return AccountNum;
		}

		public void setAccountNum(String AccountNum) {
			this.AccountNum = AccountNum;
		}

		public String getBankCode() {
			return BankCode;
		}

		public void setBankCode(String BankCode) {
			this.BankCode = BankCode;
		}

		public String getAccountType() {
			return AccountType;
		}

		public void setAccountType(String AccountType) {
			this.AccountType = AccountType;
		}

		public String getAccountAddress() {
			return AccountAddress;
		}

		public void setAccountAddress(String AccountAddress) {
			this.AccountAddress = AccountAddress;
		}

		public String getAccountProvince() {
			return AccountProvince;
		}

		public void setAccountProvince(String accountProvince) {
			AccountProvince = accountProvince;
		}

		public String getAccountCity() {
			return AccountCity;
		}

		public void setAccountCity(String accountCity) {
			AccountCity = accountCity;
		}

		public String getUserID() {
			return UserID;
		}

		public void setUserID(String userID) {
			UserID = userID;
		}
	}
}

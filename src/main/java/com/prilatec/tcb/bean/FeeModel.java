/*
 * Holds one fee line item, with its images, name, amount and reimbursed amount, filled from a JSON
 * object by parse. The two amounts stay strings; getIntCost and getIntPayCost strip comma
 * separators and parse them as doubles for arithmetic.
 */
package com.prilatec.tcb.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String Id;
	private String ImageUrl;
	private String SmallImageUrl;
	private String FeeName;
	private String Money;
	/**
	 * Defaults to "0.00" so getIntPayCost can parse before any parse call; parse replaces it with
	 * the WriteoffMoney key.
	 */
	private String WriteOffMoney = "0.00";// 报销金额
	private boolean isReadOnly = false;// 是否只读 ，true则只读

	/**
	 * Returns false for null input or when a JSONException is thrown, e.g. a missing required key;
	 * keys are read in order, so fields set before the failure keep their new values. Every key
	 * but IsReadOnly is required.
	 */
	public boolean parse(JSONObject jsonObject) {
		if (jsonObject == null) {
			return false;
		}
		try {
			setId(jsonObject.getString("Id"));
			setImageUrl(jsonObject.getString("ImageUrl"));
			setSmallImageUrl(jsonObject.getString("SmallImageUrl"));
			setFeeName(jsonObject.getString("FeeName"));
			setMoney(jsonObject.getString("Money"));
			// The JSON key is WriteoffMoney, with a lowercase o, unlike the field.
			setWriteOffMoney(jsonObject.getString("WriteoffMoney"));
			// Optional: without IsReadOnly the flag keeps its current value, false on a new
			// object.
			if(jsonObject.has("IsReadOnly")){
				isReadOnly = jsonObject.getBoolean("IsReadOnly");
			}
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}

	public String getSmallImageUrl() {
		return SmallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		SmallImageUrl = smallImageUrl;
	}

	public String getFeeName() {
		return FeeName;
	}

	public void setFeeName(String feeName) {
		FeeName = feeName;
	}

	public String getMoney() {
		return Money;
	}

	public void setMoney(String money) {
		Money = money;
	}



	public String getWriteOffMoney() {
		return WriteOffMoney;
	}


	public void setWriteOffMoney(String writeOffMoney) {
		WriteOffMoney = writeOffMoney;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}


	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}


	/**
	 * Removes thousands separators by splitting on commas and rejoining: "1,234.50" gives
	 * "1234.50", then 1234.5. Non-numeric text throws NumberFormatException.
	 */
	public double getIntPayCost() {
		String[] s = WriteOffMoney.split(",");
		String result = "";
		for (int i = 0; i < s.length; i++) {
			result += s[i];
		}

		return Double.parseDouble(result);
	}
	
	/**
	 * Same stripping for Money, which has no default, so calling this before Money is set throws a
	 * NullPointerException from split.
	 */
	public double getIntCost() {
		String[] s = Money.split(",");
		String result = "";
		for (int i = 0; i < s.length; i++) {
			result += s[i];
		}

		return Double.parseDouble(result);
	}


	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}

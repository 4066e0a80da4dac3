/*
 * Pairs a fee type id with its name, both starting as empty strings and filled from JSON by parse.
 */
package com.prilatec.tcb.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeTypeModel {
	private String FeeId;
	private String FeeName;

	public FeeTypeModel() {
		this.FeeId = "";
		this.FeeName = "";
	}

	/**
	 * Both keys are optional: a missing key keeps the current value. Returns false only for null
	 * input or when getString throws a JSONException.
	 */
	public boolean parse(JSONObject jsonObject) {
		if (jsonObject == null) {
			return false;
		}

		try {
			if (jsonObject.has("FeeId")) {
				this.FeeId = jsonObject.getString("FeeId");
			}

			if (jsonObject.has("FeeName")) {
				this.FeeName = jsonObject.getString("FeeName");
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	public String getFeeId() {
		return FeeId;
	}

	public void setFeeId(String feeId) {
		FeeId = feeId;
	}

	public String getFeeName() {
		return FeeName;
	}

	public void setFeeName(String feeName) {
		FeeName = feeName;
	}
}

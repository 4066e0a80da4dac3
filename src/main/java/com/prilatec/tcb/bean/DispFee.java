/*
 * Holds one dispatch fee row behind getters and setters: appointment date, container type, customs
 * mode, fee status, address, team, dispatcher and contact, fee and dispatch code. Two getters
 * derive values: getTeamAndDispatcher joins team and dispatcher for display, and getFee normalises
 * an empty or zero fee.
 */
package com.prilatec.tcb.bean;

import com.prilatec.tcb.utils.StringUtils;

public class DispFee {

	private String AppointDate;
	private String ContainerType;
	private String CustomsMode;
	private String FeeStatus;
	private String Address;
	private String TeamName;
	private String Dispatcher;
	private String Fee;
	private String DispatcherMobile;
	private String DispCode;// 调配单号

	public String getAppointDate() {
		return AppointDate;
	}

	public void setAppointDate(String appointDate) {
		AppointDate = appointDate;
	}

	public String getContainerType() {
		return ContainerType;
	}

	public void setContainerType(String containerType) {
		ContainerType = containerType;
	}

	public String getCustomsMode() {
		return CustomsMode;
	}

	public void setCustomsMode(String customsMode) {
		CustomsMode = customsMode;
	}

	public String getFeeStatus() {
		return FeeStatus;
	}

	public void setFeeStatus(String feeStatus) {
		FeeStatus = feeStatus;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getTeamName() {
		return TeamName;
	}

	public void setTeamName(String teamName) {
		TeamName = teamName;
	}

	public String getDispatcher() {
		return Dispatcher;
	}

	public void setDispatcher(String dispatcher) {
		Dispatcher = dispatcher;
	}

	/**
	 * Same joining as BillListsBean.BillBean: team, then two spaces and dispatcher, each part
	 * dropped when StringUtils.isEmpty rejects it, so a dispatcher alone yields "  D1".
	 */
	public String getTeamAndDispatcher() {
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(TeamName)) {
			sb.append(TeamName);
		}

		if (!StringUtils.isEmpty(Dispatcher)) {
			sb.append("  ");
			sb.append(Dispatcher);
		}
		return sb.toString();
	}

	public String getFee() {
		// An empty fee or exactly "0" becomes "0.00" and is written back to the field, so the
		// change sticks for later reads; "0.0" or "12" pass through unchanged.
		if (StringUtils.isEmpty(Fee) || "0".equals(Fee)) {
			Fee = "0.00";
		}
		return Fee;
	}

	public void setFee(String fee) {
		Fee = fee;
	}

	public String getDispatcherMobile() {
		return DispatcherMobile;
	}

	public void setDispatcherMobile(String dispatcherMobile) {
		DispatcherMobile = dispatcherMobile;
	}

	public String getDispCode() {
		return DispCode;
	}

	public void setDispCode(String dispCode) {
		DispCode = dispCode;
	}
}

/*
 * Holds the detail of a grab offer: a price string, an optional grab price and code, and a list of
 * GrabDetailItem container jobs. parse fills the model and builds one item per element of the
 * items array, each item parsing its own object; getBaseInfoString then renders an item as
 * multi-line text for display. Parse errors are printed and swallowed at both levels, so callers
 * get no signal and must cope with partly filled objects.
 */
package com.prilatec.tcb.bean;

import com.prilatec.tcb.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrabDetailModel {
	private String price;
	/**
	 * Stays 0.0 when the response lacks grabPrice.
	 */
	private double grabPrice;
	/**
	 * Stays null when the response lacks grabCode.
	 */
	private String grabCode;
	/**
	 * Null until parse reaches setItems; any failure before that leaves it null.
	 */
	private List<GrabDetailItem> items;

	public GrabDetailModel() {

	}

	/**
	 * price and items are required while grabPrice and grabCode are optional; a JSONException
	 * stops parsing with the earlier fields already set.
	 */
	public void parse(JSONObject jsonObject) {
		if (jsonObject == null) {
			return;
		}

		try {
			this.price = jsonObject.getString("price");

			if(jsonObject.has("grabPrice")){
				this.grabPrice = jsonObject.getDouble("grabPrice");
			}
			if(jsonObject.has("grabCode")){
				this.grabCode = jsonObject.getString("grabCode");
			}
			// A missing or non-array items value throws here, so items stays null instead of
			// becoming an empty list.
			JSONArray array = jsonObject.getJSONArray("items");
			List<GrabDetailItem> list = new ArrayList<GrabDetailItem>();
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// A non-object element throws and abandons the whole list built so far, since
					// setItems is never reached.
					JSONObject jsonChild = array.getJSONObject(i);
					if (jsonChild != null) {
						GrabDetailItem grabDetailItem = new GrabDetailItem();
						// The item parse swallows its own errors, so a malformed element is still
						// added with only its leading fields set.
						grabDetailItem.parse(jsonChild);
						list.add(grabDetailItem);
					}
				}
			}
			setItems(list);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-static inner class, so each item needs an enclosing GrabDetailModel; parse creates
	 * them through the current instance.
	 */
	public class GrabDetailItem {

		private int BusinessType;
		private int DispatchType; // 调配类型
		private String Ship;
		private String Voyage;
		private String ContainerType;
		private String ContainerVolume;
		private String BillNo;
		/**
		 * These four default to "" so the display text shows blanks, not "null", when their keys
		 * are absent.
		 */
		private String Piece="";
		private String Weight="";
		private String Cubage="";
		private String GoodsName="";

		private String Address;
		private String AppointDate;
		private int GrabStatus;
		private String FollowRemark;

		private String GetConPlace;
		private String ReturnConPlace;
		private String EndHarborTime;
		private String LineName;

		/**
		 * BusinessType is optional and defaults to 0; the fields from DispatchType to
		 * EndHarborTime are required and read in order, so a missing one, say LineName, leaves the
		 * later GetConPlace, ReturnConPlace and EndHarborTime null. The optional four come last
		 * and are read only if every required key was present.
		 */
		public void parse(JSONObject jsonObject) {
			if (jsonObject == null)
				return;

			try {
				if(jsonObject.has("BusinessType")){
					this.BusinessType = jsonObject.getInt("BusinessType");
				}

				this.DispatchType = jsonObject.getInt("DispatchType");
				this.Ship = jsonObject.getString("Ship");
				this.Voyage = jsonObject.getString("Voyage");
				this.ContainerType = jsonObject.getString("ContainerType");
				this.ContainerVolume = jsonObject.getString("ContainerVolume");
				this.BillNo = jsonObject.getString("BillNo");
				this.Address = jsonObject.getString("Address");
				this.AppointDate = jsonObject.getString("AppointDate");
				this.GrabStatus = jsonObject.getInt("GrabStatus");
				this.FollowRemark = jsonObject.getString("FollowRemark");
				this.LineName = jsonObject.getString("LineName");

				this.GetConPlace = jsonObject.getString("GetConPlace");
				this.ReturnConPlace = jsonObject.getString("ReturnConPlace");
				this.EndHarborTime = jsonObject.getString("EndHarborTime");

				// 可选字段，缺省时保持空串
				if(jsonObject.has("Piece")){
					this.Piece = jsonObject.getString("Piece");
				}
				if(jsonObject.has("Weight")){
					this.Weight = jsonObject.getString("Weight");
				}
				if(jsonObject.has("Cubage")){
					this.Cubage = jsonObject.getString("Cubage");
				}
				if(jsonObject.has("GoodsName")){
					this.GoodsName=jsonObject.getString("GoodsName");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 拼接多行基本信息：船名航次、提单号、柜型线路，按业务类型附加重量或货物明细，最后为备注。
		 */
		public String getBaseInfoString() {
			// E.g. Ship "S", Voyage "V1", BillNo "B", ContainerType "40GP", LineName "L",
			// BusinessType 0, Weight "500", FollowRemark "r" gives "S V1\nB\n40GP
			// L\n重kgs:500\n备注：r"; a null field prints as "null".
			StringBuilder sb = new StringBuilder();
			sb.append(Ship + " " + Voyage);
			sb.append("\n");
			sb.append(BillNo);
			sb.append("\n");
			sb.append(ContainerType + " " + LineName);
			sb.append("\n");
			// BusinessType 0 always adds the weight line, even with an empty Weight; 1 adds the
			// goods and piece/weight/cubage lines only when GoodsName is non-empty; other values
			// add neither.
			if(BusinessType == 0){
				sb.append("重kgs:" + Weight);
				sb.append("\n");
			}
			if(BusinessType == 1 && !StringUtils.isEmpty(GoodsName)){
				sb.append("品名:" + GoodsName);
				sb.append("\n");
				sb.append(Piece + "    " + Weight + "    " + Cubage);
				sb.append("\n");
			}
			// The remark line ends the text with no trailing newline.
			sb.append("备注：" + FollowRemark);
			return sb.toString();
		}

		public int getBusinessType() {
			return BusinessType;
		}

		public void setBusinessType(int businessType) {
			BusinessType = businessType;
		}

		public int getDispatchType() {
			return DispatchType;
		}

		public void setDispatchType(int dispatchType) {
			DispatchType = dispatchType;
		}

		public String getShip() {
			return Ship;
		}

		public void setShip(String ship) {
			Ship = ship;
		}

		public String getVoyage() {
			return Voyage;
		}

		public void setVoyage(String voyage) {
			Voyage = voyage;
		}

		public String getContainerType() {
			return ContainerType;
		}

		public void setContainerType(String containerType) {
			ContainerType = containerType;
		}

		public String getContainerVolume() {
			return ContainerVolume;
		}

		public void setContainerVolume(String containerVolume) {
			ContainerVolume = containerVolume;
		}

		public String getBillNo() {
			return BillNo;
		}

		public void setBillNo(String billNo) {
			BillNo = billNo;
		}

		public String getAddress() {
			return Address;
		}

		public void setAddress(String address) {
			Address = address;
		}

		public String getAppointDate() {
			return AppointDate;
		}

		public void setAppointDate(String appointDate) {
			AppointDate = appointDate;
		}

		public int getGrabStatus() {
			return GrabStatus;
		}

		public void setGrabStatus(int grabStatus) {
			GrabStatus = grabStatus;
		}

		public String getFollowRemark() {
			return FollowRemark;
		}

		public void setFollowRemark(String followRemark) {
			FollowRemark = followRemark;
		}

		public String getLineName() {
			return LineName;
		}

		public void setLineName(String lineName) {
			LineName = lineName;
		}

		public String getGetConPlace() {
			return GetConPlace;
		}

		public void setGetConPlace(String getConPlace) {
			GetConPlace = getConPlace;
		}

		public String getReturnConPlace() {
			return ReturnConPlace;
		}

		public void setReturnConPlace(String returnConPlace) {
			ReturnConPlace = returnConPlace;
		}

		public String getEndHarborTime() {
			return EndHarborTime;
		}

		public void setEndHarborTime(String endHarborTime) {
			EndHarborTime = endHarborTime;
		}
		public String getPiece() {
			return Piece;
		}

		public void setPiece(String piece) {
			Piece = piece;
		}
		public String getWeight() {
			return Weight;
		}

		public void setWeight(String weight) {
			Weight = weight;
		}
		public String getCubage() {
			return Cubage;
		}

		public void setCubage(String cubage) {
			Cubage = cubage;
		}
		public String getGoodsName() {
			return GoodsName;
		}

		public void setGoodsName(String goodsName) {
			GoodsName = goodsName;
		}

	}

	/**
	 * price stays the raw string from the response, while grabPrice is read as a double.
	 */
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public double getGrabPrice() {
		return grabPrice;
	}

	public void setGrabPrice(double grabPrice) {
		this.grabPrice = grabPrice;
	}

	public String getGrabCode() {
		return grabCode;
	}

	public void setGrabCode(String grabCode) {
		this.grabCode = grabCode;
	}

	public List<GrabDetailItem> getItems() {
		return items;
	}

	public void setItems(List<GrabDetailItem> items) {
		this.items = items;
	}

}

/*
 * Parses a JSON object holding a price string and an items array into a GrabModel, with one
 * GrabItem for each array element. parse copies price only when its key is present, then builds a
 * fresh list in array order and replaces items with it. Each GrabItem is an inner class tied to
 * its GrabModel and fills itself from one element through its own parse. Both levels catch
 * JSONException, print it and keep whatever fields were already set before the failure.
 */
package com.prilatec.tcb.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrabModel {

    /**
     * GrabCode : "20150704-999" //抢单编码
     * DispatchType : 1 //派单类型(1:赔偿性质。2：处罚性质)
     * ContainerType : "40HQ" //箱型
     * Address //送集装箱地址
     * AppointDate : "2015-05-23 08:00:00" //预约时间
     * GrabStatus : 1 //抢单状态(0:处理中。 1：抢单成功。 2：抢单失败。alert为True时显示)
     * TotalCosts : 400 //运费
     */
    private String price;
    /**
     * Stays null until parse reaches setItems or a caller sets it; an empty items array yields an
     * empty list, not null.
     */
    private List<GrabItem> items;

    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            if (jsonObject.has("price")) {
                setPrice(jsonObject.getString("price"));
            }
            // getJSONArray throws when items is absent or not an array, so control jumps past
            // setItems and the previous list stays in place, while price may already have been
            // updated.
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            List<GrabItem> list = new ArrayList<>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject grabJson = jsonArray.getJSONObject(i);
                    GrabItem grabItem = new GrabItem();
                    // GrabItem.parse catches its own errors, so an element missing a key is still
                    // added with some fields unset; getJSONObject throws for a non-object element,
                    // which ends the loop and skips setItems.
                    grabItem.parse(grabJson);
                    list.add(grabItem);
                }
            }
            setItems(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setPrice(String price) {
        this.price = price;
    }


    public String getPrice() {
        return price;
    }

    public void setItems(List<GrabItem> items) {
        this.items = items;
    }


    public List<GrabItem> getItems() {
        return items;
    }

    public class GrabItem {
        private String GrabCode;
        private int DispatchType;
        private String ContainerType;
        private String Address;
        private String AppointDate;
        private int GrabStatus;
        private String TotalCosts;
        private String LineName;

        /**
         * Builds two lines, the address and then the line name; a null field shows up as the text
         * null through string concatenation.
         */
        public String getBaseInfoString() {
            return "地址:" + Address + "\n箱属:" + LineName;
        }

        public void parse(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            try {
                // Every key is required and is read in this order: the first missing or mistyped
                // one throws, leaving earlier fields set and later ones at their old values. For
                // example, a missing Address keeps GrabCode, DispatchType and ContainerType but
                // skips AppointDate through LineName.
                setGrabCode(jsonObject.getString("GrabCode"));
                setDispatchType(jsonObject.getInt("DispatchType"));
                setContainerType(jsonObject.getString("ContainerType"));
                setAddress(jsonObject.getString("Address"));
                setAppointDate(jsonObject.getString("AppointDate"));
                setGrabStatus(jsonObject.getInt("GrabStatus"));
                setTotalCosts(jsonObject.getString("TotalCosts"));
                setLineName(jsonObject.getString("LineName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        public String getGrabCode() {
            return GrabCode;
        }

        public void setGrabCode(String grabCode) {
            GrabCode = grabCode;
        }

        public int getDispatchType() {
            return DispatchType;
        }

        public void setDispatchType(int dispatchType) {
            DispatchType = dispatchType;
        }

        public String getContainerType() {
            return ContainerType;
        }

        public void setContainerType(String containerType) {
            ContainerType = containerType;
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

        public String getTotalCosts() {
            return TotalCosts;
        }

        public void setTotalCosts(String totalCosts) {
            TotalCosts = totalCosts;
        }

        public String getLineName() {
            return LineName;
        }

        public void setLineName(String lineName) {
            LineName = lineName;
        }


    }
}

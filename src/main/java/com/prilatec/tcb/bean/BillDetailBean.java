/*
 * Serializable holder for a bill detail response: a status and message plus a Date object with a
 * total and a list of BillDetail entries. Each entry pairs a CValue of order values with a CLabel
 * of matching labels, and adds a node list, an image URL string and an enabled flag. The nested
 * types are inner, not static, classes, so each instance holds a reference to an enclosing
 * BillDetailBean.
 */
package com.prilatec.tcb.bean;

import java.io.Serializable;
import java.util.List;

public class BillDetailBean implements Serializable {

    private static final long serialVersionUID = 1545190979897533394L;
    public String msg;
    public int status;
    public Date data;

    /**
     * Named Date but unrelated to java.util.Date. As an inner class, it can only be created with
     * an outer BillDetailBean instance, and serializing it serializes that outer object too.
     */
    public class Date implements Serializable {

        private static final long serialVersionUID = 1L;

        public int total;
        public List<BillDetail> ListDetail;
    }

    public class BillDetail implements Serializable {

        private static final long serialVersionUID = 1L;

        public CValue Value;
        public CLabel Label;
        public List<CNodes> Nodes;
        public String ImageUrlList;
        public boolean IsEnable;
    }

    public class CValue implements Serializable {
        private static final long serialVersionUID = 1L;

        public String ID;
        public String OrderNo;
        public String BL;
        public String ShipCompany;
        public String VesselVoyage;
        public String ContainerNumber;
        public String SealNumber;
        public String Piece;
        public String Size;
        public String ContainerType;
        public String NameOfPoduct;
        public String ETC;
        /**
         * Weight and CustomsWay start as empty strings and AllowModifyNo as 0, so these read as
         * set even when no value was supplied; other references default to null.
         */
        public String Weight = "";
        public String TransFee;
        public int DispatchType; // 调度类型
        public int ServiceType;// 服务类型
        public String FactoryLinkMan;
        public String FactoryTelephone;
        public String FactoryAddress;
        public String DeliveryYardLinkMan;
        public String DeliveryYardPhone;
        public String DeliveryYard;
        public String TruckLinkMan;
        public String TruckTelephone;
        public String ReturnYard;
        public String ReturnYardLinkMan;
        public String ReturnYardPhone;
        public String DeliveryExceptionLinkMan;
        public String DeliveryExceptionPhone;
        public String OrderMemo;
        public String FactoryTruckingTime;
        public String ReturnYardTime;
        public String CustomsWay = "";
        public int AllowModifyNo = 0;
    }

    public class CLabel implements Serializable {

        private static final long serialVersionUID = 1L;

        public String BL;
        public String DeliveryYard;
        public String DeliveryYardPhone;
        public String ETC;
        public String CustomsWay;
        public String TruckTelephone;
        public String FactoryTelephone;
        public String Size;
        public String FactoryTruckingTime;
        public String ReturnYardPhone;
        public String ReturnYard;
        public String Weight;
        public String Piece;
        /**
         * DispatchType is text here but an int in CValue.
         */
        public String DispatchType;
        public String ReturnYardTime;
        public String NameOfPoduct;

    }

    public class CNodes implements Serializable {

        private static final long serialVersionUID = 1L;

        public String Name;
        public String Status;
        public String ChangeDatetime;
        public int ShowIndex;
    }
}

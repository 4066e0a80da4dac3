/*
 * Serializable holder for an order detail response: an int ret, a message, and data holding a list
 * of BillDetail orders, each with its own node list and picture URL lists. The nested types are
 * static, so each can be created and serialized on its own, without an enclosing BillDetailsBean.
 */
package com.prilatec.tcb.bean;

import java.io.Serializable;
import java.util.List;

public class BillDetailsBean implements Serializable{

    /**
     * A fixed serialVersionUID keeps previously serialized objects readable after compatible field
     * changes; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = -2036954940214521320L;
    public int ret;
    public String msg;
    public BillDetails data;

    public static class BillDetails implements Serializable {
        private static final long serialVersionUID = 1L;
        /** 订单详情信息*/
        public List<BillDetail> item;
    }

    /**
     * Action is a String here, while BillDetailRealNode.Action is an int, so code copying between
     * them must convert.
     */
    public static class Node implements Serializable {
        private static final long serialVersionUID = 3387568503873167435L;
        /**  节点代码*/
        public String NodeCode;
        /** 节点名称*/
        public String NodeName;
        /** 区域*/
        public String Region;
        /** 到达时间*/
        public String SignTime;
        /** 电话*/
        public String Telephone;
        /** 地址*/
        public String Address;
        /** 动作*/
        public String Action;
        /** 动作类型*/
        public int ActionType;
        /** 类型*/
        public int Type;
        /** 是否为必传节点*/
        public boolean IsMandatory;
        /** 是否显示*/
        public String Display;
    }

    public static class BillDetail implements Serializable{
        /**
         * NodeList, PictureUrl and PictureSmallUrl stay null unless set. PictureCount is separate
         * text, and nothing here keeps it equal to the list sizes.
         */
        private static final long serialVersionUID = -6742739608385130628L;
        /** MSKU5235532*/
        public String BillNo;
        /** 自拉自送*/
        public String BusinessType;
        /** INDC20151013006*/
        public String DispCode;
        /** 船名航次*/
        public String ShipVoyage;
        /** 截单时间*/
        public String CutoffTime;
        /** 线路名称*/
        public String LineName;
        /**  工厂简称*/
        public String FactoryShortName;
        /** 节点列表*/
        public List<Node> NodeList;
        /** 调度电话*/
        public String DispatchPhone;
        /** 同步时间*/
        public String SyncTime;
        /** 核销单价*/
        public String RecordedFee;
        /** 图片个数*/
        public String PictureCount;
        /** 图片URL*/
        public List<String> PictureUrl;
        /** 图片缩略图*/
        public List<String> PictureSmallUrl;
        /** 自拉自送*/
        public String DispatchType;
        /** 工厂地址*/
        public String FactoryAddress;
        /** 重量*/
        public String Weight;
        /** 件数*/
        public String Piece;
        /** 封条号*/
        public String SealNo;
        /** 备注*/
        public String ConSealNoRemark;
        /** 体积*/
        public String Cubage;
        /** 柜子类型*/
        public String ContainerType;
        /** 重柜重量*/
        public String ContainerWeight;
        /** 预约时间*/
        public String AppointDate;
        /** 报关方式*/
        public String CustomsMode;
        /** 集装箱号*/
        public String ContainerNo;
        /** 订单ID*/
        public String BusiId;
        /** 跟单备注*/
        public String FollowRemark;
    }

}

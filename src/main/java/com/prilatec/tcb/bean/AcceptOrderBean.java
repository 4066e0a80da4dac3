/*
 * Data holder for an order response: a ret code and message plus a list of orders, each with
 * dispatch, cargo, fee and team details and a list of route nodes. Every value is kept as a
 * String, so numbers such as Weight or Fee must be parsed by the caller, and unset lists stay
 * null.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class AcceptOrderBean {

    public String ret;
    public String msg;
    public Data data;

    public static class Data {

        public List<PrepareOrder> item;

        public static class PrepareOrder {
            public String BusinessType;
            public String DispatchType;
            public String BillNo;
            public String DispTime;
            public String Piece;
            public String Weight;
            public String Cubage;
            public String CustomsMode;
            public String Fee;
            public String Dispatcher;
            public String DispatcherMobile;
            public String ContainerType;
            public String LineName;
            public String ShipVoyage;
            public String FactoryShortName;
            public String BeginTime;
            public String EndTime;
            public String FollowRemark;
            public String TeamCode;
            public String TeamName;
            public String RecvResult;

            public List<Node> NodeList;

            public static class Node {
                public String NodeName;
                public String NodeType;
                public String Address;
                public String Display;
                /**
                 * Null when no value was set; callers iterating it must check first.
                 */
                public List<String> MoreFactory;
            }
        }

    }
}

/*
 * Maps an order-list response: data gives a grab-order count and Order groups whose OrderItem rows
 * carry dispatch code, date, address, container type, customs mode, status, team, fee and
 * dispatcher contact.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class GetOrderBean {

	public String ret;
	public String msg;//返回消息
	public Data data;

	public static class Data
	{
		public List<Order> list;
		public String grabOrderCount;//抢单数量
		public static class Order
		{
			public List<OrderItem> item;  //订单列表

			public static class OrderItem
			{
				public String DispCode;   //调配单号
				public String AppointDate;//预约日期
				public String Address;//地址
				public String ContainerType;//柜型
				public String CustomsMode;//通关方式
				public String NodeStatus;//调配单状态
				public String TeamName;//接单车队
				public String Fee;//已记账费用
				public String Dispatcher;//调度员
				public String DispatcherMobile;
			}

		}
	}

}

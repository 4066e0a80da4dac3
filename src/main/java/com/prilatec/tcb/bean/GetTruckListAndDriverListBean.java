/*
 * Holds a response that returns two pick lists at once: trucks, with car number and id plus the
 * assigned driver's name and phone, and drivers, with login id, name and phone. Fields are public
 * yet also have plain getters and setters, so either route reads the same value; nothing is
 * validated or derived.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class GetTruckListAndDriverListBean {

	public String ret;
	public String msg;

	public Data data;

	public static class Data {
		public List<Car> truckList;

		public List<Driver> driverList;

		public static class Car {
			public String carNo;
			public String carId;
			public String driverName;
			public String Phone;

			public String getCarId() {
				return carId;
			}

			public void setCarId(String carId) {
				this.carId = carId;
			}

			public String getCarNo() {
				return carNo;
			}

			public void setCarNo(String carNo) {
				this.carNo = carNo;
			}

			public String getDriverName() {
				return driverName;
			}

			public void setDriverName(String driverName) {
				this.driverName = driverName;
			}

			public String getPhone() {
				return Phone;
			}

			public void setPhone(String phone) {
				Phone = phone;
			}
		}

		/**
		 * Driver identifies the person by DriverLoginId rather than a car id, and its fields are
		 * all capitalised, unlike Car's carNo, carId and driverName.
		 */
		public static class Driver {
			public String DriverLoginId;
			public String DriverName;
			public String Phone;

			public String getDriverLoginId() {
				return DriverLoginId;
			}

			public void setDriverLoginId(String driverLoginId) {
				DriverLoginId = driverLoginId;
			}

			public String getDriverName() {
				return DriverName;
			}

			public void setDriverName(String driverName) {
				DriverName = driverName;
			}

			public String getPhone() {
				return Phone;
			}

			public void setPhone(String phone) {
				Phone = phone;
			}
		}
	}

}

/*
 * Data holder for a list-of-accounts response: an int ret code, a message and a list of Bank
 * entries, each with the same account fields as BankDetailBean.Data except that the id is named
 * Id. Fields are public and also wrapped by getters and setters, so both access styles read and
 * write the same storage.
 */
package com.prilatec.tcb.bean;

import java.util.List;

public class BankListBean {

    public int ret;
    public String msg;
    /**
     * Null until assigned, so callers must treat an absent list separately from an empty one.
     */
    public List<Bank> data;

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<Bank> getData() {
        return data;
    }

    public void setData(List<Bank> data) {
        this.data = data;
    }

    public static class Bank {
        /**
         * Named Id here but ID in BankDetailBean.Data, so code copying between the two must map it
         * explicitly.
         */
        public String Id;
        public String AccountName;
        public String AccountNum;
        public String BankCode;
        public String BankName;
        public String AccountType;
        public String AccountAddress;
        public String AccountProvince;
        public String AccountCity;
        public String UserID;

        public String getBankName() {
            return BankName;
        }

        public void setBankName(String bankName) {
            // Lower-case parameter names differ from the capitalized fields, so these setters
            // assign without this.
            BankName = bankName;
        }

        public String getAccountProvince() {
            return AccountProvince;
        }

        public void setAccountProvince(String accountProvince) {
            AccountProvince = accountProvince;
        }

        public String getBankCode() {
            return BankCode;
        }

        public void setBankCode(String bankCode) {
            BankCode = bankCode;
        }

        public String getAccountNum() {
            return AccountNum;
        }

        public void setAccountNum(String accountNum) {
            AccountNum = accountNum;
        }

        public String getUserID() {
            return UserID;
        }

        public void setUserID(String userID) {
            UserID = userID;
        }

        public String getAccountName() {
            return AccountName;
        }

        public void setAccountName(String accountName) {
            AccountName = accountName;
        }

        public String getAccountCity() {
            return AccountCity;
        }

        public void setAccountCity(String accountCity) {
            AccountCity = accountCity;
        }

        public String getId() {
            return Id;
        }

        public void setId(String id) {
            Id = id;
        }

        public String getAccountAddress() {
            return AccountAddress;
        }

        public void setAccountAddress(String accountAddress) {
            AccountAddress = accountAddress;
        }

        public String getAccountType() {
            return AccountType;
        }

        public void setAccountType(String accountType) {
            AccountType = accountType;
        }
    }
}

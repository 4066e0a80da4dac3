/*
 * Holds a reconciliation response on three levels: ret and msg at the top, a Data page with a
 * total count and a list, and one Statement for each row. The classes have only getters and
 * setters and no parsing or checks of their own. Row values that look numeric, such as Num and
 * TotalMoney, are kept as strings, while ret and TotalCount are ints.
 */
package com.prilatec.tcb.bean;

import java.util.List;

/**
 * 燃油对账返回实体
 */
public class StatementBean {

    /**
     * ret : 0
     * msg : 成功
     * data : {"TotalCount":2,"List":[{"CheckNo":...,"Name":"测试 帐期","statementStatus":"2","Num":2,"TotalMoney":10,"Tel":...}]}
     */

    private int ret;
    private String msg;
    /**
     * TotalCount : 2
     * List : [{"CheckNo":...,"Name":"测试 帐期","statementStatus":"2","Num":2,"TotalMoney":10,"Tel":...}]
     */

    private Data data;

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    /**
     * TotalCount is stored apart from the list, and nothing here ties it to the list's size.
     */
    public static class Data {
        private int TotalCount;
        /**
         * CheckNo : 对账单号
         * Name : 测试 帐期
         * statementStatus : 2
         * Num : 2
         * TotalMoney : 10
         * Tel : 联系电话
         */

        private List<Statement> List;

        public void setTotalCount(int TotalCount) {
            this.TotalCount = TotalCount;
        }

        /**
         * A field and parameter named List sit beside the java.util.List type without a clash,
         * because Java keeps variable names and type names in separate namespaces.
         */
        public void setList(List<Statement> List) {
            this.List = List;
        }

        public int getTotalCount() {
            return TotalCount;
        }

        public List<Statement> getList() {
            return List;
        }

        /**
         * One row of the page. Amounts such as TotalMoney and Num are strings, so they must be
         * parsed before any arithmetic, and a non-numeric value is not caught here.
         */
        public static class Statement {
            private String CheckNo;
            private String Name;
            private String statementStatus;
            private String Num;
            private String TotalMoney;
            private String Tel;
            /**
             * statementName has no key in the sample response above; it is read and written
             * through its own getter and setter.
             */
            private String statementName;

            public void setCheckNo(String CheckNo) {
                this.CheckNo = CheckNo;
            }

            public void setStatementStatus(String statementStatus) {
                this.statementStatus = statementStatus;
            }

            public void setName(String Name) {
                this.Name = Name;
            }

            public void setStatementName(String statementName) {
                this.statementName = statementName;
            }

            public void setNum(String Num) {
                this.Num = Num;
            }

            public void setTotalMoney(String TotalMoney) {
                this.TotalMoney = TotalMoney;
            }

            public void setTel(String Tel) {
                this.Tel = Tel;
            }

            public String getCheckNo() {
                return CheckNo;
            }

            public String getName() {
                return Name;
            }

            public String getNum() {
                return Num;
            }

            public String getTotalMoney() {
                return TotalMoney;
            }

            public String getTel() {
                return Tel;
            }

            public String getStatementStatus() {
                return statementStatus;
            }

            public String getStatementName() {
                return statementName;
            }
        }
    }
}

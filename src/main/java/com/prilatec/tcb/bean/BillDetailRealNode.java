/*
 * Public-field holder for one node transition: preceding and following node codes, names and
 * times, with address, phone, region and action values.
 */
package com.prilatec.tcb.bean;

public class BillDetailRealNode {
    public String PreNodeCode;
    public String PreNodeName;
    public String PreTime;
    public String AftNodeCode;
    public String AftNodeName;
    public String AftTime;
    public String Address;
    public boolean IsMandatory;
    public int Action;
    public int ActionType;
    public String Telephone;
    public String Region;
    public String Display;
}

package com.prilatec.tcb.consts;

/**
 * 配置常量
 */
public interface Consts {

    /**
     * 服务器域名
     */
    String TCB_BASE_URL = "http://api.ultimate.towapp.example/api/Desktop/App";
    //燃油加油卡服务器
    String TCB_FUELCARD_URL = "http://oil.towapp.example/api/OilCard";
    /**
     * 允许后台eflready
     */
    boolean enableBackgroundSignNode = false;
    /**
     * 允许网络代理
     */
    boolean enableNetProxy = false;
    /**
     * 图片服务器host
     */
    String TCB_IMAGE_URL = "http://app.file.towapp.example/ul";

    /**
     * 推送注册参数配置
     */
    String ELAN_PUSH_REG_URL = "http://push.pushsvc.example/regdevice.ashx?uid={1}&appid={2}&username={3}&devicetype={4}&devicetoken={5}";

}

package com.prilatec.tcb.cache;

import com.prilatec.tcb.bean.FeeTypeModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * use to save data to memory cache
 */
public class Cache {

    /**
     * 常量因子list
     */
    public static List<FeeTypeModel> gFeeTypeList = new ArrayList<>();

    /**
     * 缓存指定箱号对应的箱站
     */
    public static Map<String, String> cabCacheMap = new HashMap<>();
}

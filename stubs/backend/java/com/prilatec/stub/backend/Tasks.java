// Stands for the app backend's driver task commands: tasks in progress, task detail, signing nodes, container and seal numbers, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * db "tasks": {TaskId, DriverId, OwnerId, Status (1 in progress), item: [dispatch]}; a dispatch carries the
 * BillDetailsBean.BillDetail fields (RecordedFee is the sum of its Fees' Money) plus the list fields (Address, Fee, TeamName, Dispatcher, DispatcherMobile)
 * and NodeList [{NodeCode, NodeName, Display, ActionType, NodeType, Action, Region, Address, Telephone,
 * IsMandatory, SignTime}].
 */
class Tasks {
    private static final String[] LIST_KEYS = {"DispCode", "Address", "AppointDate", "ContainerType", "CustomsMode",
            "Fee", "TeamName", "Dispatcher", "DispatcherMobile"};

    static void register(final Backend b) {
        b.api.put("GetProgressTaskList", (user, data) -> {
            if (user == null) return Backend.fail("请先登录");
            JSONArray list = new JSONArray();
            for (Object o : b.all("tasks")) {
                JSONObject t = (JSONObject) o;
                if (t.getIntValue("DriverId") != user.getIntValue("id") || t.getIntValue("Status") != 1) continue;
                JSONArray items = new JSONArray();
                for (Object x : t.getJSONArray("item")) {
                    JSONObject row = new JSONObject();
                    for (String k : LIST_KEYS) row.put(k, ((JSONObject) x).get(k));
                    row.put("NodeStatus", status((JSONObject) x));
                    items.add(row);
                }
                JSONObject e = new JSONObject();
                e.put("item", items);
                list.add(e);
            }
            JSONObject d = new JSONObject();
            d.put("list", Backend.page(list, data.getIntValue("pageIndex"), data.getIntValue("pageSize")));
            return Backend.ok(d);
        });

        b.api.put("GetDispatchOrderDetail", (user, data) -> {
            String code = data.getString("dispCode");
            JSONObject t = task(b, user, code, true);
            if (t == null) return Backend.fail("调度单不存在");
            JSONArray items = new JSONArray();
            for (Object x : t.getJSONArray("item")) {
                ((JSONObject) x).put("RecordedFee", String.format("%,.2f", Fees.sum((JSONObject) x, "Money")));
                items.add(code.equals(((JSONObject) x).getString("DispCode")) ? 0 : items.size(), x);
            }
            JSONObject d = new JSONObject();
            d.put("item", items);
            return Backend.ok(d);
        });

        b.api.put("SignNode", (user, data) -> {
            JSONObject n = node(b, user, data);
            if (n == null) return Backend.fail("节点不存在");
            if (!n.getString("SignTime").isEmpty()) return Backend.fail("该节点已签到");
            if (data.getString("signTime") == null) return Backend.fail("缺少签到时间");
            n.put("SignTime", data.getString("signTime"));
            return Backend.ok(null);
        });

        b.api.put("RevokeNode", (user, data) -> {
            JSONObject n = node(b, user, data);
            if (n == null) return Backend.fail("节点不存在");
            if (n.getString("SignTime").isEmpty()) return Backend.fail("该节点未签到");
            n.put("SignTime", "");
            return Backend.ok(null);
        });

        b.api.put("SaveContainerNoAndSealNo", (user, data) -> {
            JSONObject d = dispatch(b, user, data.getString("dispCode"));
            if (d == null) return Backend.fail("调度单不存在");
            if (!d.getString("SyncTime").equals(data.getString("syncTime"))) {
                JSONObject now = new JSONObject();
                for (String k : new String[]{"ContainerNo", "SealNo", "SyncTime", "ContainerWeight"}) now.put(k, d.get(k));
                JSONObject r = Backend.fail("柜号和封号已被修改");
                r.put("data", now);
                return r;
            }
            d.put("ContainerNo", data.getString("containerNo"));
            d.put("SealNo", data.getString("sealNo"));
            d.put("ContainerWeight", data.getString("containerWeight"));
            d.put("ConSealNoRemark", data.getString("conSealNoRemark"));
            d.put("SyncTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
            return Backend.ok(null);
        });

        b.api.put("GetContainerPic", (user, data) -> {
            JSONObject d = dispatch(b, user, data.getString("dispCode"));
            if (d == null) return Backend.fail("调度单不存在");
            JSONObject p = new JSONObject();
            p.put("PictureUrl", d.containsKey("ContainerPictureUrl") ? d.get("ContainerPictureUrl") : new JSONArray());
            p.put("PictureSmallUrl", d.containsKey("ContainerPictureSmallUrl") ? d.get("ContainerPictureSmallUrl") : new JSONArray());
            return Backend.ok(p);
        });
    }

    /** The NodeName of the last signed node, or "已派车". */
    static String status(JSONObject dispatch) {
        String s = "已派车";
        for (Object n : dispatch.getJSONArray("NodeList")) {
            if (!((JSONObject) n).getString("SignTime").isEmpty()) s = ((JSONObject) n).getString("NodeName");
        }
        return s;
    }

    /** The task holding dispCode whose driver (or, when owner is true, fleet owner) is user, or null. */
    static JSONObject task(Backend b, JSONObject user, String dispCode, boolean owner) {
        for (Object o : b.all("tasks")) {
            JSONObject t = (JSONObject) o;
            for (Object x : t.getJSONArray("item")) {
                if (user != null && ((JSONObject) x).getString("DispCode").equals(dispCode)
                        && (t.getIntValue("DriverId") == user.getIntValue("id")
                        || owner && t.getIntValue("OwnerId") == user.getIntValue("id"))) return t;
            }
        }
        return null;
    }

    /** The dispatch dispCode of one of user's tasks as its driver, or null. */
    static JSONObject dispatch(Backend b, JSONObject user, String dispCode) {
        JSONObject t = task(b, user, dispCode, false);
        for (Object x : t == null ? new JSONArray() : t.getJSONArray("item")) {
            if (((JSONObject) x).getString("DispCode").equals(dispCode)) return (JSONObject) x;
        }
        return null;
    }

    private static JSONObject node(Backend b, JSONObject user, JSONObject data) {
        JSONObject d = dispatch(b, user, data.getString("dispCode"));
        for (Object n : d == null ? new JSONArray() : d.getJSONArray("NodeList")) {
            if (((JSONObject) n).getString("NodeCode").equals(data.getString("nodeCode"))) return (JSONObject) n;
        }
        return null;
    }
}

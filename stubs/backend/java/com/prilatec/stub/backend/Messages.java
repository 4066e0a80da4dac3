// Stands for the app backend's message and background commands: messages, location trace, logs, sign-node preload, update check, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class Messages {
    static void register(final Backend b) {
        b.api.put("GetTruckMsgList", (user, data) -> list(b, user, data, 0));
        b.api.put("GetSystemMsgList", (user, data) -> list(b, user, data, 1));
        b.api.put("GetMsgDetail", (user, data) -> {
            if (user == null) {
                return Backend.fail("请先登录");
            }
            JSONObject m = b.find("messages", "Id", data.getString("id"));
            if (m == null || !mine(m, user)) {
                return Backend.fail("消息不存在");
            }
            if (!m.getJSONArray("readBy").contains(user.getIntValue("id"))) {
                m.getJSONArray("readBy").add(user.getIntValue("id"));
            }
            JSONObject d = new JSONObject();
            d.put("Title", m.getString("Title"));
            d.put("Time", m.getString("Time"));
            d.put("Content", m.getString("Content"));
            return Backend.ok(d);
        });
        b.api.put("TraceOrder", (user, data) -> {
            if (user == null) {
                return Backend.fail("请先登录");
            }
            String[] f = String.valueOf(data.getString("data")).split(",");
            if (f.length % 5 != 0) {
                return Backend.fail("轨迹数据格式错误");
            }
            JSONArray points = new JSONArray();
            try {
                for (int i = 0; i < f.length; i += 5) {
                    JSONObject p = new JSONObject();
                    p.put("userId", user.getIntValue("id"));
                    p.put("deviceId", data.getString("deviceId"));
                    p.put("Time", f[i]);
                    p.put("Lon", Double.parseDouble(f[i + 1]));
                    p.put("Lat", Double.parseDouble(f[i + 2]));
                    points.add(p);
                }
            } catch (NumberFormatException e) {
                return Backend.fail("轨迹数据格式错误");
            }
            for (Object p : points) {
                if (!b.all("traces").contains(p)) {
                    b.all("traces").add(p);
                }
            }
            return Backend.ok(null);
        });
        b.api.put("WriteLog", (user, data) -> {
            if (user == null) {
                return Backend.fail("请先登录");
            }
            JSONArray logs;
            try {
                logs = JSON.parseArray(data.getString("text"));
            } catch (RuntimeException e) {
                logs = null;
            }
            if (logs == null || logs.isEmpty()) {
                return Backend.fail("日志格式错误");
            }
            for (int i = 0; i < logs.size(); i++) {
                JSONObject l = logs.getJSONObject(i);
                l.put("userId", user.getIntValue("id"));
                if (!b.all("logs").contains(l)) {
                    b.all("logs").add(l);
                }
            }
            return Backend.ok(null);
        });
        b.api.put("GetDispatchForService", (user, data) -> {
            if (user == null) {
                return Backend.fail("请先登录");
            }
            JSONArray list = new JSONArray();
            for (Object o : b.all("tasks")) {
                JSONObject t = (JSONObject) o;
                if (t.getIntValue("DriverId") != user.getIntValue("id") || t.getIntValue("Status") != 1) {
                    continue;
                }
                for (Object x : t.getJSONArray("item")) {
                    JSONArray nodes = new JSONArray();
                    for (Object n : ((JSONObject) x).getJSONArray("NodeList")) {
                        JSONObject node = new JSONObject();
                        for (String k : new String[]{"NodeCode", "ActionType", "SignTime", "NodeType", "Action", "Region"}) {
                            node.put(k, ((JSONObject) n).get(k));
                        }
                        nodes.add(node);
                    }
                    JSONObject d = new JSONObject();
                    d.put("DispCode", ((JSONObject) x).getString("DispCode"));
                    d.put("NodeList", nodes);
                    list.add(d);
                }
            }
            return Backend.ok(list);
        });
        b.service.put("GetVersion", (user, data) -> {
            JSONObject v = b.find("versions", "platform", data.getString("platform"));
            return v == null ? Backend.fail("未知平台") : v;
        });
    }

    /** System messages (no userId) reach every user; the others only their own. */
    private static boolean mine(JSONObject m, JSONObject user) {
        return !m.containsKey("userId") || m.getIntValue("userId") == user.getIntValue("id");
    }

    private static JSONObject list(Backend b, JSONObject user, JSONObject data, int type) {
        if (user == null) {
            return Backend.fail("请先登录");
        }
        JSONArray found = new JSONArray();
        for (Object o : b.all("messages")) {
            JSONObject m = (JSONObject) o;
            if (m.getIntValue("type") == type && mine(m, user)) {
                JSONObject row = new JSONObject();
                row.put("Id", m.getString("Id"));
                row.put("Company", m.getString("Company"));
                row.put("Title", m.getString("Title"));
                row.put("Time", m.getString("Time"));
                row.put("IsRead", m.getJSONArray("readBy").contains(user.getIntValue("id")) ? "1" : "0");
                found.add(row);
            }
        }
        JSONObject d = new JSONObject();
        d.put("list", Backend.page(found, data.getIntValue("pageIndex"), data.getIntValue("pageSize")));
        d.put("rnum", d.getJSONArray("list").size());
        d.put("total", found.size());
        return Backend.ok(d);
    }
}

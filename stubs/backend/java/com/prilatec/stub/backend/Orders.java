// Stands for the app backend's order commands: orders waiting, accept, refuse, grab orders, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * db "orders": {OrderId, DriverId, OwnerId, item: [dispatch]}, a dispatch as in Tasks plus DispTime and TeamCode;
 * accepting an order makes it a task in progress. db "grabs": {GrabCode, price, Closed, bids: [{userId, price}],
 * items: [GrabDetailModel item]}.
 */
class Orders {
    private static final String[] LIST_KEYS = {"DispCode", "AppointDate", "Address", "ContainerType", "CustomsMode",
            "TeamName", "Fee", "Dispatcher", "DispatcherMobile"};

    static void register(final Backend b) {
        b.api.put("GetPrepareOrderList", (user, data) -> {
            if (user == null) return Backend.fail("请先登录");
            String who = "2".equals(data.getString("role")) ? "OwnerId" : "DriverId";
            JSONArray list = new JSONArray();
            for (Object o : b.all("orders")) {
                if (((JSONObject) o).getIntValue(who) != user.getIntValue("id")) continue;
                JSONArray items = new JSONArray();
                for (Object x : ((JSONObject) o).getJSONArray("item")) {
                    JSONObject row = new JSONObject();
                    for (String k : LIST_KEYS) row.put(k, ((JSONObject) x).get(k));
                    row.put("NodeStatus", "待接单");
                    items.add(row);
                }
                JSONObject e = new JSONObject();
                e.put("item", items);
                list.add(e);
            }
            int open = 0;
            for (Object g : b.all("grabs")) if (status((JSONObject) g, user) == 0) open++;
            JSONObject d = new JSONObject();
            d.put("list", list);
            d.put("grabOrderCount", String.valueOf(open));
            return Backend.ok(d);
        });

        b.api.put("GetPrepareOrder", (user, data) -> {
            JSONObject o = order(b, user, data.getString("dispCode"));
            if (o == null) return Backend.fail("订单不存在");
            JSONArray items = new JSONArray();
            for (Object x : o.getJSONArray("item")) {
                JSONObject p = ((JSONObject) x).clone();
                p.put("BeginTime", p.get("AppointDate"));
                p.put("EndTime", p.get("CutoffTime"));
                p.put("NodeList", places(p.getJSONArray("NodeList")));
                items.add(p);
            }
            JSONObject d = new JSONObject();
            d.put("item", items);
            return Backend.ok(d);
        });

        b.api.put("RefuseOrderDispatch", (user, data) -> {
            JSONObject o = order(b, user, data.getString("dispCode"));
            if (o == null) return Backend.fail("订单不存在");
            b.all("orders").remove(o);
            return Backend.ok(null);
        });

        b.api.put("GetTruckListAndDriverList", (user, data) -> {
            JSONObject o = order(b, user, data.getString("dispCode"));
            if (o == null || o.getIntValue("OwnerId") != user.getIntValue("id")) return Backend.fail("订单不存在");
            JSONArray trucks = new JSONArray();
            JSONArray drivers = new JSONArray();
            for (Object x : b.all("trucks")) {
                JSONObject t = (JSONObject) x;
                if (!user.getString("id").equals(t.getString("MemberId"))) continue;
                JSONObject d = fleet(b, "drivers", user, "CarInfoId", t.getString("ID"));
                JSONObject c = new JSONObject();
                c.put("carId", t.getString("ID"));
                c.put("carNo", t.getString("CartNo"));
                c.put("driverName", d == null ? "" : d.getString("DriverName"));
                c.put("Phone", d == null ? "" : d.getString("DriverPhone"));
                trucks.add(c);
            }
            for (Object x : b.all("drivers")) {
                JSONObject d = (JSONObject) x;
                if (!user.getString("id").equals(d.getString("MemberId"))) continue;
                JSONObject r = new JSONObject();
                r.put("DriverLoginId", d.getString("DriverPhone"));
                r.put("DriverName", d.getString("DriverName"));
                r.put("Phone", d.getString("DriverPhone"));
                drivers.add(r);
            }
            JSONObject d = new JSONObject();
            d.put("truckList", trucks);
            d.put("driverList", drivers);
            return Backend.ok(d);
        });

        b.api.put("AcceptOrderDispatch", (user, data) -> {
            JSONObject o = order(b, user, data.getString("dispCode"));
            if (o == null) return Backend.fail("订单不存在");
            JSONObject t = new JSONObject();
            if (data.containsKey("driverLoginId")) {
                if (o.getIntValue("OwnerId") != user.getIntValue("id")) return Backend.fail("无权接此订单");
                if (fleet(b, "trucks", user, "ID", data.getString("carId")) == null) return Backend.fail("车辆不存在");
                if (fleet(b, "drivers", user, "DriverPhone", data.getString("driverLoginId")) == null) return Backend.fail("司机不存在");
                JSONObject driver = b.find("users", "phone", data.getString("driverLoginId"));
                if (driver == null) return Backend.fail("该司机未注册");
                t.put("DriverId", driver.getIntValue("id"));
                t.put("CarId", data.getString("carId"));
            } else if (o.getIntValue("DriverId") != user.getIntValue("id")) {
                return Backend.fail("无权接此订单");
            } else {
                t.put("DriverId", user.getIntValue("id"));
            }
            t.put("TaskId", "T" + o.getString("OrderId"));
            t.put("OwnerId", o.getIntValue("OwnerId"));
            t.put("Status", 1);
            t.put("item", o.getJSONArray("item"));
            b.all("tasks").add(t);
            b.all("orders").remove(o);
            return Backend.ok(null);
        });

        b.api.put("GetGrabOrders", (user, data) -> {
            if (user == null) return Backend.fail("请先登录");
            JSONArray list = new JSONArray();
            for (Object g : b.all("grabs")) {
                JSONObject e = new JSONObject();
                e.put("price", ((JSONObject) g).getString("price"));
                e.put("items", items((JSONObject) g, user));
                list.add(e);
            }
            JSONObject d = new JSONObject();
            d.put("list", Backend.page(list, data.getIntValue("pageIndex"), data.getIntValue("pageSize")));
            return Backend.ok(d);
        });

        b.api.put("GrabDetail", (user, data) -> {
            JSONObject g = b.find("grabs", "GrabCode", data.getString("GrabCode"));
            if (user == null || g == null) return Backend.fail("抢单不存在");
            JSONObject d = new JSONObject();
            d.put("price", g.getString("price"));
            d.put("grabCode", g.getString("GrabCode"));
            JSONObject bid = bid(g, user);
            if (bid != null) d.put("grabPrice", bid.getIntValue("price"));
            d.put("items", items(g, user));
            return Backend.ok(d);
        });

        b.api.put("GrabBill", (user, data) -> {
            JSONObject g = b.find("grabs", "GrabCode", data.getString("grabCode"));
            if (user == null || g == null) return Backend.fail("抢单不存在");
            if (g.getBooleanValue("Closed")) return Backend.fail("抢单已结束");
            if (bid(g, user) != null) return Backend.fail("已抢过此单");
            if (!"0".equals(data.getString("price")) && !"50".equals(data.getString("price"))
                    && !"100".equals(data.getString("price"))) return Backend.fail("优惠金额有误");
            JSONObject bid = new JSONObject();
            bid.put("userId", user.getIntValue("id"));
            bid.put("price", data.getIntValue("price"));
            g.getJSONArray("bids").add(bid);
            return Backend.ok(null);
        });
    }

    /** The order holding dispCode whose driver or fleet owner is user, or null. */
    private static JSONObject order(Backend b, JSONObject user, String dispCode) {
        for (Object o : b.all("orders")) {
            JSONObject r = (JSONObject) o;
            if (user == null || r.getIntValue("DriverId") != user.getIntValue("id")
                    && r.getIntValue("OwnerId") != user.getIntValue("id")) continue;
            for (Object x : r.getJSONArray("item")) {
                if (((JSONObject) x).getString("DispCode").equals(dispCode)) return r;
            }
        }
        return null;
    }

    /** The record of db[kind] whose key is value, in user's fleet, or null. */
    private static JSONObject fleet(Backend b, String kind, JSONObject user, String key, String value) {
        for (Object o : b.all(kind)) {
            JSONObject r = (JSONObject) o;
            if (user.getString("id").equals(r.getString("MemberId")) && r.getString(key).equals(value)) return r;
        }
        return null;
    }

    /** Runs of nodes with the same Display, but for the container number node, each with its addresses. */
    private static JSONArray places(JSONArray nodes) {
        JSONArray out = new JSONArray();
        JSONObject last = null;
        for (Object o : nodes) {
            JSONObject n = (JSONObject) o;
            if (n.getIntValue("ActionType") == 2) continue;
            if (last == null || !last.getString("Display").equals(n.getString("Display"))) {
                last = new JSONObject();
                last.put("NodeName", n.get("Display"));
                last.put("NodeType", n.getString("NodeType"));
                last.put("Address", n.get("Address"));
                last.put("Display", n.get("Display"));
                last.put("MoreFactory", new JSONArray());
                out.add(last);
            }
            if (!last.getJSONArray("MoreFactory").contains(n.get("Address"))) last.getJSONArray("MoreFactory").add(n.get("Address"));
        }
        return out;
    }

    private static JSONObject bid(JSONObject grab, JSONObject user) {
        for (Object o : grab.getJSONArray("bids")) {
            if (((JSONObject) o).getIntValue("userId") == user.getIntValue("id")) return (JSONObject) o;
        }
        return null;
    }

    /** 0 open, 1 bid placed by user, 2 ended. */
    private static int status(JSONObject grab, JSONObject user) {
        return grab.getBooleanValue("Closed") ? 2 : bid(grab, user) != null ? 1 : 0;
    }

    private static JSONArray items(JSONObject grab, JSONObject user) {
        JSONArray out = new JSONArray();
        for (Object o : grab.getJSONArray("items")) {
            JSONObject i = ((JSONObject) o).clone();
            i.put("GrabCode", grab.getString("GrabCode"));
            i.put("GrabStatus", status(grab, user));
            i.put("TotalCosts", grab.getString("price"));
            out.add(i);
        }
        return out;
    }
}

// Stands for the app backend's statement and fuel commands: statements, fee confirmation, fuel cards, gas stations, consumption, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * db "statements": {CheckNo, DriverId, OwnerId, Type (tab: 0 月结, 1 票结, 2 其它), statementName, Name, Tel,
 * statementStatus ("2" 待对账, "3" 未付款, "11" 已付款, "13" 已完成, "1" returned), item: [DispCode]}; its amounts are
 * the sums of its dispatches' Fees (Money, WriteoffMoney).
 * db "fuelCards": FuelCardsBean.FuelCard fields plus UserId; "consumptions": {Id, FuelCardId, Team, Time, Cost,
 * Balance, Type, Addr, Remark}; "gasStations": GasStationsBean.GasStation fields plus version (a number as text).
 */
class Statements {
    private static final String[] FEE_KEYS = {"AppointDate", "ContainerType", "CustomsMode", "Address", "TeamName",
            "Dispatcher", "DispatcherMobile", "DispCode"};

    static void register(final Backend b) {
        b.api.put("GetReconciliationList", (user, data) -> {
            if (user == null) return Backend.fail("请先登录");
            String who = "2".equals(data.getString("role")) ? "OwnerId" : "DriverId";
            JSONArray list = new JSONArray();
            for (Object o : b.all("statements")) {
                JSONObject s = (JSONObject) o;
                if (s.getIntValue(who) != user.getIntValue("id") || s.getIntValue("Type") != data.getIntValue("state")) continue;
                JSONObject row = new JSONObject();
                for (String k : new String[]{"CheckNo", "statementName", "Name", "Tel", "statementStatus"}) row.put(k, s.get(k));
                row.put("Num", String.valueOf(s.getJSONArray("item").size()));
                row.put("TotalMoney", money(sum(b, s, "Money")));
                list.add(row);
            }
            JSONObject d = new JSONObject();
            d.put("TotalCount", list.size());
            d.put("List", Backend.page(list, data.getIntValue("pageIndex"), data.getIntValue("pageSize")));
            return Backend.ok(d);
        });
        b.api.put("ConfirmReconciliation", (user, data) -> act(b, user, data, "2", "3"));
        b.api.put("BackReconciliation", (user, data) -> act(b, user, data, "2", "1"));
        b.api.put("ConfirmAccount", (user, data) -> act(b, user, data, "11", "13"));

        b.api.put("GetReconciliationDetailList", (user, data) -> {
            JSONObject s = statement(b, user, data.getString("checkNo"), true);
            if (s == null) return Backend.fail("对账单不存在");
            JSONArray list = new JSONArray();
            for (Object c : s.getJSONArray("item")) {
                JSONObject x = dispatch(b, (String) c);
                JSONObject row = new JSONObject();
                for (String k : new String[]{"DispCode", "BusiId", "AppointDate", "ContainerNo", "Address"}) row.put(k, x.get(k));
                row.put("DispatchType", "1".equals(x.getString("DispatchType")) ? "送货" : "装货");
                row.put("FromName", x.get("TeamName"));
                row.put("Cost", money(Fees.sum(x, "Money")));
                list.add(row);
            }
            JSONObject d = new JSONObject();
            d.put("totalCount", list.size());
            d.put("checkNo", s.get("CheckNo"));
            d.put("statementName", s.get("statementName"));
            d.put("totalCost", money(sum(b, s, "Money")));
            d.put("writeOffTotalCost", money(sum(b, s, "WriteoffMoney")));
            d.put("cost", money(sum(b, s, "Money") - sum(b, s, "WriteoffMoney")));
            d.put("list", Backend.page(list, data.getIntValue("pageIndex"), data.getIntValue("pageSize")));
            return Backend.ok(d);
        });

        b.api.put("GetFeeConfirmList", (user, data) -> {
            if (user == null) return Backend.fail("请先登录");
            JSONArray list = new JSONArray();
            for (Object o : b.all("tasks")) {
                JSONObject t = (JSONObject) o;
                if (t.getIntValue("DriverId") != user.getIntValue("id")) continue;
                JSONArray items = new JSONArray();
                for (Object x : t.getJSONArray("item")) {
                    if (((JSONObject) x).getIntValue("FeeState") != 1) continue;
                    JSONObject row = new JSONObject();
                    for (String k : FEE_KEYS) row.put(k, ((JSONObject) x).get(k));
                    row.put("Fee", money(Fees.sum((JSONObject) x, "Money")));
                    row.put("FeeStatus", "已发送");
                    items.add(row);
                }
                if (items.isEmpty()) continue;
                JSONObject e = new JSONObject();
                e.put("item", items);
                list.add(e);
            }
            JSONObject d = new JSONObject();
            d.put("list", Backend.page(list, data.getIntValue("pageIndex"), data.getIntValue("pageSize")));
            return Backend.ok(d);
        });

        b.oil.put("GetFuelCards", (user, data) -> {
            if (user == null) return Backend.fail("请先登录");
            JSONArray list = new JSONArray();
            for (Object o : b.all("fuelCards")) {
                if (((JSONObject) o).getIntValue("UserId") == user.getIntValue("id")) list.add(o);
            }
            JSONObject d = new JSONObject();
            d.put("list", list);
            return Backend.ok(d);
        });

        b.oil.put("GetGasStations", (user, data) -> {
            int have = data.getIntValue("version"), now = have;
            JSONArray list = new JSONArray();
            for (Object o : b.all("gasStations")) {
                int v = ((JSONObject) o).getIntValue("version");
                if (v > have) list.add(o);
                now = Math.max(now, v);
            }
            JSONObject d = new JSONObject();
            d.put("version", String.valueOf(now));
            d.put("list", list);
            return Backend.ok(d);
        });

        b.oil.put("GetConsumptionList", (user, data) -> {
            JSONObject card = card(b, user, data.getString("fuelCardId"));
            if (card == null) return Backend.fail("加油卡不存在");
            int state = data.getIntValue("state");
            JSONArray list = new JSONArray();
            for (Object o : b.all("consumptions")) {
                JSONObject c = (JSONObject) o;
                boolean spent = c.getString("Cost").contains("-");
                if (c.getString("FuelCardId").equals(card.getString("Id")) && (state == 0 || spent == (state == 2))) list.add(c);
            }
            JSONObject d = new JSONObject();
            d.put("list", Backend.page(list, data.getIntValue("pageIndex"), data.getIntValue("pageSize")));
            return Backend.ok(d);
        });

        b.oil.put("GetConsumptionDetail", (user, data) -> {
            JSONObject c = b.find("consumptions", "Id", data.getString("consumptionId"));
            JSONObject card = c == null ? null : card(b, user, c.getString("FuelCardId"));
            if (card == null) return Backend.fail("记录不存在");
            JSONObject d = new JSONObject();
            for (String k : new String[]{"Cost", "Type", "Time", "Addr", "Remark"}) d.put(k, c.get(k));
            d.put("Balence", c.get("Balance"));
            d.put("FuelCardNo", card.get("FuelCardNo"));
            return Backend.ok(d);
        });
    }

    /** Moves the user's (as driver) statement checkNo from status from to status to. */
    private static JSONObject act(Backend b, JSONObject user, JSONObject data, String from, String to) {
        JSONObject s = statement(b, user, data.getString("checkNo"), false);
        if (s == null) return Backend.fail("对账单不存在");
        if (!from.equals(s.getString("statementStatus"))) return Backend.fail("对账单状态已变更，请刷新");
        s.put("statementStatus", to);
        return Backend.ok(null);
    }

    /** The statement checkNo whose driver (or, when owner is true, fleet owner) is user, or null. */
    private static JSONObject statement(Backend b, JSONObject user, String checkNo, boolean owner) {
        JSONObject s = b.find("statements", "CheckNo", checkNo);
        return s == null || user == null || s.getIntValue("DriverId") != user.getIntValue("id")
                && !(owner && s.getIntValue("OwnerId") == user.getIntValue("id")) ? null : s;
    }

    private static JSONObject dispatch(Backend b, String dispCode) {
        for (Object o : b.all("tasks")) {
            for (Object x : ((JSONObject) o).getJSONArray("item")) {
                if (((JSONObject) x).getString("DispCode").equals(dispCode)) return (JSONObject) x;
            }
        }
        return null;
    }

    /** The sum of key over the fees of statement s's dispatches. */
    private static double sum(Backend b, JSONObject s, String key) {
        double sum = 0;
        for (Object c : s.getJSONArray("item")) sum += Fees.sum(dispatch(b, (String) c), key);
        return sum;
    }

    private static String money(double v) {
        return String.format("%.2f", v);
    }

    private static JSONObject card(Backend b, JSONObject user, String id) {
        JSONObject c = b.find("fuelCards", "Id", id);
        return c == null || user == null || c.getIntValue("UserId") != user.getIntValue("id") ? null : c;
    }
}

// Stands for the app backend's task fee and photo commands: fee lists, fees, images, statement attachments, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * A dispatch of db "tasks" carries FeeState (0 open or returned, 1 sent for confirmation, 2 confirmed) and Fees
 * [{Id, FeeId, FeeName, Money, WriteoffMoney, ImageUrl, SmallImageUrl, IsReadOnly}]; db "feeTypes": {FeeId, FeeName};
 * db "statementAttachments": {CheckNo, FeeName, TruckNo, OperatTime, Money}.
 */
class Fees {
    static void register(final Backend b) {
        b.api.put("GetAcountDetail", (user, data) -> {
            JSONObject d = readable(b, user, data.getString("dispCode"));
            return d == null ? Backend.fail("调度单不存在") : Backend.ok(detail(b, d));
        });

        b.api.put("GetStatementAcountDetail", (user, data) -> {
            JSONObject d = readable(b, user, data.getString("dispCode"));
            if (d == null || data.getString("checkNo") == null) return Backend.fail("账单不存在");
            JSONObject o = detail(b, d);
            double total = sum(d, "Money"), paid = sum(d, "WriteoffMoney");
            o.put("totalCost", String.format("%.2f", total));
            o.put("writeOffTotalCost", String.format("%.2f", paid));
            o.put("cost", String.format("%.2f", total - paid));
            return Backend.ok(o);
        });

        b.api.put("ConductAboutDispatch", (user, data) -> {
            JSONObject d = Tasks.dispatch(b, user, data.getString("dispCode"));
            int state = data.getIntValue("state");
            if (d == null) return Backend.fail("调度单不存在");
            if (d.getIntValue("FeeState") != 1 || state != 0 && state != 2) return Backend.fail("费用状态已变更");
            d.put("FeeState", state);
            return Backend.ok(null);
        });

        b.api.put("SaveFee", (user, data) -> {
            JSONObject d = Tasks.dispatch(b, user, data.getString("dispCode"));
            if (d == null) return Backend.fail("调度单不存在");
            if (d.getIntValue("FeeState") != 0) return Backend.fail("费用已锁定");
            JSONArray fees = fees(d);
            String id = data.getString("id");
            JSONObject fee = id == null || id.isEmpty() ? new JSONObject() : null;
            for (Object o : fees) {
                if (((JSONObject) o).getString("Id").equals(id)) fee = (JSONObject) o;
            }
            if (fee == null || fee.getBooleanValue("IsReadOnly")) return Backend.fail(fee == null ? "费用不存在" : "此费用不可编辑");
            if (data.getIntValue("type") == 2) {
                fees.remove(fee);
                return Backend.ok(null);
            }
            JSONObject type = b.find("feeTypes", "FeeId", data.getString("feeTypeID"));
            if (type == null) return Backend.fail("费用类型不存在");
            for (Object o : fees) {
                if (o != fee && ((JSONObject) o).getString("FeeName").equals(type.getString("FeeName"))) return Backend.fail("重复添加费用");
            }
            String cost = data.getString("cost");
            if (cost == null || !cost.matches("\\d+(\\.\\d{1,2})?")) return Backend.fail("金额不正确");
            String image = data.getString("imageUrl") == null ? "" : data.getString("imageUrl");
            if (!image.isEmpty() && !b.files.containsKey(image)) return Backend.fail("图片不存在");
            if (!fees.contains(fee)) {
                fee.put("Id", "FE" + UUID.randomUUID().toString().substring(0, 8));
                fee.put("WriteoffMoney", "0.00");
                fees.add(fee);
            }
            fee.put("FeeId", type.getString("FeeId"));
            fee.put("FeeName", type.getString("FeeName"));
            fee.put("Money", String.format("%.2f", Double.parseDouble(cost)));
            fee.put("ImageUrl", image);
            fee.put("SmallImageUrl", image);
            return Backend.ok(null);
        });

        b.api.put("UploadContainerPic", (user, data) -> b.api.get("UploadPicBase64").handle(user, data));
        b.api.put("SaveDispatchOrderImage", (user, data) -> saveImage(b, user, data, ""));
        b.api.put("SaveContainerImage", (user, data) -> saveImage(b, user, data, "Container"));
        b.api.put("DeleteDispatchOrderImage", (user, data) -> deleteImage(b, user, data, ""));
        b.api.put("DeleteContainerImage", (user, data) -> deleteImage(b, user, data, "Container"));

        b.api.put("GetStatementAttachList", (user, data) -> {
            if (user == null) return Backend.fail("请先登录");
            JSONArray list = new JSONArray();
            double total = 0;
            for (Object o : b.all("statementAttachments")) {
                if (!((JSONObject) o).getString("CheckNo").equals(data.getString("checkNo"))) continue;
                list.add(o);
                total += ((JSONObject) o).getDoubleValue("Money");
            }
            JSONObject o = new JSONObject();
            o.put("TotalCost", String.format("%.2f", total));
            o.put("list", Backend.page(list, data.getIntValue("pageIndex"), data.getIntValue("pageSize")));
            JSONObject answer = Backend.ok(o);
            if (o.getJSONArray("list").isEmpty()) answer.put("msg", "无数据");
            return answer;
        });
    }

    /** The dispatch dispCode of a task user drives or owns, or null. */
    private static JSONObject readable(Backend b, JSONObject user, String dispCode) {
        JSONObject t = Tasks.task(b, user, dispCode, true);
        for (Object x : t == null ? new JSONArray() : t.getJSONArray("item")) {
            if (((JSONObject) x).getString("DispCode").equals(dispCode)) return (JSONObject) x;
        }
        return null;
    }

    private static JSONArray fees(JSONObject d) {
        if (!d.containsKey("Fees")) d.put("Fees", new JSONArray());
        return d.getJSONArray("Fees");
    }

    static double sum(JSONObject d, String key) {
        double s = 0;
        for (Object o : fees(d)) s += Double.parseDouble(((JSONObject) o).getString(key).replace(",", ""));
        return s;
    }

    private static JSONObject detail(Backend b, JSONObject d) {
        JSONObject o = new JSONObject();
        o.put("feeList", fees(d));
        o.put("feeState", d.getIntValue("FeeState"));
        o.put("feeTypeList", b.all("feeTypes"));
        return o;
    }

    /** Adds an uploaded image to the dispatch's (kind "") or container's (kind "Container") photos. */
    private static JSONObject saveImage(Backend b, JSONObject user, JSONObject data, String kind) {
        JSONObject d = Tasks.dispatch(b, user, data.getString("dispCode"));
        String id = data.getString("imageId");
        if (d == null || !b.files.containsKey(id)) return Backend.fail(d == null ? "调度单不存在" : "图片不存在");
        for (String k : new String[]{kind + "PictureUrl", kind + "PictureSmallUrl"}) {
            if (!d.containsKey(k)) d.put(k, new JSONArray());
            d.getJSONArray(k).add(id);
        }
        return Backend.ok(null);
    }

    private static JSONObject deleteImage(Backend b, JSONObject user, JSONObject data, String kind) {
        JSONObject d = Tasks.dispatch(b, user, data.getString("dispCode"));
        JSONArray big = d == null ? null : d.getJSONArray(kind + "PictureUrl");
        int i = big == null ? -1 : big.indexOf(data.getString("imageId"));
        if (i < 0) return Backend.fail("图片不存在");
        big.remove(i);
        d.getJSONArray(kind + "PictureSmallUrl").remove(i);
        return Backend.ok(null);
    }
}

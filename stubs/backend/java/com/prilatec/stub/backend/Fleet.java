// Stands for the app backend's fleet and bank card commands: trucks, drivers, teams, cities, bank cards, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Base64;

class Fleet {
    static void register(final Backend b) {
        put(b, "GetTruckList", (user, data) -> list(b, "trucks", user, data));
        put(b, "GetDriverList", (user, data) -> list(b, "drivers", user, data));
        put(b, "GetTruckInfo", (user, data) -> {
            JSONObject t = own(b, "trucks", user, data.getString("id"));
            return t == null ? Backend.fail("车辆不存在") : Backend.ok(t);
        });
        put(b, "DeleteTruckInfo", (user, data) -> delete(b, "trucks", user, data.getString("id"), "车辆不存在"));
        put(b, "DeleteDriverInfo", (user, data) -> delete(b, "drivers", user, data.getString("id"), "司机不存在"));
        put(b, "SaveCar", (user, data) -> {
            JSONObject t = data.containsKey("ID") ? own(b, "trucks", user, data.getString("ID")) : new JSONObject();
            String cartNo = dec(data, "CartNo");
            if (t == null || cartNo.isEmpty()) {
                return Backend.fail(t == null ? "车辆不存在" : "车牌号不能为空");
            }
            add(b, "trucks", user, t);
            t.put("CartNo", cartNo);
            t.put("CartType", "1".equals(data.getString("cartType")) ? "1" : "2");
            t.put("Toggage", dec(data, "toggage"));
            t.put("Size1", str(data, "size1"));
            t.put("Size2", str(data, "size2"));
            t.put("Size3", str(data, "size3"));
            t.put("SquareCount", dec(data, "squareCount"));
            t.put("Capacity", dec(data, "capacity"));
            t.put("Soup", str(data, "soup"));
            t.put("PlaceOfremark", dec(data, "PlaceOfremark"));
            t.put("Istail", "true".equals(data.getString("istail")));
            t.put("IsHangCart", "true".equals(data.getString("isHangCart")));
            t.put("IsGPS", "true".equals(data.getString("isGPS")));
            t.put("IsDriverBen", "true".equals(data.getString("isDriverBen")));
            return Backend.ok(null);
        });
        put(b, "GetDriverInfo", (user, data) -> {
            JSONObject d = own(b, "drivers", user, data.getString("id"));
            if (d == null) {
                return Backend.fail("司机不存在");
            }
            JSONObject m = new JSONObject();
            m.put("ID", d.getString("ID"));
            m.put("MemberId", d.getString("MemberId"));
            m.put("CarInfoId", d.getString("CarInfoId"));
            m.put("Name", d.getString("DriverName"));
            m.put("Phone", d.getString("DriverPhone"));
            m.put("DriverLicense", d.getString("DriverLicense"));
            m.put("ClearanceCard", d.getString("ClearanceCard"));
            m.put("PlateNo", d.getString("CarNo"));
            m.put("DriverImageUrl", d.getString("DriverImageUrl"));
            m.put("IsEdit", d.getString("IsEdit"));
            return Backend.ok(m);
        });
        put(b, "SaveDriverInfo", (user, data) -> {
            JSONObject d = data.containsKey("driverId") ? own(b, "drivers", user, data.getString("driverId")) : new JSONObject();
            if (d == null || "1".equals(d.getString("IsEdit"))) {
                return Backend.fail(d == null ? "司机不存在" : "该司机不可修改");
            }
            String name = dec(data, "Name");
            String phone = str(data, "Phone");
            if (name.isEmpty() || !phone.matches("1[0-9]{10}")) {
                return Backend.fail(name.isEmpty() ? "姓名不能为空" : "手机号不正确");
            }
            if (data.containsKey("carInfoId") && own(b, "trucks", user, data.getString("carInfoId")) == null) {
                return Backend.fail("车辆不存在");
            }
            add(b, "drivers", user, d);
            if (data.containsKey("carInfoId")) {
                d.put("CarInfoId", data.getString("carInfoId"));
            }
            String url = str(data, "driverImageUrl");
            if (!url.isEmpty()) {
                url = url.startsWith("http") ? url : "http://files.example/ul" + url;
                d.put("DriverImageUrl", url + "," + url);
            }
            d.put("DriverName", name);
            d.put("DriverPhone", phone);
            d.put("DriverLicense", dec(data, "cartType"));
            d.put("ClearanceCard", dec(data, "ClearanceCard"));
            d.put("CarNo", dec(data, "PlateNo"));
            d.putIfAbsent("DriverImageUrl", "");
            d.putIfAbsent("IsEdit", "0");
            return Backend.ok(null);
        });
        put(b, "UploadPicBase64", (user, data) -> {
            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(str(data, "data"));
            } catch (IllegalArgumentException e) {
                bytes = new byte[0];
            }
            if (bytes.length == 0) {
                return Backend.fail("图片不能为空");
            }
            String path = "/pic/" + (b.files.size() + 1) + ".jpg";
            b.files.put(path, bytes);
            return Backend.ok(path);
        });

        put(b, "GetJoinTruckTeamList", (user, data) -> {
            JSONArray out = new JSONArray();
            for (Object o : b.all("teams")) {
                JSONObject t = (JSONObject) o;
                if (t.getJSONArray("members").contains(user.getIntValue("id"))) {
                    JSONObject r = new JSONObject();
                    r.put("CompanyCode", t.getString("CompanyCode"));
                    r.put("ShortName", t.getString("ShortName"));
                    out.add(r);
                }
            }
            return Backend.ok(out);
        });
        put(b, "GetJoinTruckTeam", (user, data) -> {
            JSONObject t = b.find("teams", "CompanyCode", data.getString("companyCode"));
            return t == null ? Backend.fail("车队不存在") : Backend.ok(t);
        });
        put(b, "GetApplyCityList", (user, data) -> Backend.ok(b.all("cities")));
        put(b, "GetApplyTruckTeamList", (user, data) -> {
            String code = str(data, "cityCode");
            JSONObject city = b.find("cities", "CityCode", code);
            if (city == null && !code.isEmpty()) {
                return Backend.fail("城市不存在");
            }
            JSONArray list = new JSONArray();
            for (Object o : b.all("teams")) {
                JSONObject t = (JSONObject) o;
                if (code.equals(t.getString("CityCode")) && applied(b, user, t) == null) {
                    JSONObject r = new JSONObject();
                    r.put("CompanyCode", t.getString("CompanyCode"));
                    r.put("CompanyShortName", t.getString("ShortName"));
                    list.add(r);
                }
            }
            JSONObject d = new JSONObject();
            d.put("cityCode", code);
            d.put("cityName", city == null ? "" : city.getString("CityName"));
            d.put("list", list);
            return Backend.ok(d);
        });
        put(b, "ApplyTruckTeam", (user, data) -> {
            JSONObject t = b.find("teams", "CompanyCode", data.getString("companycode"));
            if (t == null || str(data, "username").isEmpty() || str(data, "truckno").isEmpty()) {
                return Backend.fail(t == null ? "车队不存在" : "司机姓名和车牌号不能为空");
            }
            String done = applied(b, user, t);
            if (done != null) {
                return Backend.fail(done);
            }
            JSONObject a = new JSONObject();
            a.put("companyCode", t.getString("CompanyCode"));
            a.put("userId", user.getIntValue("id"));
            a.put("username", str(data, "username"));
            a.put("truckno", str(data, "truckno"));
            a.put("remark", str(data, "remark"));
            b.all("teamApplies").add(a);
            return Backend.ok(null);
        });

        put(b, "GetBankAccountList", (user, data) -> {
            JSONArray out = new JSONArray();
            for (Object o : b.all("bankCards")) {
                if (user.getString("id").equals(((JSONObject) o).getString("UserID"))) {
                    out.add(o);
                }
            }
            if (out.isEmpty()) {
                JSONObject none = Backend.fail("暂无银行卡");
                none.put("data", out);
                return none;
            }
            return Backend.ok(out);
        });
        put(b, "GetBankInfo", (user, data) -> {
            JSONObject c = card(b, user, data.getString("id"));
            if (c == null) {
                return Backend.fail("银行卡不存在");
            }
            JSONObject d = (JSONObject) c.clone();
            d.put("ID", c.getString("Id"));
            return Backend.ok(d);
        });
        put(b, "DeleteBankInfo", (user, data) -> {
            JSONObject c = card(b, user, data.getString("id"));
            return c != null && b.all("bankCards").remove(c) ? Backend.ok(null) : Backend.fail("银行卡不存在");
        });
        put(b, "SendBankVerifyCode", (user, data) -> {
            if (!str(data, "mobile").matches("1[0-9]{10}")) {
                return Backend.fail("手机号不正确");
            }
            b.sendSms(data.getString("mobile"));
            return Backend.ok(null);
        });
        put(b, "SaveBankAccount", (user, data) -> {
            if (str(data, "accountName").isEmpty() || str(data, "accountNum").isEmpty()) {
                return Backend.fail("持卡人和卡号不能为空");
            }
            if (!b.checkSms(data.getString("phoneNo"), data.getString("verificationCode"))) {
                return Backend.fail("校验码错误");
            }
            JSONObject c = new JSONObject();
            c.put("Id", nextId(b.all("bankCards"), "Id"));
            c.put("UserID", user.getString("id"));
            c.put("AccountName", str(data, "accountName"));
            c.put("AccountNum", str(data, "accountNum"));
            c.put("BankCode", str(data, "bankCode"));
            c.put("BankName", str(data, "bankCode"));
            c.put("AccountType", "");
            c.put("AccountAddress", str(data, "accountAddress"));
            c.put("AccountProvince", str(data, "accountProvince"));
            c.put("AccountCity", str(data, "accountCity"));
            c.put("PhoneNo", str(data, "phoneNo"));
            b.all("bankCards").add(c);
            return Backend.ok(null);
        });
    }

    private static void put(Backend b, String cmd, Backend.Handler h) {
        b.api.put(cmd, (user, data) -> user == null ? Backend.fail("请重新登录") : h.handle(user, data));
    }

    private static JSONObject list(Backend b, String kind, JSONObject user, JSONObject data) {
        JSONArray mine = new JSONArray();
        for (Object o : b.all(kind)) {
            if (user.getString("id").equals(((JSONObject) o).getString("MemberId"))) {
                mine.add(o);
            }
        }
        JSONObject d = new JSONObject();
        d.put("total", mine.size());
        d.put("list", Backend.page(mine, data.getIntValue("pageIndex"), data.getIntValue("pageSize")));
        return Backend.ok(d);
    }

    /** The record of kind with that ID, if it belongs to user's fleet. */
    private static JSONObject own(Backend b, String kind, JSONObject user, String id) {
        JSONObject o = b.find(kind, "ID", id);
        return o != null && user.getString("id").equals(o.getString("MemberId")) ? o : null;
    }

    /** Files a new record o (one without an ID yet) under user's fleet. */
    private static void add(Backend b, String kind, JSONObject user, JSONObject o) {
        if (!o.containsKey("ID")) {
            o.put("ID", nextId(b.all(kind), "ID"));
            o.put("MemberId", user.getString("id"));
            b.all(kind).add(o);
        }
    }

    private static JSONObject delete(Backend b, String kind, JSONObject user, String id, String missing) {
        JSONObject o = own(b, kind, user, id);
        if (o == null) {
            return Backend.fail(missing);
        }
        b.all(kind).remove(o);
        JSONObject answer = Backend.ok(null);
        answer.put("msg", "删除成功");
        return answer;
    }

    private static JSONObject card(Backend b, JSONObject user, String id) {
        JSONObject c = b.find("bankCards", "Id", id);
        return c != null && user.getString("id").equals(c.getString("UserID")) ? c : null;
    }

    /** Why user may not apply to team t (joined or applied already), or null. */
    private static String applied(Backend b, JSONObject user, JSONObject t) {
        if (t.getJSONArray("members").contains(user.getIntValue("id"))) {
            return "已加入该车队";
        }
        for (Object o : b.all("teamApplies")) {
            JSONObject a = (JSONObject) o;
            if (a.getString("companyCode").equals(t.getString("CompanyCode")) && a.getIntValue("userId") == user.getIntValue("id")) {
                return "已申请该车队";
            }
        }
        return null;
    }

    private static String nextId(JSONArray list, String key) {
        int max = 0;
        for (Object o : list) {
            max = Math.max(max, ((JSONObject) o).getIntValue(key));
        }
        return String.valueOf(max + 1);
    }

    private static String str(JSONObject data, String key) {
        String s = data.getString(key);
        return s == null ? "" : s;
    }

    /** A field the app sends URL-encoded (CommonUtils.encodehz). */
    private static String dec(JSONObject data, String key) {
        try {
            return URLDecoder.decode(str(data, key), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}

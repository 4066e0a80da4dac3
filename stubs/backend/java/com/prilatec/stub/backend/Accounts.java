// Stands for the app backend's account commands: register, SMS codes, password reset, profile, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONObject;

class Accounts {
    static void register(final Backend b) {
        b.api.put("SendVerifyCodeOfRegister", (user, data) -> {
            String mobile = data.getString("mobile");
            if (b.find("users", "phone", mobile) != null) {
                return Backend.fail("该手机号已注册");
            }
            b.sendSms(mobile);
            return Backend.ok(null);
        });
        b.api.put("Register", (user, data) -> {
            String mobile = data.getString("mobile");
            if (b.find("users", "phone", mobile) != null) {
                return Backend.fail("该手机号已注册");
            }
            if (!b.checkSms(mobile, data.getString("verifyCode"))) {
                return Backend.fail("验证码错误");
            }
            JSONObject u = new JSONObject();
            u.put("id", b.all("users").size() + 1);
            u.put("phone", mobile);
            u.put("pwd", data.getString("password"));
            u.put("role", 1);
            u.put("name", "");
            b.all("users").add(u);
            return Backend.ok(null);
        });
        b.api.put("SendVerifyCode", (user, data) -> {
            String mobile = data.getString("mobile");
            if (b.find("users", "phone", mobile) == null) {
                return Backend.fail("该手机号未注册");
            }
            b.sendSms(mobile);
            return Backend.ok(null);
        });
        b.api.put("FindPwd", (user, data) -> {
            JSONObject u = b.find("users", "phone", data.getString("mobile"));
            if (u == null) {
                return Backend.fail("该手机号未注册");
            }
            if (!b.checkSms(u.getString("phone"), data.getString("verifyCode"))) {
                return Backend.fail("验证码错误");
            }
            u.put("pwd", data.getString("pwd"));
            return Backend.ok(null);
        });
        b.api.put("GetUserProfile", (user, data) -> {
            if (user == null) {
                return Backend.fail("请先登录");
            }
            JSONObject p = b.find("profiles", "userId", user.getString("id"));
            if (p == null) {
                p = new JSONObject();
                p.put("UserName", user.getString("name"));
            }
            return Backend.ok(p);
        });
    }
}

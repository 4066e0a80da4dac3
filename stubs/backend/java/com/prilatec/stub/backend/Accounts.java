// Stands for the app backend's account commands: register, SMS codes, password reset, profile, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONObject;

class Accounts {
    static void register(final Backend b) {
    }
}

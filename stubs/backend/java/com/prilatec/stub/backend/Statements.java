// Stands for the app backend's statement and fuel commands: statements, fee confirmation, fuel cards, gas stations, consumption, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONObject;

class Statements {
    static void register(final Backend b) {
    }
}

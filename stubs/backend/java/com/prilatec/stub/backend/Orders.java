// Stands for the app backend's order commands: orders waiting, accept, refuse, grab orders, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONObject;

class Orders {
    static void register(final Backend b) {
    }
}

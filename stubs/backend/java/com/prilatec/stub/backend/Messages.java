// Stands for the app backend's message and background commands: messages, location trace, logs, sign-node preload, update check, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONObject;

class Messages {
    static void register(final Backend b) {
    }
}

// Stands for the app backend's task fee and photo commands: fee lists, fees, images, statement attachments, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONObject;

class Fees {
    static void register(final Backend b) {
    }
}

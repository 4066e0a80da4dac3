// Stands for the app backend's driver task commands: tasks in progress, task detail, signing nodes, container and seal numbers, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONObject;

class Tasks {
    static void register(final Backend b) {
    }
}

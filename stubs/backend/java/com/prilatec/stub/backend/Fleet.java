// Stands for the app backend's fleet and bank card commands: trucks, drivers, teams, cities, bank cards, in the backend stand-in.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSONObject;

class Fleet {
    static void register(final Backend b) {
    }
}

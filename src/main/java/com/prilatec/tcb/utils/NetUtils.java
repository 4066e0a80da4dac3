/*
 * Wraps one shared OkHttpClient for plain GETs and for JSON POSTs to a single endpoint. Each POST
 * carries the current user token in the Authorization header, and its JSON body selects the
 * command. doRequest is asynchronous; the other two calls block the calling thread.
 */
package com.prilatec.tcb.utils;

import com.prilatec.tcb.auth.UserMgr;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetUtils {
    /**
     * Every POST goes to this one address; only the body differs between commands.
     */
    private static final String URL = "http://api.example/api/Desktop/App";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public static String httpGet(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // The status is not checked, so an error page's body is returned like any other; network
        // failures surface as IOException.
        Response response = client.newCall(request).execute();
        try {
            return response.body().string();
        } finally {
            response.close();
        }
    }

    private static Request newRequest(JSONObject json) {
        return new Request.Builder()
                .url(URL)
                .header("Authorization", UserMgr.getInstance().getToken())
                .post(RequestBody.create(JSON, json.toString()))
                .build();
    }

    public static void doRequest(JSONObject json, Callback callback) {
        // Enqueued; OkHttp runs the callback on its own worker thread, not on the UI thread.
        client.newCall(newRequest(json)).enqueue(callback);
    }

    /**
     * Blocking POST; returns the response body, or null on a network error or a non-2xx status.
     */
    public static String doRequestExecute(JSONObject json) {
        Response response = null;
        try {
            response = client.newCall(newRequest(json)).execute();
            // Any status outside 200-299 yields null, the same as a network error, so callers
            // cannot tell the two apart.
            if (!response.isSuccessful()) {
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}

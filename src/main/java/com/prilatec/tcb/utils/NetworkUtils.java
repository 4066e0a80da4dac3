/*
 * HTTP helpers for the app's server calls. The Volley factories build JSON requests that carry an
 * Authorization header with the current UserMgr token. postURL and httpPost use HttpURLConnection
 * directly on the calling thread. isNetworkAvailable reports whether an active network is
 * connected.
 */
package com.prilatec.tcb.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.prilatec.tcb.auth.UserMgr;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class NetworkUtils {
	public static boolean isNetworkAvailable(Context context) {
		// Needs the ACCESS_NETWORK_STATE permission. With no active network, getActiveNetworkInfo
		// returns null and the result is false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	
	public static JsonObjectRequest newJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
		return new JsonObjectRequest(com.android.volley.Request.Method.GET, url, listener, errorListener){
			// Volley calls getHeaders when it sends the request, so the token is read at send
			// time, not when the request is built. These headers replace Volley's empty default
			// set.
			public Map<String, String> getHeaders() throws AuthFailureError {
	             HashMap<String, String> headers = new HashMap<String, String>();
	             headers.put("Authorization", UserMgr.getInstance().getToken());
	             return headers;
	         };
		} ;
	}
	
	/**
	 * Sends postData only for POST, encoded as UTF-8, and returns the body decoded as UTF-8 when
	 * the status is 200. Any other status or any exception gives null, and the connection is
	 * disconnected in finally. The call blocks, so it cannot run on the main thread.
	 */
	public static String postURL(String postData, String url, String method) {
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			URL requestUrl = new URL(url);
			conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setRequestMethod(method.toUpperCase());
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoInput(true);
			conn.setDoOutput(method.equalsIgnoreCase("POST"));
			if (method.equalsIgnoreCase("POST")) {
				OutputStream o = conn.getOutputStream();
				o.write(postData.getBytes("UTF-8"));
				o.flush();
				o.close();
			}
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, 4096);
				ByteArrayBuffer baf = new ByteArrayBuffer(1024);
				int readBytes = -1;
				byte[] buffer = new byte[1024];
				// Copies 1024-byte chunks into a growing buffer until read returns -1 at end of
				// stream.
				while ((readBytes = bis.read(buffer, 0, buffer.length)) != -1) {
					baf.append(buffer, 0, readBytes);
				}
				bis.close();
				byte[] byteArray = baf.toByteArray();
				String result = new String(byteArray, "UTF-8");
				bis.close();
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	/**
	 * Sends a POST to the fixed application endpoint with jsonBody as the body; GZLocationService
	 * uses it for position uploads. A reply that is not a JSON object reaches the error listener.
	 */
	public static JsonObjectRequest newJsonRequest(String jsonBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		return new JsonObjectRequest(com.android.volley.Request.Method.POST,
				"http://api.example/api/Desktop/App",
				jsonBody, listener, errorListener){
			public Map<String, String> getHeaders() throws AuthFailureError {
	             HashMap<String, String> headers = new HashMap<String, String>();
	             headers.put("Authorization", UserMgr.getInstance().getToken());
	             return headers;
	         };
		} ;
	}
	/**
	 * Same as newJsonRequest but posts to a separate fixed endpoint.
	 */
	public static JsonObjectRequest newJsonRequestFuel(String jsonBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		return new JsonObjectRequest(com.android.volley.Request.Method.POST,
				"http://oil.example/api/OilCard",
				jsonBody, listener, errorListener){
			public Map<String, String> getHeaders() throws AuthFailureError {
	             HashMap<String, String> headers = new HashMap<String, String>();
	             headers.put("Authorization", UserMgr.getInstance().getToken());
	             return headers;
	         };
		} ;
	}
	/**
	 * Body bytes use the platform default charset. Only the connect timeout is set, at six
	 * seconds, so reads use the default timeout. On 200 the open response stream is returned and
	 * the caller must read and close it. Other statuses return null, and I/O errors propagate.
	 */
	public static InputStream httpPost(String urlPath, String dataJsonStr)
			throws IOException {
		URL url;
		DataOutputStream outStream;
		byte[] data = dataJsonStr.getBytes();
		url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(6 * 1000);
		conn.setDoOutput(true); // 发送POST请求必须设置允许输出
		conn.setDoInput(true); // 发送POST请求必须设置允许输入
		// setDoInput的默认值就是true

		conn.setUseCaches(false); // Post 请求不能使用缓存


		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");

		// 设置文件长度
		conn.setRequestProperty("Content-Length", String.valueOf(data.length));
		// 设置文件类型:
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		conn.setRequestProperty("Authorization", UserMgr.getInstance().getToken());
		// 此处的Content-Type 是根据实际的需求，自己定的 ...
		outStream = new DataOutputStream(conn.getOutputStream());
		outStream.write(data);
		outStream.flush();
		outStream.close();
		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		}
		return null;
	}
	
}

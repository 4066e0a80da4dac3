/*
 * Keeps an in-memory, process-wide list of log entries with type, text and time, and renders the
 * list as JSON text.
 */
package com.prilatec.tcb.utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {
    public static ArrayList<LogModel> gLogs = new ArrayList<LogModel>();
    public static LogModel addLog(int type,String log) {
    	LogModel model = new LogModel();
    	// The time uses the default locale's date-time format, so its text varies with device
    	// settings.
    	String time = DateFormat.getDateTimeInstance().format(new Date());
    	model.type = type;
    	model.content = log;
    	model.time = time;
    	gLogs.add(model);
    	return model;
    }
    public static void clearLog(){
    	if(gLogs != null){
    		gLogs.clear();
    	}
    }
    public static boolean isLogEmpty(){
    	return gLogs == null || gLogs.isEmpty();
    }
    public static String getLogJson(){
    	ArrayList<JSONObject> list = new ArrayList<JSONObject>();
    	for (int i = 0; i < gLogs.size(); i++) {
    		JSONObject object = new JSONObject();
    		try {
				object.put("type", gLogs.get(i).type);
				object.put("content", gLogs.get(i).content);
				object.put("time", gLogs.get(i).time);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		list.add(object);
		}
    	// ArrayList.toString joins the elements inside brackets with ", ", and each JSONObject
    	// prints as JSON. The result is therefore a JSON array such as
    	// [{"type":1,"content":"x","time":"..."}], and an empty list gives "[]".
    	return list.toString();
    }
    public static class LogModel{
    	public int type;
    	public String content;
    	public String time;
    }
}

/*
 * Static helpers for input checks, toasts, URL encoding and paths. Both checks throw on a null
 * argument rather than returning false.
 */
package com.prilatec.tcb.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
	/**
	 * 号码是否合法
	 */
	public static boolean isCellphone(String cellphone){  
	    // Whole-string match of a 1 followed by exactly ten more digits. "10000000000" passes,
	    // while a 12-digit number or one with a leading "+" fails.
	    String parrent = "1[0-9]{10}";  
	    Pattern pattern = Pattern.compile(parrent);  
	    Matcher matcher = pattern.matcher(cellphone);  
	    if (matcher.matches()){  
	        return true;  
	    }  
	  
	    return false;  
	}
	
	public static void show(Context context,String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	public static String encodehz(String hz){
		String encode = hz;
		try {
			// URLEncoder produces form encoding, so a space becomes "+". If UTF-8 is reported
			// unsupported, the input comes back unchanged.
			encode = URLEncoder.encode(hz, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encode;
	}
	
	public static String getCachePath(Activity activity){
		String cachePath;
		// When external storage is mounted this returns its root directory, not an app folder;
		// otherwise it returns the activity's internal cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cachePath = Environment.getExternalStorageDirectory().getPath();
		} else {
			cachePath = activity.getCacheDir().getPath();
		}
		return cachePath;
	}
	public static String getFullImageUrl(String relateUrl){
		return "http://files.example/ul" + relateUrl;
	}
	
	
	
	/**
	 * Any length other than 11 fails, and letters are case-insensitive. The first four characters
	 * must be letters and the next six digits; each value is weighted by 2 to the power of its
	 * position and summed. The last character must equal sum mod 11 mod 10. Example: "ABCD1234560"
	 * sums 198 for the letters and 5136 for the digits; 5334 mod 11 is 10 and 10 mod 10 is 0, so
	 * it passes.
	 */
	public static boolean checkBoxNo(String boxNo){
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("A", 10);
		map.put("B", 12);
		map.put("C", 13);
		map.put("D", 14);
		map.put("E", 15);
		map.put("F", 16);
		map.put("G", 17);
		map.put("H", 18);
		map.put("I", 19);
		map.put("J", 20);
		map.put("K", 21);
		map.put("L", 23);
		map.put("M", 24);
		map.put("N", 25);
		map.put("O", 26);
		map.put("P", 27);
		map.put("Q", 28);
		map.put("R", 29);
		map.put("S", 30);
		map.put("T", 31);
		map.put("U", 32);
		map.put("V", 34);
		map.put("W", 35);
		map.put("X", 36);
		map.put("Y", 37);
		map.put("Z", 38);
		if(boxNo.length() != 11){
			return false;
		}
		int sum = 0;
		boolean checkOk = false;
		for (int i = 0; i < 11; i++) {
			String str = boxNo.substring(i, i+1).toUpperCase();
			char charCode = str.charAt(0);
			if(i < 4){
				if(charCode >= 'A' && charCode <= 'Z'){
					int val = map.get(str);
					sum += val * (int) Math.pow(2.0, i);
				}else{
					return false;
				}
			}else if(i >= 4 && i < 10){
				if(charCode >= '0' && charCode <= '9'){
					int val = Integer.parseInt(str);
					sum += val * (int) Math.pow(2.0, i);
				}else{
					return false;
				}
			}else{
				boolean equal = str.equals(""+(sum%11%10));
				if(equal){
					checkOk = true;
				}else{
					return false;
				}
			}
		}
		
		return checkOk;
	}
}

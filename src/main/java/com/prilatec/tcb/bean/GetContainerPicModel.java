/*
 * Maps a container-picture response with full-size and small picture URL lists; parseData reads
 * them by hand from raw JSON into a standalone Data rather than filling the outer fields.
 */
package com.prilatec.tcb.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContainerPicModel {
	public int ret;
	public String msg;
	public Data data;

	public static class Data {
		public List<String> PictureUrl;
		public List<String> PictureSmallUrl;
	}

	/**
	 * A null header or one without "data" returns a Data whose lists are null.
	 */
	public static Data parseData(JSONObject jsonHeader) {
		Data data = new Data();
		if (jsonHeader == null || !jsonHeader.has("data")) {
			return data;
		}

		try {
			jsonHeader.getString("data");
			JSONObject jsonObject = jsonHeader.getJSONObject("data");
			if (jsonObject == null) {
				return data;
			}
			// Each list is assigned even when its key is absent or its array empty, so a clean
			// parse never leaves a list null; a JSONException, e.g. a non-array value, is printed
			// and the partly filled Data is still returned.
			List<String> tempList = new ArrayList<String>();
			if (jsonObject.has("PictureUrl")) {
				JSONArray jsonArray = jsonObject.getJSONArray("PictureUrl");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						tempList.add(jsonArray.getString(i));
					}
				}
			}
			data.PictureUrl = tempList;

			List<String> list = new ArrayList<>();
			if (jsonObject.has("PictureSmallUrl")) {
				JSONArray jsonArray = jsonObject.getJSONArray("PictureSmallUrl");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						list.add(jsonArray.getString(i));
					}
				}
			}
			data.PictureSmallUrl = list;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}
}

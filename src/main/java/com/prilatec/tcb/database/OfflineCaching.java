/*
 * Holds one cached JSON payload with a numeric row id, a separate jsonId string and the time it
 * was cached; OfflineCachingDao stores jsonId in a UNIQUE column and cachDate as epoch
 * milliseconds.
 */
package com.prilatec.tcb.database;

public class OfflineCaching {

	/**
	 * Null until the row is inserted; OfflineCachingDao then sets it from the SQLite rowId.
	 */
	private Long id;
	private String jsonId;
	private String json;
	private java.util.Date cachDate;

    public OfflineCaching() {
    }

    public OfflineCaching(Long id) {
        this.id = id;
    }

    public OfflineCaching(Long id, String jsonId, String json, java.util.Date cachDate) {
        this.id = id;
        this.jsonId = jsonId;
        this.json = json;
        this.cachDate = cachDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJsonId() {
        return jsonId;
    }

    public void setJsonId(String jsonId) {
        this.jsonId = jsonId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public java.util.Date getCachDate() {
        return cachDate;
    }

    public void setCachDate(java.util.Date cachDate) {
        this.cachDate = cachDate;
    }

}

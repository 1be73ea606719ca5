/*
 * Stand-in for the crash SDK's report body: one JSON object with the report's fields, its header,
 * and its "filter" and "custom" maps; see com.bytedance.crash.Npth.
 */
package com.bytedance.crash.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class b {
    private final JSONObject json = new JSONObject();
    private Header header;

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
            // A NaN or infinite number is left out.
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public void setHeader(Header header) {
        this.header = header;
        put("header", header.b());
    }

    public Header getHeader() {
        return header;
    }

    public void addFilter(String key, String value) {
        putIn("filter", key, value);
    }

    public void addCustom(String key, String value) {
        putIn("custom", key, value);
    }

    private void putIn(String map, String key, String value) {
        JSONObject inner = json.optJSONObject(map);
        if (inner == null) {
            inner = new JSONObject();
            put(map, inner);
        }
        try {
            inner.put(key, value);
        } catch (JSONException ignored) {
            // A null key is left out.
        }
    }
}

/*
 * Holds one parsed HTTP response: the status code, the headers, and either a JSON object or a JSON
 * array (each constructor sets one and leaves the other null), plus optional user data set after
 * construction.
 */
package com.dordenix.aether.internal;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AetherResponse {
    final int mStatusCode;
    final Map<String, String> mResponseHeaders;
    final JSONObject mResponseObj;
    final JSONArray mResponseArr;
    /**
     * Null unless the request carried user data; the only field that can change after
     * construction.
     */
    JSONObject mUserData = null;

    public AetherResponse(int statusCode, Map<String, String> responseHeaders, JSONArray responseObj) {
        this.mStatusCode = statusCode;
        this.mResponseHeaders = responseHeaders;
        this.mResponseObj = null;
        this.mResponseArr = responseObj;
    }

    public AetherResponse(int statusCode, Map<String, String> responseHeaders, JSONObject responseObj) {
        this.mStatusCode = statusCode;
        this.mResponseHeaders = responseHeaders;
        this.mResponseObj = responseObj;
        this.mResponseArr = null;
    }

    public void setUserData(JSONObject userData) {
        mUserData = userData;
    }

    public JSONObject getUserData() {
        return mUserData;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public JSONObject getJSONObject() {
        return mResponseObj;
    }

    public JSONArray getJSONArray() {
        return mResponseArr;
    }
}

/*
 * Wraps a Volley request whose body is a JSON object or array, serialized once at construction and
 * sent as UTF-8 JSON with caller-set headers. The response body is decoded with the charset from
 * its headers and parsed as a JSON object, else as a JSON array, else replaced by an empty object.
 * The result is wrapped in an AetherResponse carrying the status, the headers and any user data
 * set on the request, and is passed to the listener.
 */
package com.dordenix.aether.internal;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AetherRequest extends Request<AetherResponse> {
    private static final String LOG_TAG = "aether";

    private Response.Listener<AetherResponse> mResponseListener;
    private Map<String, String> mHeaders = new HashMap<>();
    private String mRequestBody;
    private JSONObject mUserData = null;

    public AetherRequest(int method, String url, JSONArray requestObj, Response.Listener<AetherResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // The JSON becomes a string here, so later changes to requestObj are not sent.
        mRequestBody = requestObj.toString();
        this.mResponseListener = listener;
    }

    public AetherRequest(int method, String url, JSONObject requestObj, Response.Listener<AetherResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mRequestBody = requestObj.toString();
        this.mResponseListener = listener;
    }

    /**
     * The last value set for a name wins; names are compared exactly, case included.
     */
    public void addHeader(String name, String val) {
        if (mHeaders.containsKey(name)) {
            mHeaders.remove(name);
        }
        mHeaders.put(name, val);
    }

    public void setUserData(JSONObject userData) {
        mUserData = userData;
    }

    @Override
    protected Response<AetherResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // Only an unsupported charset makes this request fail; any body, even an empty or
            // non-JSON one, ends in a successful response below.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            try {
                JSONObject responseObj = new JSONObject(jsonString);
                AetherResponse aetherResponse = new AetherResponse(response.statusCode, response.headers, responseObj);
                // The same user data reference is attached to the response unchanged.
                if(mUserData != null) {
                    aetherResponse.setUserData(mUserData);
                }
                return Response.success(aetherResponse, HttpHeaderParser.parseCacheHeaders(response));
            }catch(JSONException e) {
                try {
                    // Example: a body of "[1,2]" fails as an object and succeeds here, so
                    // getJSONObject returns null and getJSONArray holds two items.
                    JSONArray responseArr = new JSONArray(jsonString);
                    AetherResponse aetherResponse = new AetherResponse(response.statusCode, response.headers, responseArr);
                    if(mUserData != null) {
                        aetherResponse.setUserData(mUserData);
                    }
                    return Response.success(aetherResponse, HttpHeaderParser.parseCacheHeaders(response));
                }catch(JSONException ignored) {
                    // Response had neither a json object nor an array. Create an empty object.
                    AetherResponse aetherResponse = new AetherResponse(response.statusCode, response.headers, new JSONObject());
                    if(mUserData != null) {
                        aetherResponse.setUserData(mUserData);
                    }
                    return Response.success(aetherResponse, HttpHeaderParser.parseCacheHeaders(response));
                }
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(AetherResponse aetherResponse) {
        // A request built with a null listener still runs, but its result is dropped.
        if(mResponseListener != null) {
            mResponseListener.onResponse(aetherResponse);
        }
    }

    @Override
    public byte[] getBody() {
        try {
            return mRequestBody != null ? mRequestBody.getBytes(Charset.forName("UTF-8")) : null;
        } catch (UnsupportedCharsetException e) {
            Log.e(LOG_TAG, "Unsupported charset.", e);
            return null;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the same map that addHeader writes to.
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }
}

/*
 * Builds a session token from a JWT by Base64-decoding its middle part into JSON and reading uid,
 * token, expiry and a list of service entries. It keeps the raw JWT alongside these fields. Expiry
 * checks compare against the device clock.
 */
package com.dordenix.aether.plugin.auth;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AetherToken {
    private static final String LOG_TAG = "Aether";

    private final String mUID;
    private final String mToken;
    private final Date mExpires;
    private final List<AetherServiceInfo> mServices;
    private final String mJWT;

    public AetherToken(String uid, String sessionToken, Date expires, ArrayList<AetherServiceInfo> services, String jwt) {
        this.mUID = uid;
        this.mToken = sessionToken;
        this.mExpires = expires;
        this.mServices = services;
        this.mJWT = jwt;
    }

    public static AetherToken fromJWT(String jwt) {
        try {
            JSONObject jsonBody = decodeJWT(jwt);

            // "exp" is in seconds and Date wants milliseconds: exp 90 becomes 90000 ms after the
            // epoch.
            Date expiry = new Date(jsonBody.getLong("exp") * 1000);

            // "svc" is a string that itself holds a JSON array, so it is parsed a second time.
            String strSvc = jsonBody.getString("svc");
            JSONArray jsonSvc = new JSONArray(strSvc);
            ArrayList<AetherServiceInfo> svcInfo = new ArrayList<>();

            for (int i = 0; i < jsonSvc.length(); ++i) {
                JSONObject svc = jsonSvc.getJSONObject(i);

                // Entries missing any of svc, uid or url are skipped rather than failing the whole
                // token.
                if (!svc.has("svc") || !svc.has("uid") || !svc.has("url")) continue;

                svcInfo.add(new AetherServiceInfo(svc.getString("uid"), svc.getString("svc"), svc.getString("url")));
            }

            return new AetherToken(jsonBody.getString("uid"), jsonBody.getString("tk"), expiry, svcInfo, jwt);
        } catch (JSONException ex) {
            // A missing field or malformed JSON ends here and returns null; a wrong part count
            // throws IllegalArgumentException from decodeJWT, which is not caught.
            Log.e(LOG_TAG, "Error decoding JWT", ex);
        }

        return null;
    }

    public String getUID() { return mUID; }
    public String getToken() { return mToken; }
    public Date getExpiry() { return mExpires; }
    public String getJWT() { return mJWT; }

    public AetherServiceInfo[] getServices() {
        AetherServiceInfo[] result = new AetherServiceInfo[0];

        // A zero-length array makes toArray allocate a new one, so callers get a copy.
        return mServices.toArray(result);
    }

    public boolean isExpired() {
        Date now = new Date();

        return now.after(mExpires);
    }

    public boolean shouldReauth() {
        Date now = new Date();
        // True from 30 s before expiry: with 20 s left, now + 30 s is past the expiry while
        // isExpired is still false.
        now.setTime(now.getTime() + 30000); // 30 seconds.

        return now.after(mExpires);
    }

    private static JSONObject decodeJWT(String JWT) throws JSONException {
        String[] jwtComponents = JWT.split("\\.");

        if (jwtComponents.length != 3) {
            throw new IllegalArgumentException("Invalid session token format");
        }

        String body = jwtComponents[1];
        // Restore the Base64 padding stripped from the token.
        while(body.length() % 4 > 0) {
            body += "=";
        }

        // A JWT's parts are URL-safe Base64: '-' and '_' stand for '+' and '/'.
        byte[] decoded = Base64.decode(body.replace('-', '+').replace('_', '/'), Base64.DEFAULT);

        String json = new String(decoded, Charset.forName("UTF-8"));

        return new JSONObject(json);
    }
}

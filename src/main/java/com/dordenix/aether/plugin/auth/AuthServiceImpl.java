/*
 * Authenticates an app and its user against a remote service, keeps the resulting token renewed
 * and reports outcomes to registered listeners. Authentication retries every second until the
 * first activity creation has captured the package name, version, stored user id and a
 * per-instance device id. Each request carries device info, an HMAC-signed client block and an
 * optional identity. handleAuthenticateResult then stores the token, or registers the client and
 * retries on one 401 code, or reports failure. While a token is held, a ten-second scheduled task
 * posts refreshAuthentication to the main thread, and setRequestQueue must be called before any
 * request is sent.
 */
package com.dordenix.aether.plugin.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPlugin;
import com.dordenix.aether.core.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.internal.HexConverter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AetherPlugin(id = "auth", type = AetherPluginType.Service)
public class AuthServiceImpl extends ActivityLifecycleListener implements AuthService {
    private static final String LOG_TAG = "AetherSDK#Auth";
    // Set once an activity has been created; authentication waits until then.
    private String mAdvertisingID = null;

    // This is used to access Application Context.
    private WeakReference<Context> mAppContext;
    /**
     * Package version name, and below it the package name, are both filled in by the first
     * onActivityCreated and both go into the signed client string; until then they are null.
     */
    private String mVer;
    private String mAppId;

    /**
     * Current account: restored with only a UID from preferences at activity creation, replaced by
     * a new account on a 201 or when null, and otherwise only given a new token.
     */
    private AetherAccount mAccount;
    /**
     * Key and secret of the last 200/201 authentication, kept so the refresh task can rebuild the
     * client block and re-authenticate without the caller.
     */
    private String mApiKey;
    private String mApiSecret;

    /**
     * Main-thread handler; authentication retries and every refresh tick run through it, so
     * refresh work touches this object's state from the main thread rather than from the scheduler
     * thread.
     */
    private Handler mHandler = new Handler( Looper.getMainLooper() );
    /**
     * Handle of the periodic refresh; null means none is scheduled, and both startReauthTask and
     * onAuthenticated check for null before scheduling so a second loop is not started.
     */
    private ScheduledFuture<?> mReauthTask;
    /**
     * A single thread used only to time the refresh ticks; the work itself is handed to mHandler.
     */
    private final ScheduledExecutorService mScheduler =
            Executors.newScheduledThreadPool(1);

    /**
     * Injected through setRequestQueue; every request in this class is added here.
     */
    private RequestQueue mRequestQueue;

    /**
     * A HashSet, so registering the same listener twice keeps one entry, and notification order is
     * unspecified.
     */
    private Set<Listener> mListeners = new HashSet<>();
    /**
     * True until the first 200 or 201 result; while true, getAccount never starts the refresh
     * task.
     */
    private boolean mFirstRun = true;

    /**
     * Base URL kept without a trailing slash, because paths such as /auth are appended directly.
     */
    private String endpointURL = "http://10.0.1.8:30080";

    /**
     * Takes the identity as JSON text; null, text that fails to parse, or an unknown idType all
     * fall back to authenticating without an identity, since jsonToIdentity returns null for the
     * last case.
     */
    public void authenticate(final String apiKey, final String secret, final String[] services, String identity) {
        if (identity == null) {
            authenticate(apiKey, secret, services, (AetherIdentity)null );
        } else {
            try {
                authenticate(apiKey, secret, services, jsonToIdentity(new JSONObject(identity)) );
            } catch (Exception e) {
                e.printStackTrace();
                authenticate(apiKey, secret, services, (AetherIdentity)null );
            }
        }
    }

    /**
     * Parses the identity JSON and links it; if parsing or linking throws, every listener gets
     * onLinkIdentityFailed with status 0 and code 1000003.
     */
    public void linkIdentity(String identity) {
        try {
            linkIdentity( jsonToIdentity(new JSONObject(identity)) );
        } catch (Exception e) {
            e.printStackTrace();
            for (Listener l : mListeners) {
                l.onLinkIdentityFailed(0, 1000003, "", "Unknown Error");
            }
        }
    }

    /**
     * Maps idType to a class: uid to MasterIdentity, pw to UserPwIdentity with pw as its token, fb
     * to FacebookIdentity, custom to CustomIdentity. A missing field or an unknown type gives
     * null. Example: {"idType":"pw","id":"a","pw":"b"} yields a UserPwIdentity with id a and token
     * b.
     */
    private static AetherIdentity jsonToIdentity(JSONObject identity) {
        try {
            String type = identity.getString("idType");
            switch (type) {
                case "uid":
                    return new MasterIdentity( identity.getString("id") );
                case "pw":
                    return new UserPwIdentity( identity.getString("id"), identity.getString("pw") );
                case "fb":
                    return new FacebookIdentity( identity.getString("id"), identity.getString("token") );
                case "custom":
                    return new CustomIdentity( identity.getString("id") );
                default:
                    Log.w(LOG_TAG, "Unrecognized identity type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends POST /auth and routes both the success and the error path into
     * handleAuthenticateResult. Until onActivityCreated has set the device id, it re-posts itself
     * to the main handler every second with the same arguments.
     */
    @Override
    public void authenticate(final String apiKey, final String secret, final String[] services, final AetherIdentity identity) {
        if (mAdvertisingID == null) {
            Log.d(LOG_TAG, "AuthService is NOT READY. Rescheduling authentication attempt...");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "Retrying authentication...");
                    authenticate(apiKey, secret, services, identity);
                }
            }, 1000);
            return;
        }

        JSONObject payload = new JSONObject();

        try {
            payload.put("di", buildDeviceInfo());
            payload.put("ci", buildClientInfo(apiKey, secret));

            JSONArray serviceJSONArray = new JSONArray();
            // services must not be null; iterating a null array throws, and only JSONException is
            // caught here.
            for (String svc : services) {
                serviceJSONArray.put(svc);
            }
            payload.put("svc", serviceJSONArray);

            // Without an explicit identity, an account restored from preferences is identified by
            // its UID as a master identity; an explicit identity is used instead whenever one is
            // given.
            if (identity == null && mAccount != null) {
                payload.put("id", buildIdentityInfo(new MasterIdentity( mAccount.getUID() )) );
            }

            if (identity != null) {
                payload.put("id", buildIdentityInfo(identity) );
            }

        } catch (JSONException e) {
            // A JSON error is only logged, and the request is still sent with whatever the payload
            // holds so far.
            Log.e(LOG_TAG, "payload error", e);
        }

        AetherRequest request = new AetherRequest(Request.Method.POST, endpointURL + "/auth", payload,
                new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                        handleAuthenticateResult(response.getStatusCode(), response.getJSONObject(), apiKey, secret, services, identity);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An HTTP error body is parsed as JSON so that a 401 code can still
                        // trigger registration. A non-JSON body passes null data, and no network
                        // response at all becomes status 0, which is reported as a connection
                        // error.
                        if (error != null && error.networkResponse != null) {
                            try {
                                JSONObject jsonObject =
                                        new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                                handleAuthenticateResult(error.networkResponse.statusCode, jsonObject, apiKey, secret, services, identity);
                            } catch (JSONException e) {
                                handleAuthenticateResult(error.networkResponse.statusCode, null, apiKey, secret, services, identity);
                            }
                        } else {
                            handleAuthenticateResult(0, null, apiKey, secret, services, identity);
                        }
                    }
                });

        mRequestQueue.add(request);
    }

    /**
     * Needs a logged-in account. It sends PUT /auth/link with a type string and the identity's id
     * and token, authorized by the current JWT. On success the identity is added to the account
     * and listeners get onLinkIdentity. Without a login, listeners get onAuthenticationFailed with
     * code 200009 rather than a link failure.
     */
    @Override
    public void linkIdentity(final AetherIdentity linkedId) {
        if (mAccount != null && mAccount.isLoggedIn()) {
            JSONObject payload = new JSONObject();
            JSONObject data = new JSONObject();
            try {
                if (linkedId.getId() != null) {
                    data.put("id", linkedId.getId());
                }
                if (linkedId.getToken() != null) {
                    data.put("token", linkedId.getToken());
                }

                // Types not listed here, such as MASTER, are sent as "unknown".
                switch (linkedId.getType()) {
                    case USERPW:
                        payload.put("type", "pw");
                        break;
                    case CUSTOM:
                        payload.put("type", "custom");
                        break;
                    case FACEBOOK:
                        payload.put("type", "fb");
                        break;
                    default:
                        payload.put("type", "unknown");
                        break;
                }
                payload.put("data", data);

                AetherRequest request = new AetherRequest(Request.Method.PUT, endpointURL + "/auth/link", payload,
                        new Response.Listener<AetherResponse>() {
                            @Override
                            public void onResponse(AetherResponse response) {
                                mAccount.addIdentity(linkedId);
                                for (Listener l : mListeners) {
                                    l.onLinkIdentity();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                for (Listener l : mListeners) {
                                    // The error body is parsed inside the loop, once per listener.
                                    // Absent code, refId or msg fields default to 0 and empty
                                    // strings, and an unparsable body gives code 100001.
                                    if (error != null && error.networkResponse != null) {
                                        try {
                                            JSONObject json =
                                                    new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                                            int status = error.networkResponse.statusCode;
                                            int code = json.optInt("code", 0);
                                            String refId = json.optString("refId", "");
                                            String message = json.optString("msg", "");
                                            l.onLinkIdentityFailed(status, code, refId, message);
                                        } catch (JSONException jsone) {
                                            l.onLinkIdentityFailed(error.networkResponse.statusCode, 100001, "", "Error parsing error message");
                                        }
                                    } else {
                                        l.onLinkIdentityFailed(0, 1000003, "", "Unknown Error");
                                    }
                                }
                            }
                        });

                request.addHeader("Authorization", "Bearer " + mAccount.getToken().getJWT());
                mRequestQueue.add(request);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "payload error", e);
            }
        } else {
            for (Listener listener : mListeners) {
                listener.onAuthenticationFailed(0,200009, "", "Please login before linking identity.");
            }
        }
    }

    /**
     * Returns the account as it is, which may be null or hold an expired token. If the token is
     * missing or expired after an earlier success, it also starts the refresh task so a later tick
     * can re-authenticate.
     */
    @Override
    public AetherAccount getAccount() {
        if (mAccount == null || mAccount.getToken() == null || mAccount.getToken().isExpired()) {
            if (!mFirstRun) {
                startReauthTask();
            }
        }
        return mAccount;
    }

    @Override
    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Removes one trailing slash so that paths join cleanly: "base/" becomes "base", and "/auth"
     * then gives "base/auth". Only one slash is removed, and the log line appears only when one
     * was.
     */
    @Override
    public void overrideEndpoint(String url) {
        this.endpointURL = url;
        if (endpointURL.endsWith("/")) {
            this.endpointURL = endpointURL.substring(0, endpointURL.length() - 1);
            Log.i(LOG_TAG, "Endpoint Set: " + this.endpointURL);
        }
    }

    /**
     * Must be called before authenticate or linkIdentity reaches the send step.
     */
    @Override
    public void setRequestQueue(RequestQueue queue) {
        mRequestQueue = queue;
    }

    /**
     * Does its setup only for the first activity created, because mAppContext is set here and
     * never cleared. It reads the package name and version, restores a stored UID into an account
     * without a token, and then sets the device id that lets pending authenticate retries go
     * ahead.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (mAppContext != null) {
            return;
        }

        mAppContext = new WeakReference<>(activity.getApplicationContext());

        try {
            mAppId = activity.getPackageName();
            mVer = activity.getPackageManager().getPackageInfo(mAppId, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Error reading package version", e);
        }

        SharedPreferences sp = activity.getSharedPreferences("aether", Context.MODE_PRIVATE);
        if (sp.contains("aether-uid")) {
            AetherAccount account = new AetherAccount();
            account.setUID( sp.getString("aether-uid", null ) );
            mAccount = account;
        } else {
            mAccount = null;
        }

        // A fresh random UUID behind a fixed prefix, made once per instance of this service, so
        // the device id is not kept across process launches.
        mAdvertisingID = "NTRK#" + UUID.randomUUID().toString();
    }

    /**
     * Routes a result by status. Status 0 means no response and is reported as a connection error.
     * A 200 or 201 saves the credentials for refreshes and builds the account. A 401 with code
     * 200004 calls autoRegister, which repeats authenticate on success. Anything else is a
     * failure. Example: 401 with {"code":200004} leads to POST /auth/reg and then POST /auth
     * again.
     */
    private void handleAuthenticateResult(int status, JSONObject data, String apiKey, String secret, String[] services, AetherIdentity identity) {
        if (status == 0) {
            onAuthenticationFailed( status, null );
            return;
        }
        try {
            if (status == 201 || status == 200) {
                mApiKey = apiKey;
                mApiSecret = secret;
                mFirstRun = false;
                onAuthenticated(status, data);
            } else if (status == 401) {
                if (data != null && data.has("code") && data.getLong("code") == 200004) {
                    autoRegister(apiKey, secret, services, identity);
                } else {
                    onAuthenticationFailed(status, data);
                }
            } else {
                onAuthenticationFailed(status, data);
            }
        } catch (Exception e) {
            // Exceptions are only logged; listeners get no callback in that case.
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * POSTs only the signed client block to /auth/reg. Only a 201 re-runs authenticate with the
     * original arguments; any other status or error is reported as an authentication failure.
     */
    private void autoRegister(final String apiKey, final String secret, final String[] services, final AetherIdentity identity) {
        JSONObject payload = buildClientInfo(apiKey, secret);
        AetherRequest request = new AetherRequest(Request.Method.POST, endpointURL + "/auth/reg", payload,
                new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                        if (response.getStatusCode() == 201) {
                            authenticate(apiKey, secret, services, identity);
                        } else {
                            onAuthenticationFailed(response.getStatusCode(), response.getJSONObject());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            try {
                                JSONObject jsonObject =
                                        new JSONObject(new String(error.networkResponse.data, Charset.forName("UTF-8")));
                                onAuthenticationFailed(error.networkResponse.statusCode, jsonObject);
                            } catch (JSONException e) {
                                onAuthenticationFailed(0, null);
                            }
                        } else {
                            onAuthenticationFailed(0, null);
                        }
                    }
                });

        mRequestQueue.add(request);
    }

    /**
     * Runs on each refresh tick on the main thread. It takes the service names from the current
     * token and stops the task if there is no token. If the token has expired, it re-authenticates
     * with the saved credentials and no identity. It does nothing until the token reports
     * shouldReauth, and then sends PUT /auth with the current JWT.
     */
    private void refreshAuthentication() {
        try {
            AetherServiceInfo[] svc = mAccount != null && mAccount.getToken() != null ?
                    mAccount.getToken().getServices() :
                    new AetherServiceInfo[0];

            final List<String> services = new ArrayList<>();
            for (AetherServiceInfo info : svc) {
                services.add( info.getName() );
            }

            if (mAccount == null || mAccount.getToken() == null) {
                mReauthTask.cancel(false);
                mReauthTask = null;
                return;
            }

            if (mAccount.getToken().isExpired()) {
                Log.d(LOG_TAG, "Authentication Expired - Attempting to re-authentiate...");
                // Clearing the task before authenticating makes onAuthenticated see no task, so it
                // schedules a new loop and sends onAuthenticated instead of
                // onAuthenticationRenewed.
                mReauthTask.cancel(false);
                mReauthTask = null;

                authenticate(mApiKey, mApiSecret, services.toArray(new String[0]), (AetherIdentity) null);
                return;
            }

            if (!mAccount.getToken().shouldReauth()) {
                return;
            }
            JSONObject payload = new JSONObject();

            payload.put("di", buildDeviceInfo());
            payload.put("ci", buildClientInfo(mApiKey, mApiSecret));
            payload.put("svc", new JSONArray(services));

            AetherRequest request = new AetherRequest(Request.Method.PUT, endpointURL + "/auth", payload,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse response) {
                            // A successful renewal reaches onAuthenticated while the task is still
                            // set, so listeners get onAuthenticationRenewed; a 201 here would
                            // still replace the account.
                            handleAuthenticateResult(response.getStatusCode(), response.getJSONObject(), mApiKey, mApiSecret, services.toArray(new String[0]), null);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error != null && error.networkResponse != null) {
                                // The error body is ignored here, so listeners get only the status
                                // with code 0 and empty strings.
                                onAuthenticationFailed(error.networkResponse.statusCode, null);
                            } else {
                                onAuthenticationFailed(0, null);
                            }
                        }
                    });

            request.addHeader("Authorization", "bearer " + mAccount.getToken().getJWT());
            mRequestQueue.add(request);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Error", e);
        }
    }

    /**
     * Starts the ten-second refresh loop unless one exists; the first tick comes ten seconds after
     * the call. The scheduler thread only posts, so refreshAuthentication runs on the main thread.
     */
    private void startReauthTask() {
        if (mReauthTask != null)
            return;

        mReauthTask =
                mScheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshAuthentication();
                            }
                        });
                    }
                }, 10, 10, TimeUnit.SECONDS);
    }

    @Override
    public void registerPlugin(String id, Class<?> svcClass, Object plugin) {}

    /**
     * Returns this object so the host can register it for activity callbacks; onActivityCreated is
     * what makes authentication ready.
     */
    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        return this;
    }

    /**
     * Stops any refresh loop, then notifies every listener. Status 0 becomes code 1000003 with
     * "Connection Error.". Otherwise refId, code and msg are read from the body, and each stays
     * empty or 0 when it is absent or unreadable.
     */
    private void onAuthenticationFailed(int status, JSONObject data) {
        if (mReauthTask != null && !mReauthTask.isCancelled()) {
            mReauthTask.cancel(false);
            mReauthTask = null;
        }

        if (status == 0) {
            for (AuthService.Listener l : mListeners) {
                l.onAuthenticationFailed(status, 1000003, "", "Connection Error.");
            }
        } else {
            String refId = "";
            long code = 0;
            String message = "";

            if (data != null && data.has("refId")) {
                try {
                    refId = data.getString("refId");
                } catch (JSONException e) {}
            }

            if (data != null && data.has("code")) {
                try {
                    code = data.getLong("code");
                } catch (JSONException e) {}
            }

            if (data != null && data.has("msg")) {
                try {
                    message = data.getString("msg");
                } catch (JSONException e) {}
            }

            for (AuthService.Listener l : mListeners) {
                l.onAuthenticationFailed(status, code, refId, message);
            }
        }
    }

    /**
     * Expects the token in the tk field; a body without tk does nothing. A tk that
     * AetherToken.fromJWT rejects becomes a failure with code 1000002. A 201, or having no
     * account, creates an account from the token's UID and stores that UID. Otherwise only the
     * token is swapped. Listeners get onAuthenticated when a new loop starts and
     * onAuthenticationRenewed when one already runs.
     */
    private void onAuthenticated(int status, JSONObject data) {
        try {
            if (data != null && data.has("tk")) {
                AetherToken token = AetherToken.fromJWT( data.getString("tk") );
                if (token == null) {
                    JSONObject obj = new JSONObject();
                    obj.put("status", status);
                    obj.put("code", 1000002L);
                    obj.put("msg", "Expected UserToken. Got: " + data.getString("tk"));

                    onAuthenticationFailed(status, obj);
                    return;
                }

                if (status == 201 || mAccount == null) {
                    mAccount = new AetherAccount();
                    mAccount.setUID(token.getUID());
                    mAccount.setToken(token);
                    // mAppContext has been set by now, because authenticate only sends after
                    // onActivityCreated has run; the stored UID is what the next activity creation
                    // restores.
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE)
                            .edit()
                            .remove("aether-uid")
                            .putString("aether-uid", mAccount.getUID())
                            .apply();
                } else {
                    mAccount.setToken(token);
                }

                if (mReauthTask == null) {
                    mReauthTask = mScheduler.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAuthentication();
                                }
                            });
                        }
                    }, 10, 10, TimeUnit.SECONDS);

                    for (Listener l : mListeners) {
                        l.onAuthenticated(mAccount);
                    }
                } else {
                    for (Listener l : mListeners) {
                        l.onAuthenticationRenewed(mAccount);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Error", e);
        }
    }

    /**
     * Turns an identity into the server's form. USERPW sends its token as the pw field, and MASTER
     * sends only the uid as its id.
     */
    private JSONObject buildIdentityInfo(AetherIdentity identity) {
        JSONObject objectInfo = new JSONObject();
        try {
            switch (identity.getType()) {
                case CUSTOM:
                    objectInfo.put("type", "svc");
                    Log.w(LOG_TAG, "Service Specific Identities are not yet implemented.");
                    break;
                case FACEBOOK:
                    objectInfo.put("type", "fb");
                    objectInfo.put("id", identity.getId());
                    objectInfo.put("token", identity.getToken());
                    break;
                case USERPW:
                    objectInfo.put("type", "pw");
                    objectInfo.put("id", identity.getId());
                    objectInfo.put("pw", identity.getToken());
                    break;
                case MASTER:
                    objectInfo.put("type", "uid");
                    objectInfo.put("id", identity.getId());
                    break;
                default:
                    Log.w(LOG_TAG, "Service type not recognized.");
                    break;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "buildIdentityInfo() error", e);
        }

        return objectInfo;
    }

    /**
     * Builds the model, an os string such as "Android OS API-30" for SDK 30, and the device id
     * once it is set.
     */
    private JSONObject buildDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {

            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("os", "Android OS API-" + Build.VERSION.SDK_INT);
            if (mAdvertisingID != null) {
                deviceInfo.put("id", this.mAdvertisingID);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "buildDeviceInfo() error", e);
        }
        return deviceInfo;
    }

    /**
     * Signs apiKey + package name + version + a fresh salt with HMAC-SHA1 keyed by the secret. The
     * salt is sent as s and the version as v, so the signature can be recomputed. Example: key K,
     * package p, version 1.0 and salt S sign the string "Kp1.0S". On a crypto or JSON error, the
     * returned object is partly or fully empty.
     */
    private JSONObject buildClientInfo(String apiKey, String secret) {
        String salt = shortUUID();
        String sig = apiKey + mAppId + mVer + salt;

        JSONObject clientInfo = new JSONObject();

        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init( new SecretKeySpec( secret.getBytes(), "HmacSHA1" ) );
            mac.update(sig.getBytes());
            byte[] raw = mac.doFinal();
            // HMAC-SHA1 gives 20 bytes, so this is 40 lowercase hex characters.
            String sha = HexConverter.bytesToHex(raw).toLowerCase();

            clientInfo.put("apiKey", apiKey);
            clientInfo.put("sig", sha);
            clientInfo.put("sdk", AetherSDK.VERSION);
            clientInfo.put("s", salt);
            clientInfo.put("v", mVer);
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "Can't find HmacSHA1 algorithm on this platform. Aether platform requires this to function.", e);
        } catch (InvalidKeyException e) {
            Log.e(LOG_TAG, "Invalid secret key.", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON error", e);
        }

        return clientInfo;
    }

    /**
     * Packs the 128 random UUID bits into 16 bytes and Base64-encodes them. 16 bytes give 24
     * characters, the last two being "=" padding, so 22 characters remain, with "+" and "/"
     * replaced by "." and ":".
     */
    private String shortUUID() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
                .replace('+', '.')
                .replace('/', ':')
                .replace("=", "");
    }
}

/*
 * Stand-in for the Aether back end (sign-in, mediation and telemetry server), which can't be had:
 * a small HTTP server on a loopback port that keeps its accounts in memory and answers what the
 * SDK sends. Point the SDK at it with AuthService.overrideEndpoint(backend.url()). The mediation
 * answers come from the data file stubs/host/aether-backend.json.
 */
package com.dordenix.aether.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AetherBackend {
    /** Seconds a token stays valid. */
    public volatile long tokenLifetime = 3600;
    /** Each request as "METHOD path", and for /mediation " key", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Each telemetry event received, {"k": ..., "v": ...}. */
    public final List<JSONObject> telemetry = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final HttpServer mServer;
    private final JSONObject mData;
    private final byte[] mSigningKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private final Set<String> mApiKeys = new HashSet<>();
    private final Set<String> mAccounts = new HashSet<>();
    // "type:id" of a linked identity -> {uid, token}
    private final Map<String, String[]> mIdentities = new HashMap<>();
    // token -> uid
    private final Map<String, String> mSessions = new HashMap<>();
    private int mRefIds = 0;

    public AetherBackend() throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/aether-backend.json")), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object[] answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(route + (request.has("key") ? " " + request.getString("key") : ""));
            String uid = sessionOf(exchange.getRequestHeaders().getFirst("Authorization"));
            synchronized (this) {
                answer = answer(route, request, uid);
            }
        } catch (JSONException e) {
            answer = reply(400, new JSONObject());
        }
        byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] answer(String route, JSONObject request, String uid) throws JSONException {
        // Only signing in and registering an app key go without a session.
        if (uid == null && !route.equals("POST /auth") && !route.equals("POST /auth/reg")) {
            return error(401, 200001, "Invalid session.");
        }
        switch (route) {
            case "POST /auth/reg":
                mApiKeys.add(request.getString("apiKey"));
                return reply(201, new JSONObject());
            case "POST /auth":
                return signIn(request);
            case "PUT /auth":
                return reply(200, tokenReply(uid, request));
            case "PUT /auth/link":
                return link(uid, request);
            case "POST /mediation":
                return mediation(request.getString("key"));
            case "POST /telemetry":
                telemetry.add(request);
                return reply(200, new JSONObject());
            default:
                return error(404, 100004, "Not found.");
        }
    }

    private Object[] signIn(JSONObject request) throws JSONException {
        if (!mApiKeys.contains(request.getJSONObject("ci").optString("apiKey"))) {
            return error(401, 200004, "Unknown application key.");
        }
        JSONObject id = request.optJSONObject("id");
        if (id == null) {
            String uid = UUID.randomUUID().toString();
            mAccounts.add(uid);
            return reply(201, tokenReply(uid, request));
        }
        String type = id.getString("type");
        if (type.equals("uid")) {
            return mAccounts.contains(id.optString("id")) ?
                    reply(200, tokenReply(id.getString("id"), request)) : error(401, 200005, "Unknown account.");
        }
        String[] linked = mIdentities.get(type + ":" + id.optString("id"));
        boolean passwordMatches = !type.equals("pw") || (linked != null && linked[1].equals(id.optString("pw")));
        if (linked == null || !passwordMatches) {
            return error(401, 200006, "Invalid credentials.");
        }
        return reply(200, tokenReply(linked[0], request));
    }

    private Object[] link(String uid, JSONObject request) throws JSONException {
        JSONObject data = request.getJSONObject("data");
        String key = request.getString("type") + ":" + data.optString("id");
        String[] linked = mIdentities.get(key);
        if (linked != null && !linked[0].equals(uid)) {
            return error(409, 200010, "Identity is linked to another account.");
        }
        mIdentities.put(key, new String[] {uid, data.optString("token")});
        return reply(200, new JSONObject());
    }

    private Object[] mediation(String key) throws JSONException {
        if (key.equals("providers")) {
            return reply(200, mData.getJSONArray("providers"));
        }
        JSONObject placements = mData.getJSONObject("placements");
        if (!placements.has(key)) {
            return error(404, 300001, "Placement " + key + " not found.");
        }
        return reply(200, placements.getJSONArray(key));
    }

    /** A new session for uid, with the services asked for that this server has. */
    private JSONObject tokenReply(String uid, JSONObject request) throws JSONException {
        JSONArray asked = request.optJSONArray("svc");
        JSONArray services = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            String name = asked.getString(i);
            if (name.equals("mediation") || name.equals("telemetry")) {
                services.put(new JSONObject().put("svc", name).put("uid", uid)
                        .put("url", name.equals("mediation") ? url() + "/" : url() + "/telemetry"));
            }
        }
        String session = UUID.randomUUID().toString();
        JSONObject payload = new JSONObject()
                .put("uid", uid)
                .put("tk", session)
                .put("exp", System.currentTimeMillis() / 1000 + tokenLifetime)
                .put("svc", services.toString());
        String unsigned = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode(payload.toString());
        String jwt = unsigned + "." + sign(unsigned);
        mSessions.put(jwt, uid);
        return new JSONObject().put("tk", jwt);
    }

    private String sessionOf(String authorization) {
        if (authorization == null || !authorization.toLowerCase().startsWith("bearer ")) {
            return null;
        }
        synchronized (this) {
            return mSessions.get(authorization.substring("bearer ".length()));
        }
    }

    private static String encode(String text) {
        return Base64.getEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSigningKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A status and a body, a JSONObject or a JSONArray. */
    private static Object[] reply(int status, Object body) {
        return new Object[] {status, body};
    }

    private Object[] error(int status, long code, String msg) throws JSONException {
        return reply(status, new JSONObject().put("code", code).put("refId", "ref-" + (++mRefIds)).put("msg", msg));
    }

    /** Lets this app key sign in without registering first. */
    public synchronized void registerApiKey(String apiKey) {
        mApiKeys.add(apiKey);
    }
}

/*
 * Static helpers shared by the Unity listeners. A process-wide game object name decides whether
 * messages are sent, and converters turn accounts into JSON text and mediation errors into
 * pipe-separated text.
 */
package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.dordenix.aether.plugin.auth.AetherIdentityType;
import com.dordenix.aether.plugin.mediation.MediationError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AetherSDKBridge {

	/**
	 * Null until setGameObjectName runs, and the listeners send nothing while it is null.
	 */
	private static String sGameObjectName = null;

	public static void setGameObjectName(String name) {
		sGameObjectName = name;
	}

	public static String getGameObjectName() {
		return sGameObjectName;
	}

	/**
	 * Maps each identity to a JSON object tagged by idType. Types without a case, or a JSON
	 * failure, give null, which serializeAccount skips.
	 */
	private static JSONObject identityToJson(AetherIdentity id) {

		AetherIdentityType type = id.getType();

		JSONObject jsonObj = new JSONObject();

		try {
			switch (type) {
			case MASTER: {
				jsonObj.put("idType", "uid");
				jsonObj.put("uid", id.getId());
				break;
			}
			case USERPW: {
				jsonObj.put("idType", "pw");
				jsonObj.put("uid", id.getId());
				jsonObj.put("pw", id.getToken());
				break;
			}
			case FACEBOOK: {
				jsonObj.put("idType", "fb");
				jsonObj.put("uid", id.getId());
				jsonObj.put("token", id.getToken());
				break;
			}
			case CUSTOM: {
				jsonObj.put("idType", "custom");
				jsonObj.put("uid", id.getId());
				jsonObj.put("token", id.getToken());
				break;
			}
			default:
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return jsonObj;
	}

	/**
	 * Null input, or text that isn't a valid JSON object, gives null.
	 */
	public static JSONObject stringToJSONObject(String json) {
		if (json == null) {
			return null;
		}

		JSONObject result = null;
		try {
			result = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Produces {"uid":...,"ids":[...]}, leaving unmappable identities out of ids, or returns null
	 * if building the JSON fails.
	 */
	public static String serializeAccount(AetherAccount acc) {

		try {
			JSONObject accountData = new JSONObject();
			accountData.put("uid", acc.getUID());

			List<AetherIdentity> identities = acc.getIdentities();
			JSONArray jsonIds = new JSONArray();

			for (AetherIdentity id : identities) {

				JSONObject jsonId = identityToJson(id);

				if (jsonId != null) {
					jsonIds.put(jsonId);
				}
			}

			accountData.put("ids", jsonIds);

			return accountData.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String packMediationError(MediationError error) {
		// Null refId and msg become empty, e.g. status 0, code 8, no refId and message Placement
		// not found. pack to 0|8||Placement not found.
		String refId = error.getRefId() == null ? "" : error.getRefId();
		String msg = error.getMsg() == null ? "" : error.getMsg();
		return Integer.toString(error.getStatusCode()) + "|" + Long.toString(error.getErrCode()) + "|" + refId + "|" + msg;
	}
}

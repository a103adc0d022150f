package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;

import java.lang.reflect.Method;

public class AuthServiceListener implements AuthService.Listener {

	@Override
	public void onAuthenticated(AetherAccount acc) {
		try {
			String gameObjectName = AetherSDKBridge.getGameObjectName();

			if (gameObjectName != null) {
				// The class is looked up on every call. When the Unity player class isn't present,
				// forName throws and the catch only prints it.
				Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
				Method UnitySendMessage = unityPlayer.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
				// UnitySendMessage is static, so invoke gets a null receiver. A null from
				// serializeAccount ends up as the text null.
				UnitySendMessage.invoke(null, gameObjectName, "dispatch", "auth://onAuthenticated#" + AetherSDKBridge.serializeAccount(acc));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAuthenticationRenewed(AetherAccount acc) {
		try {

			String gameObjectName = AetherSDKBridge.getGameObjectName();

			if (gameObjectName != null) {
				Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
				Method UnitySendMessage = unityPlayer.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
				UnitySendMessage.invoke(null, gameObjectName, "dispatch", "auth://onAuthenticationRenewed#" + AetherSDKBridge.serializeAccount(acc));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAuthenticationFailed(int statusCode, long errCode, String refId, String msg) {
		try {

			String gameObjectName = AetherSDKBridge.getGameObjectName();

			if (gameObjectName != null) {
				Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
				Method UnitySendMessage = unityPlayer.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
				UnitySendMessage.invoke(null, gameObjectName, "dispatch",
						"auth://onAuthenticationFailed#" + Integer.toString(statusCode) + "|" + Long.toString(errCode) + "|" + refId + "|" + msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLinkIdentity() {
		try {
			String gameObjectName = AetherSDKBridge.getGameObjectName();
			if (gameObjectName != null) {
				Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
				Method UnitySendMessage = unityPlayer.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
				// This event has no payload and no # separator.
				UnitySendMessage.invoke(null, gameObjectName, "dispatch", "auth://onLinkIdentity");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLinkIdentityFailed(int statusCode, long errCode, String refId, String msg) {
		try {

			String gameObjectName = AetherSDKBridge.getGameObjectName();

			if (gameObjectName != null) {
				Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
				Method UnitySendMessage = unityPlayer.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
				// Uses the same statusCode|errCode|refId|msg payload as onAuthenticationFailed.
				UnitySendMessage.invoke(null, gameObjectName, "dispatch",
						"auth://onLinkIdentityFailed#" + Integer.toString(statusCode) + "|" + Long.toString(errCode) + "|" + refId + "|" + msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Stand-in for Unity's UnityPlayer, the engine that hosts the bridge: UnitySendMessage prints the
 * message it would deliver to the game object.
 */
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}

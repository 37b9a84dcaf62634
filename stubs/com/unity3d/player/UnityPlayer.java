package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which the game supplies. A message to the game is
 * logged under the tag "Unity" as gameObject.method(message), so a run shows each one.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}

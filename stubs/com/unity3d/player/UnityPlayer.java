// Stand-in for the Unity engine's player, which can't be had here: a message to the game is logged
// under the tag "Unity", so that what the game was told can be read back.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}

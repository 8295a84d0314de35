// Stand-in for the Unity engine, which is not rebuilt here: UnitySendMessage only logs, under the
// tag "UnityPlayer", what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String object, String method, String text) {
		Log.i("UnityPlayer", object + "." + method + " " + text);
	}
}

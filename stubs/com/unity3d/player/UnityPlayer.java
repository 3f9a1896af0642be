// Stand-in for the Unity engine's UnityPlayer (an engine; not rebuilt here). It only logs each
// message that Unity's scripts would receive, under the tag "Unity", as "object | method | argument".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String object, String method, String argument) {
		Log.i("Unity", object + " | " + method + " | " + argument);
	}
}

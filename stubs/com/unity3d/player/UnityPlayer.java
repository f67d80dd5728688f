// Stand-in for Unity's com.unity3d.player.UnityPlayer, which no registry serves: the Unity engine is
// not rebuilt here. It only logs what Unity would receive, so that a run shows each message.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Test job07 matches this tag and the comma-joined gameObject, methodName and message
        // text, so a format change breaks it.
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}

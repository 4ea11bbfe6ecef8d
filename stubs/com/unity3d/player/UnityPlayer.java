// Stand-in for Unity's UnityPlayer, the engine, which is not rebuilt here: UnitySendMessage logs
// what Unity's scripts would have received, under the tag "Unity", so that a run can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}

// Stand-in for Unity's UnityPlayerActivity, the engine's host activity, which is not rebuilt here:
// a plain Activity, so that MainUnityActivity runs in Robolectric without the Unity player.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

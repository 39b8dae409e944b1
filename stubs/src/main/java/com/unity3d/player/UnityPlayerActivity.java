// Stand-in for Unity's UnityPlayerActivity (the Unity engine, a host program not rebuilt here):
// a plain Activity, so that the plug-in's activity can be started without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

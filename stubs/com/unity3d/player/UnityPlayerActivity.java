/*
 * Stand-in for Unity's player activity, in which a Unity game runs: a plain Activity, so that the
 * plugin's activity has its parent. Unity itself is not part of this project.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which the game supplies. It adds nothing to
 * Activity, so BelmetixUnityActivity runs as a plain activity here.
 */
public class UnityPlayerActivity extends Activity {
}

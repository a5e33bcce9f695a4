// Stand-in for the CrashSight SDK's CrashSightPlatform (the SDK is not part of this build): the
// platform's activity is the Unity player's current activity.
package com.dravovik.crashsight.core.api;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class CrashSightPlatform {
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }
}

package com.dalrizo.soc;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity player activity. onUnityDeviceInfo is the hook through which the game hands
 * over its device info; subclasses decide what to do with it.
 */
public class SocUnityPlayerActivity extends UnityPlayerActivity {

    protected void onUnityDeviceInfo(String message) {
    }
}

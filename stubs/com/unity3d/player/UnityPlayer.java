// Stand-in for the Unity engine's UnityPlayer (the engine is not part of this build): it holds the
// current activity and records the messages that the game's scripts would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every UnitySendMessage call as {gameObject, method, message}, oldest first. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, method, message});
        }
    }
}

// Stand-in for the Unity engine's UnityPlayerActivity (the engine is not part of this build): it
// makes itself the current activity as soon as it is attached and builds the Unity command line
// through updateUnityCommandLineArguments in onCreate; no player is rendered.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    private String unityCommandLine;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unityCommandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    /** The command line the engine would start with. */
    public String getUnityCommandLine() {
        return unityCommandLine;
    }
}

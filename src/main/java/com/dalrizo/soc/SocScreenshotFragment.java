/*
 * Headless fragment that gets the user's screen-capture consent for the shared SocScreenshotTool
 * and passes its own lifecycle on to it. onAttach keeps the host activity. onActivityCreated opens
 * the system consent screen with request code 5050. An approved result hands the consent Intent to
 * the tool, which starts the capture service. Pause and resume set the tool's paused flag, and
 * onDestroy reports this instance so the tool can tell its current fragment from one it has
 * already replaced.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

public class SocScreenshotFragment extends Fragment
{
    public static final int permissionRequestCode = 5050;

    private Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast assumes the host is an Activity. The activity is kept for the system-service
        // lookup in onActivityCreated.
        activity = (Activity) context;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SocScreenshotTool.getInstance().onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SocScreenshotTool.getInstance().onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.i("SocScreenShot","SocScreenshotFragment onDestroy");
        // Destroying the tool's current fragment shuts the whole tool down through stop().
        SocScreenshotTool.getInstance().onFragmentDestroy(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.i("SocScreenShot","SocScreenshotFragment onStop");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.i("SocScreenShot","SocScreenshotFragment onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        Log.i("SocScreenShot","SocScreenshotFragment 1");
        if (activity != null)
        {
            Log.i("SocScreenShot","SocScreenshotFragment 2");
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Log.i("SocScreenShot","SocScreenshotFragment 3");
            if (mediaProjectionManager != null)
            {
                Log.i("SocScreenShot","SocScreenshotFragment startActivityForResult");
                // The answer arrives in onActivityResult below, matched against
                // permissionRequestCode.
                startActivityForResult(
                        mediaProjectionManager.createScreenCaptureIntent(), permissionRequestCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("SocScreenShot","SocScreenshotFragment onActivityResult");

        // A refused or cancelled request passes nothing on, so the tool never gets a projection
        // and no frames arrive.
        if (requestCode == permissionRequestCode && resultCode == Activity.RESULT_OK)
        {
            SocScreenshotTool.getInstance().onPermissionGrantedFromFragment(data);
        }
    }
}

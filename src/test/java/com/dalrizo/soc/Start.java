/*
 * Runs the app's launcher activity as the manifest declares it and prints what start-up set: the
 * crash reporter's settings, the UnityPlayer command line, and the screenshot listener and
 * permission state. The launch intent comes from the package manager, so a different launcher in
 * the manifest is picked up without editing the code.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dravovik.crashsight.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, as Android does it here: the manifest's launcher activity is resolved and
 * taken through create, start, resume, pause, stop and destroy. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launcher activity: " + launcher.getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        SocMainActivity activity = (SocMainActivity) controller.get();
        System.out.println("CrashSight: url=" + CrashReport.getServerUrl() + " appId=" + CrashReport.getAppId()
                + " version=" + CrashReport.getAppVersion());
        System.out.println("Unity command line:" + activity.getUnityCommandLine());
        System.out.println("screenshot listener running: " + activity.isHasScreenShotListener
                + ", permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        controller.pause().stop().destroy();
        System.out.println("lifecycle: created, started, resumed, paused, stopped, destroyed");
    }
}

// Stand-in for the GCloud plug-in host's GCloudAppLifecycle (the GCloud SDK is not part of this
// build): creates each named observer class that exists and forwards every lifecycle call to the
// observer's method of the same name and parameters, where it has one.
package com.gcore.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    private final List<Object> observers = new ArrayList<>();

    public void addObserverByName(String className) {
        try {
            Object observer = Class.forName(className).getDeclaredConstructor().newInstance();
            synchronized (observers) {
                observers.add(observer);
            }
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "no lifecycle observer " + className);
        }
    }

    private void forward(String name, Class<?>[] types, Object... args) {
        List<Object> current;
        synchronized (observers) {
            current = new ArrayList<>(observers);
        }
        for (Object observer : current) {
            try {
                Method m = observer.getClass().getMethod(name, types);
                m.invoke(observer, args);
            } catch (NoSuchMethodException e) {
                // the observer does not listen to this call
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, name + " failed in " + observer.getClass().getName(), e);
            }
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        forward("onCreate", new Class<?>[]{Activity.class, Bundle.class}, activity, savedInstanceState);
    }

    public void onStart() {
        forward("onStart", new Class<?>[0]);
    }

    public void onResume() {
        forward("onResume", new Class<?>[0]);
    }

    public void onPause() {
        forward("onPause", new Class<?>[0]);
    }

    public void onStop() {
        forward("onStop", new Class<?>[0]);
    }

    public void onDestroy() {
        forward("onDestroy", new Class<?>[0]);
    }

    public void onRestart() {
        forward("onRestart", new Class<?>[0]);
    }

    public void onNewIntent(Intent intent) {
        forward("onNewIntent", new Class<?>[]{Intent.class}, intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        forward("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        forward("onRequestPermissionsResult", new Class<?>[]{int.class, String[].class, int[].class},
                requestCode, permissions, grantResults);
    }
}

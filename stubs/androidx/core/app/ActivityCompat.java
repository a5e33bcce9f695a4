// Stand-in for androidx.core's ActivityCompat (androidx.core is not served here): hands on to
// Android's own Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

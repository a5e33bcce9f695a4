// Stand-in for androidx.core's ContextCompat (androidx.core is not served here): hands on to
// Android's own Context.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

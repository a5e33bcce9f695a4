/*
 * connect makes a connected NetworkInfo of the given type and subtype the active one, and attaches
 * capabilities with the given transport to the active Network. Code reading either NetworkInfo or
 * NetworkCapabilities then sees the same connection.
 */
package testsupport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** Sets the network Android reports as active, for the tests. */
public class Networks {
    public static void connect(Context context, int type, int subtype, int transport) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadow.setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }
}

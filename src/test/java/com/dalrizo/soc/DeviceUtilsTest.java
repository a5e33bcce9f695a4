/*
 * Tests DeviceUtils' screen queries: the layout size name follows the configured screen size
 * qualifier, and three diagonal sizes in inches come from a display set up with known density,
 * sizes and supported modes.
 */
package com.dalrizo.soc;

import android.app.Application;
import android.view.Display;

import com.dalrizo.deviceutils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @Test
    public void screenLayoutSizes() {
        Application app = RuntimeEnvironment.getApplication();
        String[] sizes = {"small", "normal", "large", "xlarge"};
        for (String size : sizes) {
            RuntimeEnvironment.setQualifiers(size);
            assertEquals(size, DeviceUtils.GetScreenLayout(app));
        }
    }

    @Test
    public void inchesOnKnownDisplay() {
        // At 400 dpi the app area 1080x2340 is 2.7 by 5.85 inches, the real size 1080x2400 is 2.7
        // by 6.0, and the largest mode 1440x3200 is 3.6 by 8.0.
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setXdpi(400f);
        shadowOf(display).setYdpi(400f);
        shadowOf(display).setWidth(1080);
        shadowOf(display).setHeight(2340);
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(2400);
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(0).setWidth(720).setHeight(1600).setRefreshRate(60f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(1440).setHeight(3040).setRefreshRate(60f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(1440).setHeight(3200).setRefreshRate(60f).build());
        Application app = RuntimeEnvironment.getApplication();
        // GetScreenInches is expected to use the app size, GetScreenInchesNew the real size, and
        // GetPhysicalScreenSize the largest supported mode rather than the current one.
        assertEquals(Math.hypot(2.7, 5.85), DeviceUtils.GetScreenInches(app), 0.001);
        assertEquals(Math.hypot(2.7, 6.0), DeviceUtils.GetScreenInchesNew(app), 0.001);
        assertEquals(Math.hypot(3.6, 8.0), DeviceUtils.GetPhysicalScreenSize(app), 0.001);
    }
}

/*
 * Checks that two SessionManager instances initialised in one app share a UUID that is not "NA"
 * but get different session ids, and that each initSession posts initNativeSession to
 * TApmNativeHelper.
 */
package com.valneria.apm.portal;

import android.content.Context;

import com.valneria.apm.jni.TApmNativeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    @Test
    public void sessionsKeepOneUuidAndStartTheNativeSession() {
        Context app = RuntimeEnvironment.getApplication();
        TApmNativeHelper.calls.clear();
        SessionManager first = new SessionManager();
        first.initSession(app, "app1", "store", "com.dalrizo.soc", 1, "Unity");
        SessionManager second = new SessionManager();
        second.initSession(app, "app1", "store", "com.dalrizo.soc", 1, "native");

        assertNotEquals("NA", first.getUuidString());
        assertEquals(first.getUuidString(), second.getUuidString());
        assertNotEquals(first.getSessionId(), second.getSessionId());
        Object[] unity = TApmNativeHelper.calls.get(0);
        Object[] other = TApmNativeHelper.calls.get(1);
        assertEquals("initNativeSession", unity[0]);
        // Argument 6 of the native call is 0 for the engine name "Unity" and 8 for "native".
        // Argument 11 carries the shared UUID, and argument 12 is equal in both calls.
        assertEquals(0, unity[6]);
        assertEquals(8, other[6]);
        assertEquals(first.getUuidString(), unity[11]);
        assertEquals(unity[12], other[12]);
    }
}

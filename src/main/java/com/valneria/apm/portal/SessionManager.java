/*
 * Holds one process-wide session. initSession records the app details, stamps a start time, a
 * random salt and a fresh session id, and loads or creates a device UUID kept in private
 * preferences. It then passes everything to native code in one call. The ready flag is separate
 * and changes only through markReady.
 */
package com.valneria.apm.portal;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.apm.jni.TApmNativeHelper;

import java.util.Random;
import java.util.UUID;

public class SessionManager {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile  SessionManager instance;

    private long startTime = 0; // ms
    private long uuidHigh = 0;
    private long uuidLow = 0;
    private String sessionId = "";
    private String uuidString = "";
    private String appId = "";
    private String appChannel = "";
    private String packageName = "";
    private int platform = 0;
    private int sdkType = 0;
    private int randomSalt = 0;

    private boolean ready = false;

    /**
     * Resets to NA and zeros first, so a null preferences object leaves those defaults. A stored
     * UUID is reused only when both halves are nonzero and the string is not NA. Otherwise a new
     * random UUID replaces all three values, which keeps the halves and the string in agreement
     * across launches.
     */
    private void loadOrCreateUuid(Context context) {
        uuidString = "NA";
        uuidHigh = 0;
        uuidLow = 0;
        SharedPreferences sp = context.getSharedPreferences("tri_cfg", Context.MODE_PRIVATE);
        if (sp == null) return;

        uuidHigh = sp.getLong("tri_uuid_high", 0);
        uuidLow = sp.getLong("tri_uuid_low", 0);
        uuidString = sp.getString("tri_uuid_str", "NA");

        if (uuidHigh == 0 || uuidLow == 0 || "NA".equals(uuidString)) {
            UUID uuid = UUID.randomUUID();
            uuidHigh = uuid.getMostSignificantBits();
            uuidLow = uuid.getLeastSignificantBits();
            uuidString = uuid.toString();
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putLong("tri_uuid_high", uuidHigh);
                editor.putLong("tri_uuid_low", uuidLow);
                editor.putString("tri_uuid_str", uuidString);
                // commit writes synchronously, so the UUID is stored before initSession sends it
                // to native code.
                editor.commit();
            }
        }
    }

    public static SessionManager getInstance(){
        if(instance==null){
            synchronized (SessionManager.class){
                if(instance==null){
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    public void markReady(){
        ready = true;
    }

    public void initSession(Context context, String appId, String appChannel, String packageName, int platform, String tag){
        this.appId = appId;
        startTime = System.currentTimeMillis();
        randomSalt = new Random().nextInt();
        sessionId = UUID.randomUUID().toString();
        loadOrCreateUuid(context);
        this.appChannel = appChannel;
        this.packageName = packageName;
        this.platform = platform;
        // SDK type defaults to 8. A tag equal to the literal below, ignoring case, selects 0
        // instead, and a null tag keeps 8.
        sdkType = 8;
        if("unity".equalsIgnoreCase(tag)){
            sdkType = 0;
        }

        // Must follow loadOrCreateUuid, which sets the UUID values sent here. The start time goes
        // in whole seconds, so 1700000000123 ms becomes 1700000000.
        TApmNativeHelper.initNativeSession(this.appId, 821,
                "8.0.18.2.2.15", this.packageName, this.platform,
                sdkType, (int)(startTime/1000L), randomSalt,
                this.appChannel, sessionId, uuidString, uuidHigh, uuidLow,
                20230817);
    }


    public String getSessionId(){
        return sessionId;
    }

    public String getUuidString(){
        return uuidString;
    }

    public boolean isReady(){
        return ready;
    }

}

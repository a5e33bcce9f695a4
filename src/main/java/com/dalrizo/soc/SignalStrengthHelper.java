/*
 * Tracks the phone's GSM signal as a level from 0 to 4. Creating an instance registers a listener
 * with the telephony service. Each GSM callback stores a new level in a static field, so every
 * instance shares one value, which stays 0 until the first GSM reading.
 */
package com.dalrizo.soc;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class SignalStrengthHelper {
    private TelephonyManager telephonyManager;
    private SignalStrengthListener signalStrengthListener;
    /**
     * Written by the listener and read statically; a non-GSM reading leaves the last value in
     * place.
     */
    private static int signalLevel;
    SignalStrengthHelper(Context context){
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        signalStrengthListener = new SignalStrengthListener();
        //开始监听
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
    public void stopSignalStrengthMonitoring() {
        if (telephonyManager != null && signalStrengthListener != null) {
            telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
        }
    }
    public static int getSignalLevel(){
        return signalLevel;
    }
    private int calculateSignalLevel(int asu) {
        /*
         Maps a GSM asu value (0~31, 99 = unknown) to a level:
        NONE_OR_UNKNOWN = 0
        POOR = 1
        MODERATE = 2
        GOOD = 3
        GREAT = 4
        */
        int level = 2;
        // Tested first, so anything at or below 2 is level 0. Asu 6 misses every branch and keeps
        // the default 2; asu 4 reaches the last branch and becomes 1.
        if (asu <= 2 || asu == 99) {
            level = 0;
        } else if (asu >= 12) {
            level = 4;
        } else if (asu >= 8) {
            level = 3;
        } else if (asu < 5) {
            level = 1;
        }
        return level;
    }

    private class SignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (signalStrength.isGsm()) {
                int gsmAsu = signalStrength.getGsmSignalStrength();
                // 99 becomes -1, which the mapping sends to level 0 through its "asu <= 2" test.
                int asu = (gsmAsu == 99) ? -1 : gsmAsu;
                signalLevel = calculateSignalLevel(asu);
            }
        }
    }
}

/*
 * Labels the active network and derives a coarse signal level and the operator name from Android
 * system services. getNetworkType produces the label: on API 23 and later it reads transport
 * capabilities and splits cellular by generation, while on older versions it reports only "WiFi",
 * "Mobile" or "Unknown". getNetWorkSingnalStrength uses that label to choose between bucketing the
 * Wi-Fi RSSI with wifiSignalLevel and calling SignalStrengthHelper.getSignalLevel.
 */
package com.dalrizo.soc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class NetworkHelper {

    public static int getNetWorkSingnalStrength(Context context)
    {

        String networkType = getNetworkType(context);


        // Only the labels "WiFi" and "Mobile" get a measured level; every other label, including
        // the generation labels returned on API 23 and later, yields 0.
        if("WiFi".equals(networkType)){
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);  //获取WiFi的管理者
            // If no WifiManager is available, rssi stays 0, which wifiSignalLevel maps to 2.
            int rssi = 0;
            if (wifiManager != null) {
                rssi = wifiManager.getConnectionInfo().getRssi();
            }
            return wifiSignalLevel(rssi);

        }else if ("Mobile".equals(networkType)){
            return SignalStrengthHelper.getSignalLevel();
        }
        else{
            return 0;
        }
    }


    public static String getNetWorkOperatorName(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returned as is when there is no TelephonyManager or the lookup throws.
        String operatorName = "Unknown";
        if (telephonyManager != null){
            try
            {
                operatorName = telephonyManager.getNetworkOperatorName();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return operatorName;
    }


    public static String getNetworkType(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        // This is -1 when there is no active network; it matches no case below, so a cellular
        // network then reads as "Unknown".
        int networkSubtype = activeNetworkInfo != null ? activeNetworkInfo.getSubtype() : -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                return "Unknown";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "WiFi";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {

                // The generation comes from the older NetworkInfo subtype, so for example
                // NETWORK_TYPE_LTE gives "4G" and NETWORK_TYPE_EDGE gives "2G".
                switch (networkSubtype) {
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4G";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";
                    default:
                        return "Unknown";
                }
            } else {
                return "Unknown";
            }
        } else {

            // Below API 23, only a connected network is classified, by its connection type and
            // never by generation.
            if (activeNetworkInfo == null
                    || !activeNetworkInfo.isConnected()) {
                return "Unknown";
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WiFi";
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile";
            } else {
                return "Unknown";
            }
        }
    }



    /**
     * Buckets RSSI in dBm: at or below -70 gives 0, -69 to -51 gives 1, and -50 or above gives 2;
     * for example -60 gives 1 and -45 gives 2.
     */
    public static int wifiSignalLevel(int rssi)
    {
        if (rssi <= -70) {
            return 0;
        } else if (rssi > -70 && rssi < -50) {
            return 1;
        } else {
            return 2;
        }
    }
}

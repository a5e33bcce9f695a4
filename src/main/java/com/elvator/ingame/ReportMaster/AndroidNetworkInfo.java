/*
 * Network snapshot held as ordinals of NetworkStateChecker enums, defaulting to unreachable with
 * no carrier.
 */
package com.elvator.ingame.ReportMaster;

public class AndroidNetworkInfo
{
    int NetworkState = NetworkStateChecker.NetworkState.NotReachable.ordinal();
    int DetailNetworkState = NetworkStateChecker.DetailNetworkState.NotReachable.ordinal();
    int Carrier = NetworkStateChecker.Carrier.None.ordinal();
    String CarrierCode = "";
}

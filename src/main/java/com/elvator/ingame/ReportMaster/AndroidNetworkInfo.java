package com.elvator.ingame.ReportMaster;

public class AndroidNetworkInfo
{
    /**
     * Until set, these hold the NotReachable and None ordinals and an empty carrier code.
     */
    int NetworkState_2 = NetworkStateChecker.NetworkState.NotReachable.ordinal();
    int DetailNetworkState_2 = NetworkStateChecker.DetailNetworkState.NotReachable.ordinal();
    int Carrier_2 = NetworkStateChecker.Carrier.None.ordinal();
    String CarrierCode = "";
}

/*
 * Ordinals cross to native code as ints, so reordering the constants changes what they mean there.
 */
package com.calnenex.g6base;

enum NetworkState {
    NotReachable,
    ReachableViaWWAN,
    ReachableViaWiFi,
    ReachableViaOthers,
};

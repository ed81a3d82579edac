/*
 * A small stand-in for the Play Services class com.google.android.gms.common.GooglePlayServicesUtil,
 * written for this app from its one caller: io.nlopez.smartlocation 3.2.4's
 * LocationGooglePlayServicesWithFallbackProvider, which uses the fused provider when the answer is
 * 0 (success) and LocationManager otherwise. Not the library's code.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * No Play Services here: every check answers "service missing", as on a phone without them.
 */
public final class GooglePlayServicesUtil {

    /** The status code for "service missing". */
    private static final int SERVICE_MISSING = 1;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored and the answer is always 1, unlike Play Services, which checks
        // the device.
        return SERVICE_MISSING;
    }
}

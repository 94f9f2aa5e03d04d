package com.google.android.gms.ads;

import android.content.Context;

/**
 * Plain stand-in for the ad service's SDK entry point (stubs/: the real service is not rebuilt
 * here). Nothing needs initialising.
 */
public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}

package com.google.android.gms.ads;

/**
 * Plain stand-in for the ad service's listener (stubs/): f() is called when an ad is closed,
 * j() when one has loaded.
 */
public class AdListener {

    public void f() {
    }

    public void j() {
    }
}

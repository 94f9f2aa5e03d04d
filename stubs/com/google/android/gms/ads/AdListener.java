package com.google.android.gms.ads;

/**
 * Plain stand-in for the ad service's listener (stubs/): onAdClosed() is called when an ad
 * is closed, onAdLoaded() when one has loaded.
 */
public class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}

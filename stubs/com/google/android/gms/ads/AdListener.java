// Stand-in for Google Mobile Ads, an ad service this project does not rebuild.
package com.google.android.gms.ads;

/**
 * No stub here ever calls these callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

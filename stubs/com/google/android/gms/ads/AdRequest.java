// Stand-in for Google Mobile Ads, an ad service this project does not rebuild: a request that
// carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Unlike the library's builder, this one takes no keywords or test devices.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for Google Mobile Ads, an ad service this project does not rebuild: nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}

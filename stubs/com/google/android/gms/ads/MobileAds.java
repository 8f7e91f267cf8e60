/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds (not served from Maven Central). There is no ad
 * server here, so there is nothing to initialize or configure.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}

/*
 * Keeps one static interstitial ad and a shared forceShow flag. loadAd replaces the ad, clears the
 * flag and requests PG-rated content, non-personalized when AdSettings says so. showAd shows a
 * loaded ad at once; otherwise the default listener shows it on load if forceShow was set.
 */
package com.dornetec.lightersimulator.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialManager {

    private static final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";
    private static InterstitialAd interstitial;
    /**
     * loadAd resets this so a request made for an earlier ad does not carry over.
     */
    private static boolean forceShow = false;

    public static void loadAd(Context context) {
        loadAd(context, null);
    }

    public static void loadAd(Context context, final AdListener listener) {
        forceShow = false;
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(InterstitialManager.INTERSTITIAL_ID);
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "PG");
        if (!AdSettings.getShowPersonalizedAds(context)) {
            extras.putString("npa", "1");
        }
        final AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        interstitial.loadAd(adRequest);

        // A caller's listener replaces the default one, so forceShow then has no effect.
        if (listener != null) {
            interstitial.setAdListener(listener);
        } else {
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Example: showAd(true) before loading ends returns false and keeps the flag;
                    // this then shows the ad once and clears it.
                    if (forceShow) {
                        forceShow = false;
                        interstitial.show();
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
        }
    }

    public static InterstitialAd getAd() {
        return interstitial;
    }

    public static boolean showAd(boolean forceShow) {
        InterstitialManager.forceShow = forceShow;
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            InterstitialManager.forceShow = false;
            return true;
        } else {
            return false;
        }
    }
}

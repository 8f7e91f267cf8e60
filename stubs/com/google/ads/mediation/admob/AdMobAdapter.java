/*
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter: only the key under which the app hands its
 * extras to an AdRequest.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

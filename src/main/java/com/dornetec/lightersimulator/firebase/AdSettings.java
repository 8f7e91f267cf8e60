/*
 * Keeps two ad-consent preferences in the app's default SharedPreferences, an int status and a
 * boolean, each with a static getter and setter. It also holds fixed ad identifiers and builds a
 * device id list.
 */
package com.dornetec.lightersimulator.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {

    public static final String ADMOB_PUBLISHER_ID = "pub-0000000000000000";
    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String DEVICE_ID = "CD749F8CC1CD16365FD206D703391F1C";

    private static final String PERSONALIZED_ADS_STATUS = "adsStatus";
    public static final int PERSONALIZED = 1;
    public static final int NON_PERSONALIZED = -1;
    /**
     * Values stored under PERSONALIZED_ADS_STATUS; UNKNOWN is returned until a status is saved.
     */
    public static final int UNKNOWN = 0;

    public static int getPersonalizedAdsStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PERSONALIZED_ADS_STATUS, UNKNOWN);
    }

    public static void setPersonalizedAdsStatus(Context context, int status) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putInt(PERSONALIZED_ADS_STATUS, status);
        // apply() updates memory at once and writes to disk in the background, so an immediate
        // read sees the new value.
        editor.apply();
    }

    private static final String SHOW_PERSONALIZED_ADS = "showPersonalized";

    /**
     * Defaults to true when unset, so personalized ads are allowed until false is stored.
     */
    public static boolean getShowPersonalizedAds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHOW_PERSONALIZED_ADS, true);
    }

    public static void setShowPersonalizedAds(Context context, boolean showPersonalized) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean(SHOW_PERSONALIZED_ADS, showPersonalized);
        editor.apply();
    }

    /**
     * Builds a new four-entry list on each call, so callers may change it freely.
     */
    public static List<String> getTestDeviceIds() {
        ArrayList<String> devices = new ArrayList<>();
        devices.add("5EAF28079191FBE4C63BEABFE625737D");
        devices.add(AdSettings.DEVICE_ID);
        devices.add("A505B4D83FD648EB1F3B3DEDF149A082");
        devices.add("6B0F04A6D6E27402E3D0606F3B6B4D1E");

        return devices;
    }
}

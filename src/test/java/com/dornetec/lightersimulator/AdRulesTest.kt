/*
 * Checks two ad rules under Robolectric. The stored personalized-ads status and the
 * show-personalized-ads flag are separate settings, so writing one leaves the other unchanged. A
 * show asked for before an interstitial has loaded is expected to run on load only when loadAd got
 * no listener of its own.
 */
package com.dornetec.lightersimulator

import com.dornetec.lightersimulator.firebase.AdSettings
import com.dornetec.lightersimulator.firebase.InterstitialManager
import com.google.android.gms.ads.AdListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdRulesTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun adSettingsKeepTheStatusAndTheFlagApart() {
        // With nothing stored yet, the status reads UNKNOWN while the flag already reads true.
        assertEquals(AdSettings.UNKNOWN, AdSettings.getPersonalizedAdsStatus(context))
        assertTrue(AdSettings.getShowPersonalizedAds(context))

        AdSettings.setPersonalizedAdsStatus(context, AdSettings.NON_PERSONALIZED)
        assertTrue(AdSettings.getShowPersonalizedAds(context))
        AdSettings.setShowPersonalizedAds(context, false)
        assertEquals(AdSettings.NON_PERSONALIZED, AdSettings.getPersonalizedAdsStatus(context))
    }

    @Test
    fun aPendingShowIsHonouredOnlyByTheDefaultListener() {
        InterstitialManager.loadAd(context)
        assertFalse(InterstitialManager.showAd(true))
        idle()
        // The default listener showed the ad as soon as it loaded, so it is no longer loaded here.
        assertFalse(InterstitialManager.getAd().isLoaded)

        InterstitialManager.loadAd(context, object : AdListener() {})
        assertFalse(InterstitialManager.showAd(true))
        idle()
        // A caller's own listener leaves the pending show alone, so the ad stays loaded until
        // showAd is called again.
        assertTrue(InterstitialManager.getAd().isLoaded)
        assertTrue(InterstitialManager.showAd(false))
    }
}

/*
 * Tests the menu together with the consent classes under stubs. It covers the consent dialog on
 * first start, how the stored choice shapes the ad request, the fallback when consent cannot be
 * fetched, the timed Start button, the interstitial handed to the lighter, and the share and more
 * buttons. The top-level launchMenu, idle and chooseConsent are shared with the other tests in the
 * package. chooseConsent must follow a launch that opened the consent dialog. ConsentForm and
 * ConsentInformation post their answers to the main looper, and the posted answers run only when
 * idle is called.
 */
package com.dornetec.lightersimulator

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import com.dornetec.lightersimulator.firebase.AdSettings
import com.dornetec.lightersimulator.firebase.InterstitialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

fun launchMenu(): MenuActivity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()

/**
 * Work posted to the main looper, such as the consent answers, runs only when this is called, so
 * tests call it after each step.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Picks an option of the consent form that the menu opened: 0 personalized, 1 non-personalized. */
fun chooseConsent(option: Int) {
    // Clicking an item stores the chosen status and reports the form closed straight away; idle
    // then runs whatever the menu posted in reply.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
    idle()
}

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Start counts as shown only when its button is visible and the progress bar is not.
     */
    private fun startShown(menu: MenuActivity) =
        menu.findViewById<View>(R.id.startButton).visibility == View.VISIBLE &&
            menu.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE

    /**
     * Reads the newest message logged under the InterstitialAd tag; last() throws if nothing was
     * logged.
     */
    private fun lastAdRequest() = ShadowLog.getLogsForTag("InterstitialAd").last().msg

    private fun goOffline() =
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    @Test
    fun firstStartAsksConsentThenLoadsThePersonalizedAdAndShowsStart() {
        val menu = launchMenu()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // While the consent dialog is open, Start stays hidden.
        assertFalse(startShown(menu))

        chooseConsent(0)
        assertEquals(AdSettings.PERSONALIZED, AdSettings.getPersonalizedAdsStatus(context))
        assertTrue(AdSettings.getShowPersonalizedAds(context))
        // A personalized request carries no npa parameter.
        assertFalse(lastAdRequest().contains("npa"))
        assertTrue(startShown(menu))
    }

    @Test
    fun nonPersonalizedChoiceRequestsNpaAndIsUsedOnALaterStart() {
        launchMenu()
        chooseConsent(1)
        assertEquals(AdSettings.NON_PERSONALIZED, AdSettings.getPersonalizedAdsStatus(context))
        assertFalse(AdSettings.getShowPersonalizedAds(context))
        assertTrue(lastAdRequest().contains("npa=1"))

        val dialogs = ShadowDialog.getShownDialogs().size
        val later = launchMenu()
        // A later start reuses the stored status, so the count of shown dialogs does not change.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertTrue(lastAdRequest().contains("npa=1"))
        assertTrue(startShown(later))
    }

    @Test
    fun failedConsentUpdateOrFormErrorFallsBackToPersonalizedAds() {
        // The flag is cleared first, so the asserts below show that the fallback set it back to
        // true.
        AdSettings.setShowPersonalizedAds(context, false)
        goOffline()
        val menu = launchMenu()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertTrue(AdSettings.getShowPersonalizedAds(context))
        assertTrue(startShown(menu))

        AdSettings.setShowPersonalizedAds(context, false)
        // A second round, with Start hidden again and consent asked for directly while still
        // offline, must end the same way.
        menu.toggleStartButton(false)
        menu.showAdsConsent()
        idle()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertTrue(AdSettings.getShowPersonalizedAds(context))
        assertTrue(startShown(menu))
    }

    @Test
    fun startShowsAfterFourSecondsWithoutAnAd() {
        val launched = System.currentTimeMillis()
        val menu = launchMenu()
        // Times are measured from just before launch. With no consent chosen there is no ad, so
        // Start must still be hidden at 3.5 s and must appear before 6 s. The loop polls every 50
        // ms and idles so the delayed post can run.
        Thread.sleep((launched + 3500 - System.currentTimeMillis()).coerceAtLeast(0))
        idle()
        assertFalse(startShown(menu))
        while (!startShown(menu) && System.currentTimeMillis() < launched + 6000) {
            Thread.sleep(50)
            idle()
        }
        assertTrue(startShown(menu))
    }

    @Test
    fun startOpensTheLighterWhichShowsThePreloadedInterstitial() {
        val menu = launchMenu()
        chooseConsent(0)
        val ad = InterstitialManager.getAd()
        // Choosing consent loads the interstitial, so it is ready before Start is pressed.
        assertTrue(ad.isLoaded)

        menu.findViewById<View>(R.id.startButton).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Creating the lighter shows the ad, after which it no longer counts as loaded.
        assertFalse(ad.isLoaded)
    }

    @Test
    fun shareOffersTheAppUrlAsPlainText() {
        val menu = launchMenu()
        menu.findViewById<View>(R.id.shareButton).performClick()

        val chooser = shadowOf(menu).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(menu.getString(R.string.share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(MenuActivity.APP_URL, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun moreTriesTheStoreThenTheBrowserThenToasts() {
        val menu = launchMenu()
        // With this set, startActivity throws when no activity resolves the intent, and each
        // failed attempt must be caught for the next fallback to run.
        shadowOf(context).checkActivities(true)
        val more = menu.findViewById<View>(R.id.moreButton)
        // Registers a fake viewer activity for ACTION_VIEW on the given URL.
        fun handle(url: Int) = shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(menu.getString(url))),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app"; name = "app.Viewer" } })

        more.performClick()
        // With neither URL resolvable, both launches fail and a toast is shown.
        assertEquals("Could not load developer page", ShadowToast.getTextOfLatestToast())

        handle(R.string.browser_developer_url)
        more.performClick()
        assertEquals(menu.getString(R.string.browser_developer_url), shadowOf(menu).nextStartedActivity.dataString)

        handle(R.string.market_developer_url)
        more.performClick()
        // Once the store URL resolves as well, it wins over the browser URL, so the store is tried
        // first.
        assertEquals(menu.getString(R.string.market_developer_url), shadowOf(menu).nextStartedActivity.dataString)
    }
}

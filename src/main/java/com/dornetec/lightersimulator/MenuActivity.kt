/*
 * Runs the launch menu: it starts the mobile ads SDK, settles the ad consent state, loads an
 * interstitial ad and controls when the start button appears. The consent lookup decides whether
 * AdSettings records personalized ads, may first show a consent form, and then calls
 * loadInterstitialAd. Each resume hides the start button behind a progress bar. The button comes
 * back after a four second background wait or as soon as the interstitial finishes loading or
 * fails, whichever happens first. The share and more buttons hand intents to other apps, and start
 * opens MainActivity.
 */
package com.dornetec.lightersimulator

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.dornetec.lightersimulator.firebase.AdSettings
import com.dornetec.lightersimulator.firebase.InterstitialManager

import java.net.MalformedURLException
import java.net.URL

class MenuActivity : AppCompatActivity() {

    /**
     * Kept as a field so the listener built in showAdsConsent can show the same form once its
     * asynchronous load finishes; it stays null until showAdsConsent runs.
     */
    var consentForm: ConsentForm? = null

    /**
     * Inflate the initial layout and manage button listeners
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // The SDK is initialized before the request configuration is set, so every later ad
        // request uses the test device IDs from AdSettings.
        MobileAds.initialize(this)
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder()
                .setTestDeviceIds(AdSettings.getTestDeviceIds())
                .build()
        )

        // onResume also calls this, so a fresh launch asks for consent info twice: once here and
        // once in the onResume that follows.
        checkPersonalizedAdsStatus()

        findViewById<Button>(R.id.startButton).setOnClickListener {
            loadMainActivity()
        }

        findViewById<ImageButton>(R.id.shareButton).setOnClickListener {
            // Sends the store link as plain text through a chooser titled with the share string,
            // so the user picks the receiving app.
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, APP_URL)
            shareIntent.type = "text/plain"
            startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share)))
        }

        findViewById<ImageButton>(R.id.moreButton).setOnClickListener {
            // Tries the store app's developer page first. If no activity handles that URI, it
            // falls back to the browser URL, and if that also fails it shows a toast.
            try {
                // load developer page on Google Store
                this.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(this.getString(R.string.market_developer_url))
                    )
                )
            } catch (e: ActivityNotFoundException) {
                try {
                    // load developer page on browser
                    this.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(this.getString(R.string.browser_developer_url))
                        )
                    )
                } catch (e2: Exception) {
                    Toast.makeText(
                        this@MenuActivity,
                        "Could not load developer page",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

        }

    }

    /**
     * Trigger main activity load
     */
    private fun loadMainActivity() {
        // MenuActivity stays on the back stack, so coming back from MainActivity runs onResume
        // again and restarts the button gating.
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    /**
     * Hide the start button and show the loading progress bar
     */
    override fun onResume() {
        // Runs on every resume: it hides the start button and starts a new wait. The button then
        // reappears from startWaitThread or from the interstitial listener, whichever finishes
        // first.
        checkPersonalizedAdsStatus()
        toggleStartButton(false)
        findViewById<ImageButton>(R.id.shareButton).isEnabled = true
        findViewById<ImageButton>(R.id.moreButton).isEnabled = true
        startWaitThread()
        super.onResume()
    }

    /**
     * Show or hide the progress bar and show or hide the start button
     */
    fun toggleStartButton(show: Boolean) {
        // INVISIBLE keeps each view's layout space, so swapping the progress bar and the start
        // button does not shift the layout.
        if (show) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            findViewById<Button>(R.id.startButton).visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            findViewById<Button>(R.id.startButton).visibility = View.INVISIBLE
        }
    }

    /**
     * Display the ad loading progress bar during a certain amount of time
     */
    private fun startWaitThread() {
        // The sleep runs off the UI thread so the menu stays responsive. Views may only be changed
        // on the UI thread, so the toggle is posted back with runOnUiThread. An interrupt still
        // shows the button. Threads from earlier resumes are not cancelled and can show it too.
        Thread {
            try {
                Thread.sleep(4000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            runOnUiThread { toggleStartButton(true) }
        }.start()
    }

    private fun checkPersonalizedAdsStatus() {
        val consentInformation = ConsentInformation.getInstance(this)
        Log.i(TAG, "Is In EEA or unknown: " + consentInformation.isRequestLocationInEeaOrUnknown)
        val publisherIds = arrayOf(AdSettings.ADMOB_PUBLISHER_ID)
        // Both callbacks come back asynchronously, and every branch except the else branch of the
        // status switch ends in loadInterstitialAd, either directly or through the consent form.
        consentInformation.requestConsentInfoUpdate(
            publisherIds,
            object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    Log.i(TAG, "onConsentInfoUpdated Consent status = $consentStatus")
                    // User's consent status successfully updated.

                    // If user is not in EEA or unknown location, show personalized ads
                    if (!consentInformation.isRequestLocationInEeaOrUnknown) {
                        AdSettings.setShowPersonalizedAds(this@MenuActivity, true)
                        loadInterstitialAd()
                        return
                    }

                    // The else branch sets nothing and loads no ad, so in that case the start
                    // button only comes back through the wait thread.
                    when (consentStatus) {
                        ConsentStatus.UNKNOWN -> {
                            // Ask the user for consent
                            showAdsConsent()
                        }
                        ConsentStatus.PERSONALIZED -> {
                            AdSettings.setShowPersonalizedAds(this@MenuActivity, true)
                            loadInterstitialAd()
                        }
                        ConsentStatus.NON_PERSONALIZED -> {
                            // Reaching this line means the location is in the EEA or unknown,
                            // because otherwise the method returned above, so the argument
                            // evaluates to false.
                            AdSettings.setShowPersonalizedAds(
                                this@MenuActivity,
                                !consentInformation.isRequestLocationInEeaOrUnknown
                            )
                            loadInterstitialAd()
                        }
                        else -> {
                        }
                    }
                }

                // When the lookup fails, the code falls back to personalized ads rather than
                // leaving the ad unloaded.
                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    // User's consent status failed to update.
                    Log.i(TAG, "onFailedToUpdateConsentInfo error: $errorDescription")
                    AdSettings.setShowPersonalizedAds(this@MenuActivity, true)
                    loadInterstitialAd()
                }
            })
    }

    fun showAdsConsent() {
        // If the URL is malformed, privacyUrl stays null and null is passed to the form builder.
        var privacyUrl: URL? = null
        try {
            privacyUrl = URL("https://apps.example/privacy-policy.html")
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        consentForm = ConsentForm.Builder(this@MenuActivity, privacyUrl)
            .withListener(object : ConsentFormListener() {
                // load() at the end of showAdsConsent is asynchronous, so the form can only be
                // shown here, once loading succeeds.
                override fun onConsentFormLoaded() {
                    // Consent form loaded successfully.
                    if (consentForm != null) {
                        consentForm!!.show()
                    }
                    Log.i(TAG, "FORM LOADED")
                }

                override fun onConsentFormOpened() {
                    // Consent form was displayed.
                }

                // Only PERSONALIZED and NON_PERSONALIZED update the stored status and flag. Any
                // other result, such as a preference for an ad-free version, leaves them
                // unchanged, and the ad is still loaded.
                override fun onConsentFormClosed(
                    consentStatus: ConsentStatus, userPrefersAdFree: Boolean?
                ) {
                    // Consent form was closed.
                    if (consentStatus === ConsentStatus.PERSONALIZED) {
                        AdSettings.setPersonalizedAdsStatus(this@MenuActivity, AdSettings.PERSONALIZED)
                        AdSettings.setShowPersonalizedAds(this@MenuActivity, true)
                    }
                    if (consentStatus === ConsentStatus.NON_PERSONALIZED) {
                        AdSettings.setPersonalizedAdsStatus(this@MenuActivity, AdSettings.NON_PERSONALIZED)
                        AdSettings.setShowPersonalizedAds(this@MenuActivity, false)
                    }

                    // Init interstitial after ads consent is clicked and confirmed
                    loadInterstitialAd()
                }

                // A form error falls back to personalized ads, the same as a failed info update.
                override fun onConsentFormError(errorDescription: String) {
                    // Consent form error.
                    Log.i(TAG, "FORM ERROR: $errorDescription")
                    AdSettings.setShowPersonalizedAds(this@MenuActivity, true)
                    loadInterstitialAd()
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()

        consentForm?.load()
    }

    fun loadInterstitialAd() {
        // Either load outcome reveals the start button, so a failed ad never keeps the user on the
        // progress bar longer than the wait thread does.
        InterstitialManager.loadAd(this, object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                toggleStartButton(true)
                Log.d("InterstitialAd", " onAdFailedToLoad $errorCode")
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                toggleStartButton(true)
            }
        })
    }

    companion object {
        val TAG: String = MenuActivity::class.java.simpleName
        /**
         * The store link shared as text by the share button.
         */
        const val APP_URL = "https://play.google.com/store/apps/details?id=com.dornetec.lightersimulator"
    }
}

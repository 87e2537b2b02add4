/*
 * Bridges a Google Mobile Ads interstitial into the AdMob custom-event mediation interface. load()
 * reads the ad unit id from the server parameters, requests an InterstitialAd and, on success,
 * keeps the ad and the MediationInterstitialAdCallback that callback.onSuccess returns. showAd()
 * then checks its inputs and forwards the ad's full-screen events to that callback. load() must
 * complete successfully before showAd(), because both fields are filled only in onAdLoaded.
 */
package com.wellevex.ad.custom

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.wellevex.ad.platform.admob.manager.AdRequestCreator
import com.wellevex.ad.utils.ThreadHelper

@Keep
class AdInterstitialCustomEventLoader(private val adConfiguration: MediationInterstitialAdConfiguration, internal val callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) : MediationInterstitialAd {

    /**
     * Set only in onAdLoaded; it stays null after a failed or pending load.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * Returned by callback.onSuccess. It is the only channel showAd uses to report events, so
     * every report before onAdLoaded is dropped by the ?. calls.
     */
    var interstitialAdCallback : MediationInterstitialAdCallback? = null

    fun load() {
        // The custom-event parameter set for this placement in the mediation configuration is used
        // as the ad unit id to load.
        val adId = adConfiguration.serverParameters.getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD)
        if (adId.isNullOrEmpty()) {
            callback.onFailure(AdCustomEventError.createCustomEventNoAdIdError())
            return
        }
        // Unlike the rewarded loader, the request is issued through ThreadHelper.postUIThread
        // instead of directly on the calling thread.
        ThreadHelper.postUIThread {
            InterstitialAd.load(adConfiguration.context, adId, AdRequestCreator.create().build(), object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    // Keeps the original code and message but reports them under this package's
                    // error domain.
                    callback.onFailure(AdError(error.code, error.message, "com.wellevex.ad.custom"))
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    interstitialAd = ad
                    // Passing this loader makes the mediation layer call showAd later. The
                    // returned callback must be stored before any show happens.
                    interstitialAdCallback = callback.onSuccess(this@AdInterstitialCustomEventLoader)
                }
            })
        }

    }

    override fun showAd(context: Context) {
        // Showing a full-screen ad needs an Activity. Any other Context is refused without
        // touching the ad.
        if (context !is Activity) {
            interstitialAdCallback?.onAdFailedToShow(AdCustomEventError.createCustomEventNoActivityContextError())
            return
        }
        if(interstitialAd == null){
            interstitialAdCallback?.onAdFailedToShow(AdCustomEventError.createCustomEventAdNotAvailableError())
            return
        }
        // The listener is attached before show() so that no event raised during showing is missed.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                interstitialAdCallback?.onAdOpened()
            }

            override fun onAdImpression() {
                interstitialAdCallback?.reportAdImpression()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // The error is rewrapped with the same domain string used for load failures.
                interstitialAdCallback?.onAdFailedToShow(AdError(error.code, error.message, "com.wellevex.ad.custom"))
            }

            override fun onAdDismissedFullScreenContent() {
                interstitialAdCallback?.onAdClosed()
            }

            override fun onAdClicked() {
                interstitialAdCallback?.reportAdClicked()
            }
        }
        // The !! cannot throw here because the null case returned above.
        interstitialAd!!.show(context)
    }

}

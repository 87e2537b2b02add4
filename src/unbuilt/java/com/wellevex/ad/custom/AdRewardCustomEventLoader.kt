/*
 * Bridges a Google Mobile Ads rewarded ad into the AdMob custom-event mediation interface,
 * following the same load-then-show flow as the interstitial loader. load() takes the ad unit id
 * from the server parameters and requests a RewardedAd directly on the calling thread. On success
 * it stores the ad and the MediationRewardedAdCallback returned by callback.onSuccess. showAd()
 * validates the context and ad, forwards full-screen events and relays the earned reward.
 */
package com.wellevex.ad.custom

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.wellevex.ad.platform.admob.manager.AdRequestCreator

@Keep
class AdRewardCustomEventLoader(
    private val adConfiguration: MediationRewardedAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    /**
     * Null until onAdLoaded runs. showAd checks it before use.
     */
    var rewardedAd: RewardedAd? = null
    /**
     * Obtained from callback.onSuccess. Until then, every ?. report in showAd is silently skipped.
     */
    var rewardedAdCallback: MediationRewardedAdCallback? = null

    fun load() {
        val adId = adConfiguration.serverParameters.getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD)
        // An empty id counts as missing, the same as null. It fails the load at once without
        // making a network request.
        if (adId.isNullOrEmpty()) {
            callback.onFailure(AdCustomEventError.createCustomEventNoAdIdError())
            return
        }
        RewardedAd.load(adConfiguration.context, adId, AdRequestCreator.create().build(), object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                // Rewraps the load error's code and message under this package's domain string.
                callback.onFailure(AdError(error.code, error.message, "com.wellevex.ad.custom"))
            }

            override fun onAdLoaded(ad: RewardedAd) {
                super.onAdLoaded(ad)
                rewardedAd = ad
                // Registers this loader as the ad the mediation layer will later show, and keeps
                // the callback it hands back.
                rewardedAdCallback = callback.onSuccess(this@AdRewardCustomEventLoader)
            }
        })
    }

    override fun showAd(context: Context) {
        // A non-Activity context gets a no-activity error rather than an attempt to show.
        if (context !is Activity) {
            rewardedAdCallback?.onAdFailedToShow(AdCustomEventError.createCustomEventNoActivityContextError())
            return
        }
        if(rewardedAd == null){
            rewardedAdCallback?.onAdFailedToShow(AdCustomEventError.createCustomEventAdNotAvailableError())
            return
        }
        // Attached before show() so that opened, impression, click and dismiss events all reach
        // the mediation callback.
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                rewardedAdCallback?.onAdOpened()
            }

            override fun onAdImpression() {
                rewardedAdCallback?.reportAdImpression()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                rewardedAdCallback?.onAdFailedToShow(AdError(error.code, error.message, "com.wellevex.ad.custom"))
            }

            override fun onAdDismissedFullScreenContent() {
                rewardedAdCallback?.onAdClosed()
            }

            override fun onAdClicked() {
                rewardedAdCallback?.reportAdClicked()
            }
        }
        // The earlier return guarantees the ad is non-null. The lambda receives the RewardItem
        // granted by the SDK and passes it on unchanged as the earned reward.
        rewardedAd!!.show(context) {
            rewardedAdCallback?.onUserEarnedReward(it)
        }
    }
}

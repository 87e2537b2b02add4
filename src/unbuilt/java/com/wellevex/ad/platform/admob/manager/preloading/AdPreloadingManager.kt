/*
 * Loads interstitial and rewarded ads through the Google Mobile Ads preload API, which keeps ads
 * buffered per unit ID, instead of through single ad requests. startPreloading takes a snapshot of
 * the preloading config once and goes on only when the server switch is 1; loadInterstitialAd and
 * loadRewardedAd send their unit IDs into the same startAdmobPreloading path. Unit IDs build up in
 * two lists that nothing here clears, and each time a new ID joins, every configuration is rebuilt
 * and passed again to MobileAds.startPreload. The shared preloadCallback reports buffered ads to
 * the load listeners, while showing and paid events go to the two helper managers.
 */
package com.wellevex.ad.platform.admob.manager.preloading

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.preload.PreloadCallback
import com.google.android.gms.ads.preload.PreloadConfiguration
import com.google.android.gms.ads.rewarded.RewardedAd
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdLoadReasonType
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.config.AdPreloadingConfig
import com.wellevex.ad.config.AdServerPreloadingConfig
import com.wellevex.ad.listener.OnAdPaidEventListener
import com.wellevex.ad.listener.OnInterstitialAdListener
import com.wellevex.ad.listener.OnRewardedAdLoadListener
import com.wellevex.ad.listener.OnRewardedAdShowListener
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.admob.manager.AdRequestCreator
import com.wellevex.ad.platform.admob.utils.TransUtils
import com.wellevex.ad.platform.protocol.manager.IInterstitialAdManager
import com.wellevex.ad.platform.protocol.manager.IRewardedAdManager
import com.wellevex.ad.utils.LogUtils
import kotlin.jvm.JvmStatic

/**
 * A single object, so the unit ID lists, the config snapshot and the listeners are shared by every
 * caller, whether it comes through the static entry points or through the two manager interfaces.
 */
object AdPreloadingManager : IInterstitialAdManager, IRewardedAdManager {

    private val tag = "Admob Preloading,"
    /**
     * IDs are kept in the order they were added, with no duplicates because of the contains check
     * before each add. Being in this list is what lets getAdLoadedStatus answer 1 or 3 instead of
     * 2.
     */
    private val preloadInterstitialUnitIdList = ArrayList<String>()
    private val preloadRewardUnitIdList = ArrayList<String>()
    /**
     * Filled only while it is null, by checkAdPreloadingConfig. Later changes to AdConfig are
     * therefore not seen once the snapshot exists.
     */
    private var adPreloadingConfig: AdPreloadingConfig? = null

    private val interstitialManager = AdPreloadingInterstitialManager()
    private val rewardedManager = AdPreloadingRewardedManager()

    // ad type 1 = interstitial, 2 = rewarded
    private val intBIAdType = BIDataUtils.getAdType(1)
    private val rvBIAdType = BIDataUtils.getAdType(2)

    /**
     * Called by the SDK when a buffered ad is ready. For formats other than interstitial and
     * rewarded, it only logs.
     */
    private val preloadCallback = object : PreloadCallback {
        override fun onAdsAvailable(preloadConfiguration: PreloadConfiguration) {
            //预加载广告加载成功
            LogUtils.d("$tag onAdsAvailable callback: ${preloadConfiguration.adFormat}, ${preloadConfiguration.adUnitId}")
            //缓存成功回调
            val adData = AdData(preloadConfiguration.adUnitId, "")
            // The ad has no real load response at this point, so response info is built from nulls
            // with the preloading flag set. The unit ID is the only real data in this AdData.
            adData.currentAdapterResponseInfo = TransUtils.transResponseInfo(null, null, true)
            adData.isPreloading = true
            if (preloadConfiguration.adFormat == AdFormat.INTERSTITIAL) {
                interstitialAdLoadListener?.onAdLoaded(adData)
                BILogTrack.log(
                    "sdk_adloadinner",
                    BIDataUtils.getAdLoadInnerSuccessData(
                        BIDataUtils.getAdType(1), adData, null
                    )
                )
            } else if (preloadConfiguration.adFormat == AdFormat.REWARDED) {
                rewardedAdLoadListener?.onRewardedAdLoaded(adData)
                BILogTrack.log(
                    "sdk_adloadinner",
                    BIDataUtils.getAdLoadInnerSuccessData(
                        BIDataUtils.getAdType(2), adData, null
                    )
                )
            }
        }

        // Running out of buffered ads only logs. No listener is told, so callers must poll
        // availability.
        override fun onAdsExhausted(preloadConfiguration: PreloadConfiguration) {
            LogUtils.d("$tag onAdsExhausted callback: ${preloadConfiguration.adFormat}, ${preloadConfiguration.adUnitId}")
        }
    }

    /**
     * preloadCallback, declared above, reads these fields at callback time. Before a listener is
     * set, load events are dropped silently.
     */
    private var interstitialAdLoadListener: OnInterstitialAdListener? = null
    private var rewardedAdLoadListener: OnRewardedAdLoadListener? = null

    /**
     * 开启admob广告预加载模式
     * @param interstitialUnitIds 期望的插屏广告的 unitId 列表
     * @param rewardedUnitIds 期望的激励广告的 unitId 列表
     */
    @JvmStatic
    fun startPreloading(
        activity: Activity,
        interstitialUnitIds: Array<String>?,
        rewardedUnitIds: Array<String>?
    ) {
        LogUtils.d("$tag call start preloading")
        // Must run before isPreloadIsOpen, which reads only the cached snapshot. The BI event
        // below is logged even when preloading turns out to be closed.
        checkAdPreloadingConfig()
        BILogTrack.log("sdk_adpreloading", BIDataUtils.getAdPreloadingData(adPreloadingConfig))
        if (!isPreloadIsOpen()) {
            LogUtils.d("$tag The ad preloading is close or no config.")
            return
        }
        startAdmobPreloading(activity, interstitialUnitIds, rewardedUnitIds)
    }

    private fun checkAdPreloadingConfig() {
        if (adPreloadingConfig == null) {
            val adPreloadingConfig = AdConfig.getInstance().adPreloadingConfig
            val preloadingConfig = AdPreloadingConfig()
            preloadingConfig.configType = adPreloadingConfig.configType
            // When no server config exists, the snapshot has none either, so isPreloadIsOpen
            // reports closed.
            adPreloadingConfig.serverPreloadingConfig?.let {
                val serverPreloadingConfig = AdServerPreloadingConfig()
                serverPreloadingConfig.preloadingSwitch = it.preloadingSwitch
                serverPreloadingConfig.interstitialAdBufferSize = it.interstitialAdBufferSize
                serverPreloadingConfig.rewardedAdBufferSize = it.rewardedAdBufferSize
                preloadingConfig.serverPreloadingConfig = serverPreloadingConfig
            }
            this.adPreloadingConfig = preloadingConfig
        }
    }

    private fun startAdmobPreloading(
        activity: Activity,
        intUnitIds: Array<out String?>?,
        rvUnitIds: Array<out String?>?,
    ) {
        // Null, blank and already known IDs are skipped. For example, ["a", "a", ""] with an empty
        // list adds only "a" and sets added once.
        var added = false
        intUnitIds?.forEach { intUnitId ->
            if (!intUnitId.isNullOrBlank() && !preloadInterstitialUnitIdList.contains(intUnitId)) {
                LogUtils.d("$tag add interstitial unitId = $intUnitId")
                preloadInterstitialUnitIdList.add(intUnitId)
                //BI 记录 sdk_adrequestinner 事件
                BILogTrack.log(
                    "sdk_adrequestinner", BIDataUtils.getAdRequestInnerData(
                        intBIAdType,
                        intUnitId,
                        null,
                        AdLoadReasonType.AD_PRELOADING,
                        true
                    )
                )
                added = true
            }
        }
        rvUnitIds?.forEach { rvUnitId ->
            if (!rvUnitId.isNullOrBlank() && !preloadRewardUnitIdList.contains(rvUnitId)) {
                LogUtils.d("$tag add reward unitId = $rvUnitId")
                preloadRewardUnitIdList.add(rvUnitId)
                //BI 记录 sdk_adrequestinner 事件
                BILogTrack.log(
                    "sdk_adrequestinner", BIDataUtils.getAdRequestInnerData(
                        rvBIAdType,
                        rvUnitId,
                        null,
                        AdLoadReasonType.AD_PRELOADING,
                        true
                    )
                )
                added = true
            }
        }
        // When no new ID was accepted, the SDK is not configured again.
        if (!added) {
            //无新的需要预加载的unitId，不需要通知sdk更新缓存
            LogUtils.d("$tag the ad Preloading ids is not changed, ignore.")
            return
        }
        // Built from the whole lists, not just the new IDs, so every call hands the SDK the full
        // set of units.
        var configs = ArrayList<PreloadConfiguration>()
        val serverPreloadingConfig = adPreloadingConfig?.serverPreloadingConfig
        // A missing, zero or negative size falls back to 1. A server value of 3 stays 3, and 0
        // becomes 1.
        var intBufferSize = serverPreloadingConfig?.interstitialAdBufferSize.takeIf {
            it != null && it >= 1
        } ?: 1
        var rewardBufferSize = serverPreloadingConfig?.rewardedAdBufferSize.takeIf {
            it != null && it >= 1
        } ?: 1
        LogUtils.d("$tag The ad preloading is open, start preloading.InterstitialBufferSize = $intBufferSize, RewardedBufferSize = $rewardBufferSize")
        val logText = StringBuilder("InterstitialAd:")
        preloadInterstitialUnitIdList.forEach {
            logText.append(it)
            logText.append(",")
            // Each unit gets its own freshly built AdRequest from the activity.
            val preloadConfiguration: PreloadConfiguration =
                PreloadConfiguration.Builder(it, AdFormat.INTERSTITIAL)
                    .setBufferSize(intBufferSize)
                    .setAdRequest(AdRequestCreator.createAdRequest(activity).build()).build()
            configs.add(preloadConfiguration)
        }
        LogUtils.d("$tag $logText")
        logText.clear()
        logText.append("RewardAd:")
        preloadRewardUnitIdList.forEach {
            logText.append(it)
            logText.append(",")
            val preloadConfiguration: PreloadConfiguration =
                PreloadConfiguration.Builder(it, AdFormat.REWARDED)
                    .setBufferSize(rewardBufferSize)
                    .setAdRequest(AdRequestCreator.createAdRequest(activity).build()).build()
            configs.add(preloadConfiguration)
        }
        LogUtils.d("$tag $logText")
        // The activity is passed as the context, and the shared callback receives all availability
        // events.
        MobileAds.startPreload(activity, configs, preloadCallback)
    }

    @JvmStatic
    fun isPreloadIsOpen(): Boolean {
        adPreloadingConfig?.let {
            val serverPreloadingConfig = it.serverPreloadingConfig
            // Only a switch value of exactly 1 opens preloading. Any other value, or a missing
            // server config or snapshot, means closed.
            if (serverPreloadingConfig != null && serverPreloadingConfig.preloadingSwitch == 1) {
                return true
            }
        }
        return false
    }

    /**
     * Forwards the resume to both helper managers, in the order interstitial first, then rewarded.
     */
    fun handleGameActivityOnResume() {
        interstitialManager.handleGameActivityOnResume()
        rewardedManager.handleGameActivityOnResume()
    }

    /**
     * @return 1 有缓存, 3 无缓存, 2 未知
     */
    @JvmStatic
    fun getAdLoadedStatus(context: Context, adUnitId: String?, adType: Int): Int {
        // Null or blank IDs are "unknown" (2). So is an adType other than 1 or 2, and so is an ID
        // that was never registered for preloading.
        if (adUnitId.isNullOrBlank()) {
            return 2
        }
        if (adType == 1) {
            if (preloadInterstitialUnitIdList.contains(adUnitId)) {
                // For a registered ID, the answer comes straight from the SDK's buffer: 1 when an
                // ad is available, 3 when none is.
                return if (InterstitialAd.isAdAvailable(context, adUnitId)) {
                    1
                } else {
                    3
                }
            }
        } else if (adType == 2) {
            if (preloadRewardUnitIdList.contains(adUnitId)) {
                return if (RewardedAd.isAdAvailable(context, adUnitId)) {
                    1
                } else {
                    3
                }
            }
        }
        return 2
    }

    /**
     * The interface form has no context, so it cannot ask the SDK and always answers "unknown".
     */
    override fun getAdLoadedStatus(adUnitId: String?): Int {
        return 2
    }

    /**
     * Read by preloadCallback when a rewarded ad becomes available.
     */
    override fun setRewardedAdLoadListener(loadListener: OnRewardedAdLoadListener) {
        rewardedAdLoadListener = loadListener
    }

    override fun setRewardedAdShowListener(showListener: OnRewardedAdShowListener) {
        rewardedManager.setRewardedAdShowListener(showListener)
    }

    override fun loadRewardedAd(context: Context, adUnitIds: List<String?>?) {
        // Every requested ID is logged, nulls included, before startAdmobPreloading filters them.
        adUnitIds?.forEach {
            //BI埋点：游戏调用了请求广告事件
            BILogTrack.log(
                "sdk_adrequest", BIDataUtils.getGameCallAdRequestData(rvBIAdType, it, true)
            )
        }
        // Preloading needs an Activity. With any other context, the request is logged but nothing
        // is preloaded.
        if (context is Activity) {
            LogUtils.d("$tag loadRewarded and call startPreloading")
            startAdmobPreloading(context, null, adUnitIds?.toTypedArray())
        } else {
            LogUtils.d("$tag loadRewardedAd the context is not Activity")
        }
    }

    override fun showRewardedAd(activity: Activity, adUnitId: String?) {
        rewardedManager.showRewardedAd(activity, adUnitId)
    }

    /**
     * Returns a new list on each call, holding the registered rewarded IDs that the SDK reports as
     * available right now.
     */
    override fun getLoadedRewardedAdList(context: Context): MutableList<String> {
        val result = ArrayList<String>()
        preloadRewardUnitIdList.forEach {
            if (RewardedAd.isAdAvailable(context, it)) {
                result.add(it)
            }
        }
        return result
    }

    override fun loadInterstitialAd(context: Context, adUnitIds: List<String?>?) {
        adUnitIds?.forEach {
            //BI埋点：游戏调用了请求广告事件
            BILogTrack.log(
                "sdk_adrequest", BIDataUtils.getGameCallAdRequestData(intBIAdType, it, true)
            )
        }
        if (context is Activity) {
            LogUtils.d("$tag loadInterstitialAd and call startPreloading")
            startAdmobPreloading(context, adUnitIds?.toTypedArray(), null)
        } else {
            LogUtils.d("$tag loadInterstitialAd the context is not Activity")
        }
    }

    override fun showInterstitialAd(activity: Activity, adUnitId: String?) {
        interstitialManager.showInterstitialAd(activity, adUnitId)
    }

    /**
     * Same as the rewarded version, but for interstitial IDs.
     */
    override fun getLoadedInterstitialAdList(context: Context): MutableList<String> {
        val result = ArrayList<String>()
        preloadInterstitialUnitIdList.forEach {
            if (InterstitialAd.isAdAvailable(context, it)) {
                result.add(it)
            }
        }
        return result
    }

    /**
     * One listener gets both load notifications from preloadCallback and the show events from
     * interstitialManager.
     */
    override fun setInterstitialAdListener(listener: OnInterstitialAdListener) {
        interstitialAdLoadListener = listener
        interstitialManager.setInterstitialAdShowListener(listener)
    }

    /**
     * The same paid listener is shared by both helper managers.
     */
    override fun setOnPaidEventListener(listener: OnAdPaidEventListener) {
        interstitialManager.setOnPaidEventListener(listener)
        rewardedManager.setOnPaidEventListener(listener)
    }

}

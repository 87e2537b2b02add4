/*
 * Loads several MAX rewarded placements behind one outer ad unit, one request at a time, and shows
 * whichever loaded placement pays most. loadAd queues the configured placement IDs and starts a
 * chain: each load callback records the result and calls loadAdQueue to start the next queued
 * placement until the queue drains. Loaded ads go into a revenue-ordered heap, and showAd polls it
 * for the first one the SDK reports ready. Shared maps track each placement as queued, loading or
 * loaded so it is not requested while already in flight, and an optional expiry timer drops stale
 * ads and reloads when none is left ready.
 */
package com.wellevex.ad.platform.max.manager.reward

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.wellevex.ad.bean.AdData
import com.wellevex.ad.bean.AdLoadReasonType
import com.wellevex.ad.bean.WellevexAdError
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.log.BIDataUtils
import com.wellevex.ad.log.bi.BILogTrack
import com.wellevex.ad.platform.max.utils.BeanUtils
import com.wellevex.ad.platform.protocol.AdsMultiLoadConfigManager
import com.wellevex.ad.utils.AdSessionIDManager
import com.wellevex.ad.utils.AnrUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ScheduledFuture

/**
 * context is passed to every MaxRewardedAd.getInstance and showAd call; adUnitId is the outer ID
 * reported to the listener and BI, while MAX's own adUnitId on each MaxAd is what this class calls
 * a placement ID.
 */
class MultiRewardedAd(private val context: Activity, val adUnitId: String, private val listener: OnMultiRewardedAdListener) {
    private val tag = "MultiRewardedAd"
    /**
     * Computed once and passed to every BI event this class logs.
     */
    private val adTypeInBI = BIDataUtils.getAdType(2)
    // 收益最高的广告排在队首
    private val loadedAdHighRevenueHeap = PriorityQueue(3, compareBy<MaxAd> { -it.revenue })
    /**
     * Set by each public loadAd call and cleared when the first result is reported, so the
     * listener gets one onAdLoaded or onAdLoadFailed per request even though several placements
     * report back.
     */
    private var needCallbackAdLoadResult: Boolean = false
    /**
     * Entries are set to false rather than removed when a load finishes, so emptiness must be
     * judged by scanning values, not by size.
     */
    private val loadingPlacementIdMap = ConcurrentHashMap<String, Boolean>()
    /**
     * True from onAdLoaded until the ad is shown, dropped as not ready in showAd, or expired;
     * queueing and loadAdQueue skip placements marked true.
     */
    private val loadedPlacementIdMap = ConcurrentHashMap<String, Boolean>()
    /**
     * Placements waiting for their turn; only loadAdQueue removes them, one per load step.
     */
    private val loadPlacementIdQueue = ConcurrentLinkedQueue<String>()
    /**
     * One expiry timer per placement; showAd cancels and removes the one for the ad it shows, and
     * the task removes its own entry when it fires.
     */
    private val expiredScheduledFutureMap = ConcurrentHashMap<String, ScheduledFuture<*>>()
    /**
     * Last AdData built in onAdLoaded for each placement, read by showAd for the play-request BI
     * event; entries are overwritten, not removed.
     */
    private val adDataMap = ConcurrentHashMap<String, AdData>()
    /**
     * True from showAd until onAdHidden, onAdDisplayFailed or unsetShowing; the expiry task reads
     * it to avoid reloading during playback.
     */
    private var isShowingAd: Boolean = false

    /**
     * Reports a ready cached ad at once if there is one, then queues every configured placement
     * not already queued, loading or loaded. Only an idle instance starts loadAdQueue; if a load
     * is in flight the running chain picks up the new entries, so a second loadAd while loading
     * just extends the queue.
     */
    fun loadAd(loadReasonType: AdLoadReasonType) {
        needCallbackAdLoadResult = true

        // Check if there is already a RewardedAd ready with the highest price among multiple RewardedAds instances.
        if (loadedAdHighRevenueHeap.isNotEmpty()) {
            // findCanShowAd checks SDK readiness, so a heap holding only stale ads does not count
            // as loaded and the flag stays set for the next successful load.
            val maxAd = findCanShowAd()
            if (maxAd != null) {
                LogUtils.d("$tag adUnitId=$adUnitId, had loaded=${maxAd.adUnitId}, callback adLoaded event.")
                // Clearing the flag here stops onAdLoaded from reporting a second success for the
                // loads started below.
                needCallbackAdLoadResult = false
                listener.onAdLoaded(BeanUtils.getAdData(adUnitId, maxAd))
            }
        }

        // Fetched again on every call, so each loadAd works from the current list.
        val placementIDArray = AdsMultiLoadConfigManager.getAdMultiPlacementIDArray(adUnitId)
        val sb = StringBuilder()
        for (id in placementIDArray) {
            sb.append(id).append(", ")
        }
        LogUtils.d("$tag adUnitId=$adUnitId, update placementIDArray = $sb")

        for (placementId in placementIDArray) {
            addLoadPlacementIdQueue(placementId)
        }
        if (loadingQueueIsNotEmpty()) {
            LogUtils.d("$tag adUnitId=$adUnitId, call loadAd, current is loading ad, don't call loadAdQueue")
            return
        }
        LogUtils.d("$tag adUnitId=$adUnitId, call loadAd, call loadAdQueue")
        loadAdQueue(loadReasonType)
    }

    /**
     * Rejects blank IDs and any placement already queued, loaded or loading, so the queue holds
     * each ID at most once and a still-cached ad is not requested again.
     */
    private fun addLoadPlacementIdQueue(placementId: String?) {
        if (placementId.isNullOrBlank()) return

        if (loadPlacementIdQueue.contains(placementId)) {
            LogUtils.d("$tag adUnitId=$adUnitId, placementId=$placementId addLoadPlacementIdQueue fail, already in load queue.")
            return
        }
        if (loadedPlacementIdMap[placementId] == true) {
            LogUtils.d("$tag adUnitId=$adUnitId, placementId=$placementId addLoadPlacementIdQueue fail, already loaded.")
            return
        }
        if (loadingPlacementIdMap[placementId] == true) {
            LogUtils.d("$tag adUnitId=$adUnitId, placementId=$placementId addLoadPlacementIdQueue fail, it's loading.")
            return
        }
        loadPlacementIdQueue.add(placementId)
        LogUtils.d("$tag adUnitId=$adUnitId, placementId=$placementId addLoadPlacementIdQueue success")
    }

    /**
     * Polls until it finds a placement not marked loaded, starts that single load and returns; the
     * next step runs from the load callback, so placements load one after another rather than in
     * parallel. Loaded or blank entries are discarded, and an empty queue ends the chain.
     */
    private fun loadAdQueue(loadReasonType: AdLoadReasonType) {
        printLoadAdQueue()
        while (loadPlacementIdQueue.isNotEmpty()) {
            val placementId: String? = loadPlacementIdQueue.poll()
            if (placementId.isNullOrBlank()) {
                LogUtils.d("$tag illegal placementId.")
                continue
            }
            if (loadedPlacementIdMap[placementId] != true) {
                loadAd(placementId, loadReasonType)
                return
            } else {
                LogUtils.d("$tag adUnitId=$adUnitId, placementId=$placementId, the ad had loaded")
            }
        }
    }

    /**
     * Logging only; iterates without removing entries.
     */
    private fun printLoadAdQueue() {
        val sb = StringBuilder()
        sb.append('[')
        for (id in loadPlacementIdQueue) {
            sb.append(id).append(',')
        }
        sb.append(']')
        LogUtils.d("$tag adUnitId=$adUnitId print loadAdQueue => $sb")
    }

    /**
     * Marks the placement loading before the SDK call so loadingQueueIsNotEmpty sees it at once,
     * attaches the shared listener, and logs the request with a fresh session ID that later BI
     * events look up by placement.
     */
    private fun loadAd(placementId: String, adLoadReasonType: AdLoadReasonType) {
        LogUtils.d("$tag load adUnitId=$adUnitId, placementId=$placementId")
        if (placementId.isBlank()) {
            LogUtils.d("$tag placementId is blank.")
            return
        }
        if (loadingPlacementIdMap[placementId] == true) {
            LogUtils.d("$tag adUnitId=$adUnitId, placementId=$placementId is loading.")
            return
        }

        loadingPlacementIdMap[placementId] = true
        val instance = MaxRewardedAd.getInstance(placementId, context)
        instance.setListener(maxRewardedAdListener)

        val bi = BIDataUtils.getAdRequestInnerData(
            adTypeInBI,
            adUnitId,
            placementId,
            AdSessionIDManager.generateAndSaveAdSessionID(placementId),
            adLoadReasonType
        )
        BILogTrack.log("sdk_adrequestinner", bi)

        // The request is posted to the UI thread; the loading flag set above is already visible to
        // any loadAd call made before it runs.
        ThreadHelper.postUIThread({ instance.loadAd() })
    }

    /**
     * Shared by every placement's MaxRewardedAd; each callback identifies the placement by
     * maxAd.adUnitId or the placementId argument.
     */
    private val maxRewardedAdListener: MaxRewardedAdListener = object : MaxRewardedAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            val placementId = maxAd.adUnitId
            LogUtils.d("$tag callback#onAdLoaded adUnitId=$adUnitId, placementId=$placementId, " + "networkName=${maxAd.networkName} revenue=${maxAd.revenue}")
            // Marked loaded before loadAdQueue runs at the end, so this placement is skipped if it
            // is still queued.
            loadedPlacementIdMap[placementId] = true
            loadingPlacementIdMap[placementId] = false
            loadedAdHighRevenueHeap.add(maxAd)
            // 内部加载单个Ad成功的回调
            val adData = BeanUtils.getAdData(adUnitId, maxAd)
            adDataMap[placementId] = adData
            val bi = BIDataUtils.getAdLoadInnerSuccessData(
                adTypeInBI,
                adData,
                AdSessionIDManager.getAdSessionID(adData.realPlacementId)
            )
            BILogTrack.log("sdk_adloadinner", bi)

            // 是否需要回调外面加载成功
            if (needCallbackAdLoadResult) {
                // Only the first success after a loadAd call reaches the listener; later
                // placements just join the heap.
                needCallbackAdLoadResult = false
                listener.onAdLoaded(adData)
            }

            if (AdConfig.getInstance().isEnableAdExpiredScheduled) {
                LogUtils.d("$tag adUnitId=$adUnitId, placementId=$placementId Start the scheduled, expiredTime = ${AdConfig.getInstance().expiredTime}, " + "timeUnit = ${AdConfig.getInstance().expiredTimeUnit}")
                // The task fires after expiredTime in expiredTimeUnit unless showAd cancels it
                // first; if schedule returns null nothing is tracked and showAd has nothing to
                // cancel.
                val expiredScheduled = ThreadHelper.schedule(
                    AdConfig.getInstance().expiredTime,
                    AdConfig.getInstance().expiredTimeUnit,
                    {
                        LogUtils.e("$tag adUnitId=$adUnitId, placementId=$placementId is expired.")
                        // Marking the placement unloaded lets a later loadAd queue it again.
                        loadedPlacementIdMap[placementId] = false
                        loadedAdHighRevenueHeap.remove(maxAd)
                        // 如果当前正在展示广告，不需要去查询是否所有loaded的广告都过期
                        if (isShowingAd) {
                            LogUtils.d("$tag adUnitId=$adUnitId, it's showing ad, just remove loaded ad.")
                        } else {
                            val aMaxAd = findCanShowAd()
                            if (aMaxAd == null) {
                                LogUtils.d("$tag adUnitId=$adUnitId, all loaded ad is expired, call load ad.")
                                // Calls the public loadAd, which sets needCallbackAdLoadResult
                                // again, so the listener gets a fresh load result after the
                                // reload.
                                loadAd(AdLoadReasonType.AUTO_LOAD_WITH_AD_EXPIRED)
                            }
                        }
                        expiredScheduledFutureMap.remove(placementId)
                    }
                )
                expiredScheduled?.let {
                    expiredScheduledFutureMap[placementId] = it
                }
            }

            // Continues the sequential chain with the next queued placement.
            loadAdQueue(AdLoadReasonType.AUTO_LOAD_WITH_MULTI_AD)
        }

        // A failed placement is not retried here; it stays out of the loaded map so the next
        // loadAd can queue it again.
        override fun onAdLoadFailed(placementId: String, error: MaxError) {
            LogUtils.d("$tag callback#onAdLoadFailed adUnitId=$adUnitId, placementId=$placementId")
            loadingPlacementIdMap[placementId] = false

            // 内部加载单个Ad失败的回调
            val adData = BeanUtils.getAdData(adUnitId, placementId)
            val wellevexAdError = BeanUtils.getWellevexAdError(error)
            val bi = BIDataUtils.getAdLoadInnerFailedData(
                adTypeInBI,
                adData,
                wellevexAdError,
                AdSessionIDManager.getAdSessionID(adData.realPlacementId)
            )
            BILogTrack.log("sdk_adloadinner", bi)

            // 是否需要回调外面加载失败
            if (needCallbackAdLoadResult && loadPlacementIdQueue.isEmpty()) {
                // Failure is reported only once the queue is empty, meaning the last placement of
                // the chain failed and none succeeded since loadAd; with three placements where
                // the first two fail and the third loads, the listener sees only onAdLoaded.
                needCallbackAdLoadResult = false
                listener.onAdLoadFailed(adData, wellevexAdError)
            }

            loadAdQueue(AdLoadReasonType.AUTO_LOAD_WITH_MULTI_AD)
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            val placementId = maxAd.adUnitId
            LogUtils.d("$tag callback#onAdDisplayed adUnitId=$adUnitId, placementId=$placementId")
            listener.onAdShow(BeanUtils.getAdData(adUnitId, maxAd))
            // Passes the network and creative of the displayed ad to AnrUtils.
            AnrUtils.updateAdCurrentInfo(context, Mediation.MAX.label, maxAd.networkName, "rewarded_video", maxAd.creativeId)
        }

        // showAd has already cleared this placement's loaded flag. It is requeued here only while
        // another load runs, because then the chain will reach it; otherwise it waits for the next
        // loadAd call.
        override fun onAdHidden(maxAd: MaxAd) {
            isShowingAd = false
            val placementId = maxAd.adUnitId
            LogUtils.d("$tag callback#onAdHidden adUnitId=$adUnitId, placementId=$placementId")

            if (loadingQueueIsNotEmpty()) {
                LogUtils.d("$tag loading queue is not empty, add placementId=$placementId to adUnitId=$adUnitId loadQueue")
                addLoadPlacementIdQueue(placementId)
            }
            listener.onAdClose(BeanUtils.getAdData(adUnitId, maxAd))
        }

        override fun onAdClicked(maxAd: MaxAd) {
            val placementId = maxAd.adUnitId
            LogUtils.d("$tag callback#onAdClicked adUnitId=$adUnitId, placementId=$placementId")
            listener.onAdClicked(BeanUtils.getAdData(adUnitId, maxAd))
        }

        // Same requeue rule as onAdHidden.
        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            isShowingAd = false
            val placementId = maxAd.adUnitId
            LogUtils.d("$tag callback#onAdDisplayFailed adUnitId=$adUnitId, placementId=$placementId")
            if (loadingQueueIsNotEmpty()) {
                LogUtils.d("$tag loading queue is not empty, add placementId=$placementId to adUnitId=$adUnitId loadQueue")
                addLoadPlacementIdQueue(placementId)
            }
            listener.onAdShowFailed(BeanUtils.getAdData(adUnitId, maxAd), BeanUtils.getWellevexAdError(error))
        }

        override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
            val placementId = maxAd.adUnitId
            LogUtils.d("$tag callback#onUserRewarded adUnitId=$adUnitId, placementId=$placementId")
            listener.onUserRewarded(BeanUtils.getAdData(adUnitId, maxAd), BeanUtils.getRewardItem(reward))
        }
    }

    /**
     * Pops the highest-revenue ad until the SDK reports one ready, discarding not-ready ones along
     * the way. The chosen ad leaves the heap and is marked unloaded, its expiry timer is
     * cancelled, and playback starts on the UI thread with isShowingAd set until a hide or
     * display-failure callback.
     */
    fun showAd() {
        // 没有加载成功的广告时回调展示失败
        if (loadedAdHighRevenueHeap.isEmpty()) {
            // 1002 when placements are queued or loading but none has loaded yet, 1001 when
            // nothing is queued or loading.
            if (loadPlacementIdQueue.isNotEmpty() || loadingQueueIsNotEmpty()) {
                listener.onAdShowFailed(
                    BeanUtils.getAdData(adUnitId, ""),
                    WellevexAdError(1002, "ad is loading")
                )
            } else {
                listener.onAdShowFailed(
                    BeanUtils.getAdData(adUnitId, ""),
                    WellevexAdError(1001, "ad is not loaded")
                )
            }
            return
        }

        var readyAd: MaxRewardedAd? = null
        var maxAd: MaxAd
        while (loadedAdHighRevenueHeap.isNotEmpty()) {
            maxAd = loadedAdHighRevenueHeap.poll() ?: continue
            val aPlacementId = maxAd.adUnitId
            val adInstance = MaxRewardedAd.getInstance(aPlacementId, context)
            if (adInstance != null && adInstance.isReady) {
                readyAd = adInstance
                break
            }
            // A dropped ad is no longer loaded, so addLoadPlacementIdQueue accepts it again.
            loadedPlacementIdMap[aPlacementId] = false
        }

        // 1003 means the heap was non-empty but every entry failed the isReady check and has been
        // dropped.
        if (readyAd == null) {
            listener.onAdShowFailed(
                BeanUtils.getAdData(adUnitId, ""),
                WellevexAdError(1003, "ad is not ready")
            )
            return
        }
        // Clearing loaded before the show lets onAdHidden or the next loadAd requeue this
        // placement for a new ad.
        loadedPlacementIdMap[readyAd.adUnitId] = false
        // The revenue listener is attached only here, at show time.
        readyAd.setRevenueListener(maxAdRevenueListener)

        // 展示之后需要停止自动过期的定时任务
        val scheduled = expiredScheduledFutureMap.remove(readyAd.adUnitId)
        if (scheduled != null && !scheduled.isCancelled) {
            LogUtils.d("$tag adUnitId=$adUnitId, placementId=${readyAd.adUnitId} stop the expired scheduled")
            // cancel(true) also interrupts the task if it is already running.
            scheduled.cancel(true)
        }

        LogUtils.d("$tag show adUnitId=$adUnitId, placementId=${readyAd.adUnitId}")
        isShowingAd = true
        // Taken from the map filled in onAdLoaded, so the play-request event carries the same data
        // as the load event.
        val adData = adDataMap[readyAd.adUnitId]
        val bi = BIDataUtils.getAdPlayRequest(adTypeInBI, adData, AdSessionIDManager.getAdSessionID(readyAd.adUnitId))
        BILogTrack.log("sdk_adplayrequest", bi)
        ThreadHelper.postUIThread({ readyAd.showAd(context) })
    }

    /**
     * Reports each paid impression to the listener as onAdValue with the rewarded_video format.
     */
    private val maxAdRevenueListener: MaxAdRevenueListener =
        MaxAdRevenueListener { maxAd ->
            LogUtils.d("$tag callback#onAdRevenuePaid adUnitId=$adUnitId, placementId=${maxAd.adUnitId}, revenue=${maxAd.revenue}")
            listener.onAdValue(
                BeanUtils.getAdData(adUnitId, maxAd),
                BeanUtils.getAdValueData(maxAd, "rewarded_video")
            )
        }

    /**
     * 遍历已加载的广告队列，找到可以展示的广告
     */
    private fun findCanShowAd(): MaxAd? {
        // Iterates without removing anything and returns the first entry whose SDK instance
        // reports ready; not-ready ads stay in the heap for showAd or expiry to drop. Returns null
        // for an empty heap.
        val iterator = loadedAdHighRevenueHeap.iterator()
        while (iterator.hasNext()) {
            val maxAd = iterator.next()
            val placementId = maxAd.adUnitId
            if (!placementId.isNullOrBlank()) {
                if (MaxRewardedAd.getInstance(placementId, context).isReady) {
                    return maxAd
                }
            }
        }
        return null
    }

    /**
     * Read-only check; unlike showAd it leaves stale entries in the heap.
     */
    fun isReady(): Boolean {
        return findCanShowAd() != null
    }

    fun isShowing(): Boolean {
        return isShowingAd
    }

    /**
     * Clears the flag without any SDK callback, so the expiry task can again trigger a reload when
     * all ads are gone.
     */
    fun unsetShowing() {
        LogUtils.d("$tag adUnitId=$adUnitId unsetShowing")
        isShowingAd = false
    }

    /**
     * Used by loadAd and the hide and display-failure callbacks to decide whether a running chain
     * will pick up queued work.
     */
    private fun loadingQueueIsNotEmpty(): Boolean {
        for (item in loadingPlacementIdMap.entries) {
            if (item.value) {
                return true
            }
        }
        return false
    }
}

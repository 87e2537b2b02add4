/*
 * Holds the ad mediation configuration that decides which ad channels AdMob, MAX and LevelPlay may
 * use, and answers the mediation libraries' per-channel checks from it. init must run first: it
 * loads a server config saved through SpUtils, or, when none is saved, applies a one-time local
 * launch-control file from assets that picks a channel list by device model and memory.
 * getAdConfig sends device metrics and ANR counts to the server, retries failures, saves the reply
 * and puts it into multiLoadConfig at once. The query methods read userAdConfig, which takes up a
 * saved server reply only on the next init.
 */
package com.wellevex.ad.platform.protocol

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import com.alibaba.fastjson.JSON
import com.wellevex.ad.bean.AdChannelConfigBean
import com.wellevex.ad.bean.AdConfigBean
import com.wellevex.ad.bean.AdLocalLaunchControlBean
import com.wellevex.ad.bean.AdLocalLaunchControlResultBean
import com.wellevex.ad.bean.AdMediationConfigBean
import com.wellevex.ad.bean.Channel
import com.wellevex.ad.bean.Mediation
import com.wellevex.ad.config.AdConfig
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.listener.OnSingleCallback
import com.wellevex.ad.net.ApiRequestManager
import com.wellevex.ad.utils.DeviceInfoUtils
import com.wellevex.ad.utils.LogUtils
import com.wellevex.ad.utils.ThreadHelper
import com.wellevex.common.utils.DeviceUtils
import com.wellevex.common.utils.SpUtils
import java.io.InputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONObject

object UserAdConfigManager {

    /**
     * Storage key for the active config as a JSON string; both the server reply and a matched
     * local launch-control result are written here, and its presence decides which branch init
     * takes.
     */
    private const val KEY_USER_AD_CONFIG = "ads_user_ad_config"
    private const val KYE_CHANNEL_GOOGLE = "Google"

    // 目前读取本地发布配置的配置文件名称
    private const val KEY_LOCAL_LAUNCH_CONTROL_FILE = "launch_control/ads_launch_control_config.json"
    /**
     * Boolean flag that makes the local launch-control file apply at most once per install, even
     * if it matched nothing.
     */
    private const val KEY_READ_LOCAL_LAUNCH_CONTROL_FLAG = "ads_read_local_launch_control"

    /**
     * Config read by every channel and group query below; null means no restrictions, so every
     * mediation stays enabled and no channel is disabled.
     */
    var userAdConfig: AdConfigBean? = null

    /**
     * Config read only by isMediationEnableMultiLoad; getAdConfig replaces it on success without
     * touching userAdConfig.
     */
    var multiLoadConfig: AdConfigBean? = null

    @JvmStatic
    fun init(context: Context) {
        // A saved config takes priority; the asset file is consulted only while nothing has been
        // saved.
        val adUserAdConfig = SpUtils.getString(context, KEY_USER_AD_CONFIG, null)
        if (adUserAdConfig == null) {
            val localConfig = readTextFromAssets(context, KEY_LOCAL_LAUNCH_CONTROL_FILE)
            handleLocalLaunchControlConfig(context, localConfig ?: "")
        } else {
            // A corrupt saved string leaves both configs null rather than failing startup.
            userAdConfig = try {
                JSON.parseObject(adUserAdConfig, AdConfigBean::class.java)
            } catch (e: Exception) {
                null
            }
            multiLoadConfig = userAdConfig
        }
    }

    @JvmStatic
    fun setLaunchControlConfig(context: Context, config: String) {
        // A launch-control string supplied at runtime is ignored once any config has been saved,
        // so it cannot override a server or earlier local result.
        if (SpUtils.getString(context, KEY_USER_AD_CONFIG, null) == null) {
            handleLocalLaunchControlConfig(context, config)
        }
    }

    @JvmStatic
    fun getStartUpConfig(mediation: Mediation): String {
        // Serializes the chosen mediation's config object; when it is absent an empty string is
        // serialized instead.
        return when (mediation) {
            Mediation.ADMOB -> JSON.toJSONString(userAdConfig?.mediationConfig?.admob ?: "")
            Mediation.MAX -> JSON.toJSONString(userAdConfig?.mediationConfig?.max ?: "")
            Mediation.LEVEL_PLAY -> JSON.toJSONString(userAdConfig?.mediationConfig?.ulp ?: "")
        }
    }

    @JvmStatic
    fun isEnableOpenMediation(mediation: Mediation): Boolean {
        // The result is inverted: a mediation is open unless its own network appears in its
        // disabled list, e.g. ADMOB with adsChannels containing the Google value gives false,
        // while a missing config gives true.
        return when (mediation) {
            Mediation.ADMOB -> userAdConfig?.mediationConfig?.admob?.adsChannels?.contains(
                Channel.Google.value
            ) ?: false

            Mediation.MAX -> userAdConfig?.mediationConfig?.max?.adsChannels?.contains(
                Channel.Applovin.value
            ) ?: false

            Mediation.LEVEL_PLAY -> userAdConfig?.mediationConfig?.ulp?.adsChannels?.contains(
                Channel.IronSource.value
            ) ?: false
        }.not()
    }

    @JvmStatic
    fun isMediationEnableMultiLoad(mediation: Mediation): Boolean {
        // Reads multiLoadConfig, so a fresh server reply takes effect here before the other
        // queries see it; a missing entry means no multi-load.
        return when (mediation) {
            Mediation.ADMOB -> multiLoadConfig?.mediationConfig?.admob?.canAdsMultiLoad ?: false
            Mediation.MAX -> multiLoadConfig?.mediationConfig?.max?.canAdsMultiLoad ?: false
            Mediation.LEVEL_PLAY -> multiLoadConfig?.mediationConfig?.ulp?.canAdsMultiLoad ?: false
        }
    }

    @JvmStatic
    fun getDisabledChannelList(mediation: Mediation): String {
        // Returns a JSON array of the disabled channels, or an empty array when the mediation has
        // no config.
        return when (mediation) {
            Mediation.ADMOB -> JSON.toJSONString(userAdConfig?.mediationConfig?.admob?.adsChannels ?: emptyList<String>())
            Mediation.MAX -> JSON.toJSONString(userAdConfig?.mediationConfig?.max?.adsChannels ?: emptyList<String>())
            Mediation.LEVEL_PLAY -> JSON.toJSONString(userAdConfig?.mediationConfig?.ulp?.adsChannels ?: emptyList<String>())
        }
    }

    @JvmStatic
    fun getConditionGroup(mediation: Mediation): String {
        return when (mediation) {
            Mediation.ADMOB -> userAdConfig?.mediationConfig?.admob?.conditionGroup ?: ""
            Mediation.MAX -> userAdConfig?.mediationConfig?.max?.conditionGroup ?: ""
            Mediation.LEVEL_PLAY -> userAdConfig?.mediationConfig?.ulp?.conditionGroup ?: ""
        }
    }

    @JvmStatic
    fun getResultGroup(mediation: Mediation): String {
        return when (mediation) {
            Mediation.ADMOB -> userAdConfig?.mediationConfig?.admob?.resultGroup ?: ""
            Mediation.MAX -> userAdConfig?.mediationConfig?.max?.resultGroup ?: ""
            Mediation.LEVEL_PLAY -> userAdConfig?.mediationConfig?.ulp?.resultGroup ?: ""
        }
    }

    @JvmStatic
    fun isDisableChannelInAdmob(channel: String): Boolean {
        // The returns inside let and run exit the whole function, so the elvis branch runs only
        // when the AdMob config is null; unlike MAX and LevelPlay there is no API-level rule here.
        return userAdConfig?.mediationConfig?.admob?.let {
            val disable = it.adsChannels.contains(channel)
            LogUtils.d("来自admob三方库的调用，channel : $channel, disable : $disable")
            return disable
        } ?: run {
            LogUtils.d("来自admob三方库的调用，channel : $channel, disable : false")
            return false
        }
    }

    @JvmStatic
    fun isDisableChannelInMax(channel: String): Boolean {
        // Below API 23 the Google channel is always reported disabled for MAX, whatever the config
        // says.
        if (Build.VERSION.SDK_INT < 23 && TextUtils.equals(channel, KYE_CHANNEL_GOOGLE)) {
            LogUtils.d("来自max三方库的调用，channel : $channel, disable : true")
            return true
        }
        return userAdConfig?.mediationConfig?.max?.let {
            val disable = it.adsChannels.contains(channel)
            LogUtils.d("来自max三方库的调用，channel : $channel, disable : $disable")
            return disable
        } ?: run {
            LogUtils.d("来自max三方库的调用，channel : $channel, disable : false")
            return false
        }
    }

    @JvmStatic
    fun isDisableChannelInLevelPlay(channel: String): Boolean {
        // Same API 23 rule as MAX: Google is always disabled on older devices for LevelPlay.
        if (Build.VERSION.SDK_INT < 23 && TextUtils.equals(channel, KYE_CHANNEL_GOOGLE)) {
            LogUtils.d("来自levelplay三方库的调用，channel : $channel, disable : true")
            return true
        }
        return userAdConfig?.mediationConfig?.ulp?.let {
            val disable = it.adsChannels.contains(channel)
            LogUtils.d("来自levelplay三方库的调用，channel : $channel, disable : $disable")
            return disable
        } ?: run {
            LogUtils.d("来自levelplay三方库的调用，channel : $channel, disable : false")
            return false
        }
    }

    @JvmStatic
    fun getAdConfig(context: Context, requestCallback: OnSingleCallback<Int>) {
        // Wraps the retrying request so the caller hears exactly one result code: 0 success, 1
        // failure after all retries, 2 when five seconds pass first; the timer starts when this
        // object is built, before the first request, and covers all retries.
        getAdConfig(context, 0, object : OnCallback<Any> {
            // The lock plus nulling the callback make the timeout and the request outcome race
            // safely; whichever runs first delivers, the other sees null and does nothing.
            private val lock = ReentrantLock()
            private var callback: OnSingleCallback<Int>? = requestCallback
            private var future: ScheduledFuture<*>? = null

            init {
                LogUtils.d("getAdConfig start 5s timeout task.")
                this.future = ThreadHelper.schedule(5L, TimeUnit.SECONDS) {
                    lock.lock()
                    LogUtils.d("getAdConfig timeout 5s")
                    callback?.let {
                        it.callback(2)
                        callback = null
                    }
                    lock.unlock()
                }
            }

            // A success after the timeout still saves the config inside the inner request, but the
            // caller is not told again.
            override fun onSuccess(data: Any?) {
                lock.lock()
                callback?.let {
                    future?.let { task ->
                        if (!task.isDone) {
                            LogUtils.d("getAdConfig success, remove the timeout task.")
                            task.cancel(true)
                            future = null
                        }
                    }
                    it.callback(0)
                    callback = null
                }
                lock.unlock()
            }

            override fun onFailed(code: Int, msg: String) {
                lock.lock()
                callback?.let {
                    future?.let { task ->
                        if (!task.isDone) {
                            LogUtils.d("getAdConfig failed, remove the timeout task.")
                            task.cancel(true)
                            future = null
                        }
                    }
                    it.callback(1)
                    callback = null
                }
                lock.unlock()
            }
        })
    }

    @JvmStatic
    fun getAdConfig(context: Context, times: Int = 0, requestCallback: OnCallback<Any>? = null) {
        val nextTime = times + 1
        val paramsMap = hashMapOf<String, Any?>()
        val cpuName = DeviceInfoUtils.getCpuName()
        paramsMap["cpuModel"] = cpuName ?: Build.HARDWARE
        paramsMap["cpuCoreNum"] = Runtime.getRuntime().availableProcessors()
        paramsMap["memRemain"] = DeviceInfoUtils.getAvailableMemory(context)
        paramsMap["memTotal"] = DeviceInfoUtils.getTotalMemorySize()
        paramsMap["dwidth"] = DeviceUtils.getScreenWidth(context)
        paramsMap["dheight"] = DeviceUtils.getScreenHeight(context)
        paramsMap["dppi"] = calculatePPI(context)
        // Counts are cumulative windows: an ANR one day old is counted in every key from anr1 to
        // anr30.
        val anrData = getAnrOccurrences(context)
        paramsMap["anr1"] = anrData[1] ?: 0
        paramsMap["anr3"] = anrData[3] ?: 0
        paramsMap["anr5"] = anrData[5] ?: 0
        paramsMap["anr7"] = anrData[7] ?: 0
        paramsMap["anr15"] = anrData[15] ?: 0
        paramsMap["anr30"] = anrData[30] ?: 0
        ApiRequestManager.getAdConfigRequest(context, paramsMap, object : OnCallback<JSONObject> {
            // A null body still reports success but saves nothing and leaves multiLoadConfig
            // unchanged.
            override fun onSuccess(data: JSONObject?) {
                val config = data?.toString()
                config?.let {
                    // The raw reply is saved before parsing, so the next init loads it into
                    // userAdConfig even though this method only sets multiLoadConfig.
                    SpUtils.putString(context, KEY_USER_AD_CONFIG, it)
                    val configBean = JSON.parseObject(it, AdConfigBean::class.java)
                    multiLoadConfig = configBean
                    AdConfig.getInstance().setAdServerPreloadingConfig(context, configBean?.adServerPreloadingConfig)
                }
                // Runs on both final success and final failure, so multi-load status is refreshed
                // once per call chain, not per retry.
                AdsMultiLoadConfigManager.updateMediationMultiLoadEnableStatus()
                requestCallback?.onSuccess(null)
            }

            override fun onFailed(code: Int, msg: String) {
                if (nextTime <= 3) {
                    getAdConfig(context, nextTime, requestCallback)
                } else {
                    AdsMultiLoadConfigManager.updateMediationMultiLoadEnableStatus()
                    requestCallback?.onFailed(code, msg)
                }
            }
        })
    }

    /**
     * The result is pixels per inch, truncated. For 1080x1920 at xdpi = ydpi = 400: 5.507 inches,
     * 2202.9 pixels, giving 400.
     */
    private fun calculatePPI(context: Context): Int {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val dpiX = metrics.xdpi
        val dpiY = metrics.ydpi
        val diagonalInInches =
            sqrt((width * 1.0 / dpiX).pow(2.0) + (height * 1.0 / dpiY).pow(2.0)).toFloat()
        val pixelsPerInch = sqrt((width * width + height * height).toDouble()) / diagonalInInches
        return pixelsPerInch.toInt()
    }

    /**
     * Returns, for each window of 1, 3, 5, 7, 15 and 30 days, how many stored ANR timestamps fall
     * within it; any exception leaves the counts reached so far, all zeros if the stored list
     * cannot be parsed.
     */
    private fun getAnrOccurrences(context: Context): MutableMap<Int, Int> {
        val occurrences = mutableMapOf(1 to 0, 3 to 0, 5 to 0, 7 to 0, 15 to 0, 30 to 0)
        try {
            val recordTimeListJson = SpUtils.getString(context, "anr_record_time_list", "[]")
            val recordTimeList = mutableListOf<Long>()
            JSON.parseArray(recordTimeListJson, Long::class.java)?.forEach {
                recordTimeList.add(it)
            }
            val currentTime = Date()
            recordTimeList.forEach { time ->
                val startTime = time.toLong()
                val timeDiff = currentTime.time - startTime
                // DAYS.convert truncates, so an ANR 2.5 days old gives 2 and is counted in the
                // 3-day window and wider ones but not in the 1-day window.
                val convert = TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS)
                listOf(1, 3, 5, 7, 15, 30).forEach { day ->
                    if (convert <= day) {
                        occurrences[day] = occurrences[day]!! + 1
                    }
                }
            }
        } catch (e: Exception) {
            // nothing to do now.
        }
        return occurrences
    }

    /**
     * Empty config clears both fields; otherwise the file is evaluated only if the once-only flag
     * is unset, and when the flag is already set nothing changes.
     */
    private fun handleLocalLaunchControlConfig(context: Context, config: String) {
        if (config.isEmpty()) {
            // 当前发行未使用发布配置文件，设置全局配置为空。
            userAdConfig = null
            multiLoadConfig = null
        } else if (!SpUtils.getBoolean(context, KEY_READ_LOCAL_LAUNCH_CONTROL_FLAG, false)) {
            // 本地上线控制配置只读取一次
            SpUtils.putBoolean(context, KEY_READ_LOCAL_LAUNCH_CONTROL_FLAG, true)
            try {
                JSON.parseObject(config, AdLocalLaunchControlBean::class.java)?.let { controlBean ->
                    // 获取满足上线控制配置条件的条件组
                    val conditionGroup = getLocalLaunchConditionGroup(controlBean)
                    if (!conditionGroup.isNullOrEmpty()) {
                        // 获取满足上线控制配置条件组对应的投放配置
                        getLocalLaunchResultGroup(controlBean, conditionGroup)?.let { resultGroupInfo ->
                            val userAdConfig = formatResultGroupToUserAdConfig(resultGroupInfo)
                            this.userAdConfig = userAdConfig
                            LogUtils.d("Launch control userAdConfig: ${JSON.toJSONString(userAdConfig)}")
                            // Saving the result means the next init takes the saved branch and
                            // never reads the asset file again.
                            SpUtils.putString(context, KEY_USER_AD_CONFIG, JSON.toJSONString(userAdConfig))
                        }
                    }
                }
            } catch (e: Exception) {
                // A parse failure clears userAdConfig; when the parse succeeds but no group
                // matches, userAdConfig keeps whatever value it already had.
                userAdConfig = null
            }
            // multiLoadConfig mirrors the outcome so multi-load checks use the same local result.
            multiLoadConfig = userAdConfig
        }
    }

    /**
     * Returns null when the asset is missing or unreadable; the stream is closed in finally on
     * both paths.
     */
    private fun readTextFromAssets(context: Context, fileName: String): String? {
        var inputStream: InputStream? = null
        return try {
            inputStream = context.assets.open(fileName)
            return inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            null
        } finally {
            inputStream?.close()
        }
    }

    /**
     * The first condition entry that matches, in list order, wins; the memory range is half-open,
     * so with memoryLeft 4 and memoryRight 6 a 5.6 device matches and a 6.0 device does not.
     */
    private fun getLocalLaunchConditionGroup(controlBean: AdLocalLaunchControlBean): String? {
        val deviceModel = DeviceUtils.getDeviceModel()
        val deviceMemorySizeByte = DeviceInfoUtils.getTotalMemorySize()
        // Total memory in GiB, rounded to one decimal: 6,000,000,000 bytes gives 5.588, stored as
        // 5.6. US symbols keep the decimal point that toFloat reads, whatever the device locale.
        val deviceMemorySize = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US)).format(deviceMemorySizeByte / 1024F / 1024F / 1024F).toFloat()
        LogUtils.d("Launch control deviceModel: $deviceModel, deviceMemorySize: $deviceMemorySize")
        controlBean.conditionGroup?.forEach {
            // An entry with a model and both memory bounds needs both to match; with a model only,
            // the model alone decides.
            if (!it.deviceModel.isNullOrEmpty()) {
                if (it.memoryLeft != null && it.memoryRight != null) {
                    if (it.deviceModel!!.contains(deviceModel) && deviceMemorySize >= it.memoryLeft!! && deviceMemorySize < it.memoryRight!!) {
                        LogUtils.d("Launch control conditionGroup: ${it.conditionGroup}")
                        return it.conditionGroup
                    }
                } else {
                    if (it.deviceModel!!.contains(deviceModel)) {
                        LogUtils.d("Launch control conditionGroup: ${it.conditionGroup}")
                        return it.conditionGroup
                    }
                }
            } else {
                // Without a model only the memory range counts, and an entry with neither a model
                // nor both bounds never matches.
                if (it.memoryLeft != null && it.memoryRight != null) {
                    if (deviceMemorySize >= it.memoryLeft!! && deviceMemorySize < it.memoryRight!!) {
                        LogUtils.d("Launch control conditionGroup: ${it.conditionGroup}")
                        return it.conditionGroup
                    }
                }
            }
        }
        return null
    }

    private fun getLocalLaunchResultGroup(controlBean: AdLocalLaunchControlBean, conditionGroup: String?): AdLocalLaunchControlResultBean? {
        // Returns the first result entry whose conditionGroup equals the matched name;
        // TextUtils.equals tolerates nulls on either side.
        controlBean.resultGroup?.forEach {
            if (TextUtils.equals(it.conditionGroup, conditionGroup)) {
                LogUtils.d("Launch control resultInfo: ${JSON.toJSONString(it)}")
                return it
            }
        }
        return null
    }

    /**
     * Each non-empty channel list becomes that mediation's disabled list, and the condition-group
     * name fills both conditionGroup and resultGroup; a null or empty list leaves that mediation
     * null, so it stays open with no channels disabled.
     */
    private fun formatResultGroupToUserAdConfig(resultGroup: AdLocalLaunchControlResultBean): AdConfigBean {
        val config = AdConfigBean()
        config.mediationConfig = AdMediationConfigBean()

        resultGroup.admob?.let { adsChannels ->
            if (adsChannels.isNotEmpty()) {
                config.mediationConfig?.admob = AdChannelConfigBean()
                config.mediationConfig?.admob?.let {
                    it.adsChannels = adsChannels
                    it.conditionGroup = resultGroup.conditionGroup
                    it.resultGroup = resultGroup.conditionGroup
                }
            }
        }

        resultGroup.max?.let { adsChannels ->
            if (adsChannels.isNotEmpty()) {
                config.mediationConfig?.max = AdChannelConfigBean()
                config.mediationConfig?.max?.let {
                    it.adsChannels = adsChannels
                    it.conditionGroup = resultGroup.conditionGroup
                    it.resultGroup = resultGroup.conditionGroup
                }
            }
        }

        resultGroup.levelPlay?.let { adsChannels ->
            if (adsChannels.isNotEmpty()) {
                config.mediationConfig?.ulp = AdChannelConfigBean()
                config.mediationConfig?.ulp?.let {
                    it.adsChannels = adsChannels
                    it.conditionGroup = resultGroup.conditionGroup
                    it.resultGroup = resultGroup.conditionGroup
                }
            }
        }

        return config
    }

}

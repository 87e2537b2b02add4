/*
 * Reports whether the adapter library for an ad channel is on the classpath under a given
 * mediation. checkAdapterLibExist maps the pair to a fully qualified adapter class name through
 * getAdapterLibClassName, checks it with ClassCheckUtils and memoizes the answer in a shared
 * companion-level map.
 */
package com.wellevex.ad.config

import com.wellevex.ad.bean.Mediation
import com.wellevex.common.utils.ClassCheckUtils
import kotlin.jvm.JvmStatic

class  MediationAdapterLibConfig {

    enum class AdChannel {MTG, BidMachine, Moloco, Inmobi}
    companion object {
        /**
         * Keyed by "mediation-channel" text. Holds both true and false results, so each pair's
         * class is checked at most once per process.
         */
        private val cache: HashMap<String, Boolean> = hashMapOf()

        @JvmStatic
        fun checkAdapterLibExist(mediation: Mediation, adChannel: AdChannel) : Boolean {
            // Built from each value's toString; for AdChannel that is the enum name, such as
            // "...-Moloco".
            val key = "$mediation-$adChannel"
            cache[key]?.let {
                return it
            }
            val adapterClassName = getAdapterLibClassName(mediation,adChannel)
            // A blank name means no adapter is mapped for the pair. It returns false without
            // caching, so the lookup repeats on the next call.
            if (adapterClassName.isBlank()){
                return false
            }
            // Cached whether true or false.
            val isExist = ClassCheckUtils.classIsExist(adapterClassName)
            cache[key] = isExist
            return isExist
        }
        
        /**
         * Returns an empty string where no adapter class is known for the pair.
         */
        private fun getAdapterLibClassName(mediation: Mediation, adChannel: AdChannel) : String {
            return when(mediation){
                Mediation.ADMOB -> {
                    when (adChannel) {
                        AdChannel.MTG -> "com.google.ads.mediation.mintegral.MintegralMediationAdapter"
                        // AdMob has no BidMachine adapter name here, so checkAdapterLibExist
                        // always reports false for that pair.
                        AdChannel.BidMachine -> ""
                        AdChannel.Moloco -> "com.google.ads.mediation.moloco.MolocoMediationAdapter"
                        AdChannel.Inmobi -> "com.google.ads.mediation.inmobi.InMobiMediationAdapter"
                    }
                }
                Mediation.MAX -> {
                    when (adChannel) {
                        AdChannel.MTG -> "com.applovin.mediation.adapters.MintegralMediationAdapter"
                        AdChannel.BidMachine -> "com.applovin.mediation.adapters.BidMachineMediationAdapter"
                        AdChannel.Moloco -> "com.applovin.mediation.adapters.MolocoMediationAdapter"
                        AdChannel.Inmobi -> "com.applovin.mediation.adapters.InMobiMediationAdapter"
                    }
                }
                Mediation.LEVEL_PLAY -> {
                    when (adChannel) {
                        AdChannel.MTG -> "com.ironsource.adapters.mintegral.MintegralAdapter"
                        AdChannel.BidMachine -> "com.ironsource.adapters.bidmachine.BidMachineAdapter"
                        AdChannel.Moloco -> "com.ironsource.adapters.moloco.MolocoAdapter"
                        AdChannel.Inmobi -> "com.ironsource.adapters.inmobi.InMobiAdapter"
                    }
                }
            }
        }
        
    }
}

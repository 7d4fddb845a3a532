/*
 * Keeps a small pool of native ads. Each one sits in requestingAds while it loads and moves to
 * preparedAds once it succeeds, so a screen can pop a ready ad. prepare tops both lists up to a
 * target count, and createNativeAdItem picks an ad network from the comma-separated petCafeType
 * setting. On failure the pool steps through the other networks in turn. When no request is left
 * pending it dispatches event 84.
 */
package com.qualavik.mylittlepet.global

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.Logger
import com.qualavik.mylittlepet.nativead.AdmobNativeAdItem
import com.qualavik.mylittlepet.nativead.BaseNativeAdItem
import com.qualavik.mylittlepet.nativead.DableNativeAdItem
import com.qualavik.mylittlepet.nativead.FBNativeAdItem
import com.qualavik.mylittlepet.nativead.NativeAdItemListener

object AdPoolManager : NativeAdItemListener {
    const val PREPARE_COUNT = 1
    private var requestingAds:ArrayList<BaseNativeAdItem> = ArrayList()
    private var preparedAds:ArrayList<BaseNativeAdItem> = ArrayList()
    private var currentAdType = 0
    private var successiveFailCount = 0

    fun checkExpired() {
        val currentTime = System.currentTimeMillis()
        // Walking the indices from the end keeps removeAt from shifting entries that have not been
        // checked yet.
        for (i in requestingAds.size-1 downTo 0) {
            if (requestingAds[i].isExpired(currentTime)) {
                requestingAds.removeAt(i)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Expire Requesting Ad")
            }
        }
        for (i in preparedAds.size-1 downTo 0) {
            if (preparedAds[i].isExpired(currentTime)) {
                preparedAds.removeAt(i)
                if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Expire Prepared Ad")
            }
        }
    }

    fun prepare(count:Int, checkExpired:Boolean) {
        if (checkExpired) {
            this.checkExpired()
        }

        // Pending requests count toward the target: count 3 with 1 prepared and 1 requesting asks
        // for only 1 more.
        val remainCount = count - preparedAds.size - requestingAds.size
        if (remainCount <= 0) return

        if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Prepare New Ad : $remainCount")
        for (i in 0 until remainCount) {
            // An empty or unknown network type ends the whole loop, not just this pass.
            val adItem = createNativeAdItem() ?: return
            requestingAds.add(adItem)
            adItem.setAdListener(this)
            adItem.loadAd()
            if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Load New Ad : ${getAdTypes()[currentAdType % getAdTypes().size]}")
        }
    }

    fun getAdTypes() : Array<String> {
        val petCafeType = RawData.current.petCafeType
        if (petCafeType.isEmpty()) return arrayOf()

        // "admob,dable" gives ["admob","dable"], and this order is the rotation order used after a
        // failure.
        return petCafeType.split(",").toTypedArray()
    }

    fun createNativeAdItem() : BaseNativeAdItem? {
        val adTypes = getAdTypes()
        if (adTypes.isEmpty()) return null

        // A random network is drawn only when the last attempt did not fail; during a run of
        // failures the rotated currentAdType is kept.
        if (successiveFailCount == 0) {
            currentAdType = AppInstance.getRandomInt(adTypes.size)
        }
        // The modulo keeps an old index in range if the type list has become shorter.
        return when(adTypes[currentAdType % adTypes.size]) {
            "audience" -> FBNativeAdItem(AppInstance.context)
            "admob" -> AdmobNativeAdItem()
            "dable" -> DableNativeAdItem()
            else -> null
        }
    }

    fun getAdTypeCount() : Int {
        return getAdTypes().size
    }

    fun hasAvailableAd() : Boolean {
        // Expired items are removed first so a stale ad is not reported as available.
        checkExpired()
        return preparedAds.isNotEmpty()
    }

    fun popAvailableAd() : BaseNativeAdItem? {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "popAvailableAd")
        if (preparedAds.isEmpty()) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Empty Prepared Ad")
            return null
        }

        // The oldest prepared ad is handed out first and leaves the pool; expiry is not checked
        // here.
        return preparedAds.removeAt(0)
    }

    fun checkAllLoaded() {
        if (requestingAds.isNotEmpty()) return
        EventDispatcher.dispatchEvent(84, null)
    }

    override fun onNativeAdItemError(adItem:BaseNativeAdItem, errorMsg:String) {
        // Callbacks for items that are no longer being requested, such as ones dropped by
        // checkExpired, are ignored.
        if (requestingAds.indexOf(adItem) == -1) return

        if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Ad Load Failed : $errorMsg")
        requestingAds.remove(adItem)
        successiveFailCount++

        val maxCount = getAdTypeCount()
        // With three types, a failure on type 1 retries type 2 and then type 0, and the third
        // failure in a row resets the count and stops. prepare(1, true) requests an ad only when
        // nothing else is prepared or pending.
        if (successiveFailCount < maxCount) {
            currentAdType = (currentAdType + 1) % maxCount
            prepare(1, true)    // Try next
        }
        else {
            successiveFailCount = 0
            checkAllLoaded()
        }
    }

    override fun onNativeAdItemLoaded(adItem:BaseNativeAdItem) {
        val requestIndex = requestingAds.indexOf(adItem)
        if (requestIndex == -1) return

        if (Logger.canLog) Logger.writeLog(Logger.TAG_AD, "Ad Load Succeeded")
        preparedAds.add(adItem)
        requestingAds.removeAt(requestIndex)
        // A success ends the failure run, so the next request draws a random network again.
        successiveFailCount = 0
        checkAllLoaded()
    }
}

/*
 * Defines the lifecycle shared by native ad items: a subclass sets expireTime, starts loading in
 * loadAd, then reports through fireOnSuccess or fireOnError to the one listener set with
 * setAdListener, after which setContentView binds the ad into a layout.
 */
package com.qualavik.mylittlepet.nativead

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.qualavik.appframework.base.AppInstance
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjResManager

abstract class BaseNativeAdItem {

    var expireTime: Long = 0
        protected set
    abstract val layoutId: Int
    open val isExtraLayout: Boolean
        get() = false

    protected var listener: NativeAdItemListener? = null

    fun isExpired(now: Long): Boolean {
        // Strictly greater, so an item is still valid at exactly expireTime.
        return now > expireTime
    }

    fun setAdListener(adListener: NativeAdItemListener?) {
        this.listener = adListener
    }

    abstract fun loadAd()
    abstract fun setContentView(contentView: ViewGroup)

    fun fireOnError(message: String) {

        listener?.onNativeAdItemError(this, message)
    }

    fun fireOnSuccess() {
        listener?.onNativeAdItemLoaded(this)
    }

    // Pet 랜덤 썸네일 이미지 가져오기
    protected val petFaceDrawable: Drawable?
        get () {
            // Each read picks a new random pet, so two reads can return different faces; null when
            // that pet's icon bitmap cannot be loaded.
            val pets = RawData.current.rawDataPets
            val objId = pets[AppInstance.getRandomInt(pets.size)].objId
            val drawable = ObjResManager.loadPetIconBitmap(objId, "pet_small_" + objId + ".png", R.drawable.pet_small_default) ?: return null
            return BitmapDrawable(AppInstance.context.resources, drawable)
        }
}

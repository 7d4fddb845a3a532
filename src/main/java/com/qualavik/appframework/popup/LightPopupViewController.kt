/*
 * Contract a host implements to keep the popups shown over an activity. A popup calls addPopupView
 * from show(), dismissPopupView from dismiss(), and uses getActivity for its activity and keyboard
 * calls; the other members let the host dismiss, count and query popups and route activity,
 * permission, photo and saved-state callbacks.
 */
package com.qualavik.appframework.popup

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.photo.PhotoSelector

interface LightPopupViewController {
    fun addPopupView(popupView: LightPopupView)
    fun dismissPopupView(popupView: LightPopupView)
    fun dismissAllPopupView()
    fun dismissAllPopupView(isHomeButton: Boolean)
    fun dismissTopPopupView(): Boolean
    fun hasPopupView(): Boolean
    val popupCount: Int
    fun getLoadingPopupView(): LightPopupView?
    fun isDismissingAllPopups(): Boolean
    fun getActivity(): BaseActivity?
    fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    fun handleOnRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean
    fun handleOnSelectPhotoResult(selector: PhotoSelector?, reqId: Int, isSucceeded: Boolean, photoUries: Array<out Uri>?): Boolean
    fun onSaveInstanceState(outState: Bundle?)
    fun onCreateInstanceState(bundle: Bundle?)
}

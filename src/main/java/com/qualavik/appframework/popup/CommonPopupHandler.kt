/*
 * Supplies each client's popup pieces: a dialog configuration for each integer dialog type, the
 * default dialog types, and loading views, either inside a parent or as a popup.
 */
package com.qualavik.appframework.popup

import android.view.View
import android.view.ViewGroup

import com.qualavik.appframework.base.BaseActivity

interface CommonPopupHandler {
	fun getDialogPopupConfig( dialogType : Int) : DialogPopupConfig
	fun getDefaultDialogType( isSingleButton : Boolean) : Int
	fun getDefaultEditDialogType() : Int

	fun createLoadingView( parent : ViewGroup) : View?
	fun createLoadingPopupView(activity: BaseActivity) : BaseLoadingPopupView
}

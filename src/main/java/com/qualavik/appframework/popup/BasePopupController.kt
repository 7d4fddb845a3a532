package com.qualavik.appframework.popup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout

import com.qualavik.appframework.photo.PhotoSelector
import com.qualavik.appframework.util.GarbageViewManager

// popup 관리를 위한 구현 클래스
//   화면에 하나 이상의 popup 을 표시, 관리
//   activity의 lifecycle 에 맞추어 popup 을 표시 / 종료 처리
abstract class BasePopupController : LightPopupViewController {
	// dismissAllPopups 처리 중인지 여부
	override fun isDismissingAllPopups(): Boolean = _isDismissingAllPopups
	private var _isDismissingAllPopups = false

	// popup view 하나를 추가
	override fun addPopupView(popupView: LightPopupView) {
		getActivity()!!.addContentView(popupView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		popupViews.add(popupView)
	}

	// 모든 popup 을 종료
	override fun dismissAllPopupView() {
		dismissAllPopupView(false)
	}

	override fun dismissAllPopupView(isHomeButton : Boolean) {
		if ( popupViews.size == 0) return
		// Lets popups check isDismissingAllPopups while they are being closed here.
		_isDismissingAllPopups = true

		// iterate over a copy, since popupViews is modified inside the loop
		val list = ArrayList(popupViews)
		// The last added popup is the top one, and only it gets true in dismissWithHomeButton.
		val topPopup = if ( list.size == 0) null else list[list.size - 1]

		for( v in list) {
			// A popup whose dismiss throws is still removed and reported, so the rest keep
			// closing.
			try {
				if ( isHomeButton)
					v.dismissWithHomeButton( topPopup == v)
				else
					v.dismiss()
			}
			catch (e : Throwable) {
			}
			// No-op if the popup's own dismiss already removed it through dismissPopupView.
			popupViews.remove(v)
			handleDismissPopup(v)
		}

		popupViews.clear()
		_isDismissingAllPopups = false

		handleAllPopupDismissed()
	}

	// individual popup dismiss
	override fun dismissPopupView(popupView : LightPopupView) {
		GarbageViewManager.addGarbageView(popupView)

		popupViews.remove(popupView)
		handleDismissPopup(popupView)

		// Fires only when the last remaining popup goes away.
		if ( popupViews.size == 0)
			handleAllPopupDismissed()
	}

	override fun hasPopupView(): Boolean {
		return popupViews.size > 0
	}

	override val popupCount: Int get() = popupViews.size

	fun isCancellable(): Boolean {
		if ( popupViews.size == 0) return false
		// The top popup is the last one added.
		return popupViews[popupViews.size - 1].isCancellable
	}

	// lifecycle 처리 -> 최상위 popup 의 callback 호출...
	//   true return - 호출된 대상이 cancel 처리 ->
	//   False return - Popup 없음 / 처리 안함
	override fun dismissTopPopupView() : Boolean {
		if ( popupViews.size == 0) return false
		return popupViews[popupViews.size-1].handleBackButton()
	}

	override fun getLoadingPopupView(): LightPopupView? {
		for( v in popupViews)
			// Returns the oldest loading popup if more than one is open.
			if ( v is BaseLoadingPopupView)
				return v
		return null
	}


	// Photo Selector 관련 callback
	override fun handleOnSelectPhotoResult( selector : PhotoSelector?, reqId: Int, isSucceeded: Boolean, photoUries: Array<out Uri>?) : Boolean {
		// Offered to popups oldest first; the first one returning true consumes the result.
		for( v in popupViews) {
			if ( v.handleOnSelectPhotoResult( selector, reqId, isSucceeded, photoUries))
				return true
		}
		return false
	}


	// for handling request permission / intent results
	override fun handleOnRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) : Boolean {
		for( v in popupViews) {
			if ( v.handleOnRequestPermissionsResult(requestCode, permissions, grantResults))
				return true
		}
		return false
	}

	override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) : Boolean {
		for( v in popupViews) {
			if ( v.handleOnActivityResult(requestCode, resultCode, data))
				return true
		}
		return false
	}


	// Save / restore state
	override fun onSaveInstanceState(outState : Bundle?) {
		if ( popupViews.size == 0) return
		var popupStates : ArrayList<Bundle>? = null
		for( v in popupViews) {
			val state = v.onSavePopupInstanceState()
			if ( state != null) {
				// The class name is kept so onCreateInstanceState can rebuild the popup by
				// reflection.
				state.putString( "popupClass", v.javaClass.name)
				if ( popupStates == null) popupStates = ArrayList()
				popupStates.add( state)
			}
		}
		if ( popupStates != null)
			// Popups returning null state are not saved, and the key is absent when none saved
			// any.
			outState!!.putParcelableArrayList("popupControllerState", popupStates)
	}

	override fun onCreateInstanceState(savedInstanceState : Bundle?) {
		// savedInstanceState must be non-null here.
		val controllerState = savedInstanceState!!.getParcelableArrayList<Parcelable>("popupControllerState")
		if ( controllerState == null) return
		val activity = getActivity()!!
		for( r in controllerState) {
			val state = r as Bundle
			val pClass = state.getString( "popupClass")
			try {
				// Each saved popup class needs a (Context, LightPopupViewController, Bundle)
				// constructor.
				val alertDialog = Class.forName( pClass!!).getDeclaredConstructor(
					Context::class.java,
					LightPopupViewController::class.java,
					Bundle::class.java).newInstance(activity, this, state) as LightPopupView
				alertDialog.show()
			}
			catch (e : Throwable) {
				// A popup that fails to rebuild is logged and skipped, and the others are still
				// restored.
				e.printStackTrace()
			}
		}
	}

	// 모든 popup 이 종료되었을 때 호출
	protected open fun handleAllPopupDismissed() {
	}

	// additional processing when a popup is dismissed
	protected open fun handleDismissPopup(popupView : LightPopupView) {
	}

	private var popupViews = ArrayList<LightPopupView>()
}

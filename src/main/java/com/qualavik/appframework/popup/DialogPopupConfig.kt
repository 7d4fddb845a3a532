/*
 * Holds the resource ids a light dialog popup needs, and maps each PopupButtonType to its button
 * view id or text resource id, resolving the text through a Context.
 */
package com.qualavik.appframework.popup

import android.content.Context

// configuration container for light popup dialog
open class DialogPopupConfig constructor(
	val layoutId 		: Int,
	val titleId 		: Int,
	val messageId 		: Int,
	val okButtonId 		: Int,
	val cancelButtonId 	: Int,
	val okTextId 		: Int,
	val cancelTextId 	: Int,
	val isCancellable   : Boolean,
	val flags			: Int = 0,
	val isCenterAlign	: Boolean = false,
	val middleButtonId 	: Int = 0,
	val middleTextId 	: Int = 0
) {
	companion object {
		// 하나의 button만 표시할 경우
		const val FLAG_SINGLE_BUTTON = 1
	}

	/**
	 * Tests only the FLAG_SINGLE_BUTTON bit of flags: flags 3 gives true and flags 2 gives false.
	 */
	val isSingleButton : Boolean get() {
		return (flags and FLAG_SINGLE_BUTTON) != 0
	}

	fun getButtonTextId(buttonType: PopupButtonType) : Int {
		return when( buttonType) {
			PopupButtonType.OK -> okTextId
			PopupButtonType.Cancel-> cancelTextId
			PopupButtonType.Middle	-> middleTextId
		}
	}

	fun getButtonText(context: Context, buttonType: PopupButtonType) : String? {
		val id = getButtonTextId(buttonType)
		// A text id of 0, the default for the middle button, means no text, so this returns null
		// instead of calling getString.
		return if (id == 0) null else context.getString(id)
	}

	fun getButtonId( buttonType : PopupButtonType) : Int {
		return when( buttonType) {
			PopupButtonType.OK 		-> okButtonId
			PopupButtonType.Cancel 	-> cancelButtonId
			PopupButtonType.Middle	-> middleButtonId
		}
	}
}

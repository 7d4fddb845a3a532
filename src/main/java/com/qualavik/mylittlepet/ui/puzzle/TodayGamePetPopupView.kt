/*
 * Shows a popup that presents one pet by id and offers to open the puzzle game. createView
 * inflates the layout and binds the annotated fields, then hides the message until the pet control
 * reports that its resource is ready, at which point updateMessage fills in the pet's name.
 * Building the view also calls GameDataManager.resetDayChanged. OK launches PuzzleGameActivity and
 * closes the popup, while Close only closes it.
 */
package com.qualavik.mylittlepet.ui.puzzle

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.view.View
import android.widget.TextView
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.data.formatter.IGaFormatter
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.GameDataManager
import com.qualavik.mylittlepet.pet.ObjControlBase
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent
import com.qualavik.mylittlepet.pet.PetControl

/**
 * 오늘의 팻 팝업
 */
class TodayGamePetPopupView(context: Context, controller: LightPopupViewController, var petId: String) : LightPopupView(context, controller) {
	@SetViewId(R.id.pet_control)
	lateinit var petControl: PetControl
	@SetViewId(R.id.text_message)
	lateinit var tvMessage: TextView

	@SetViewId(R.id.btn_ok)
	lateinit var btnOK: View

	@SetViewId(R.id.btn_close)
	lateinit var btnClose: View

	override fun createView(): View {
		val v = safeInflate(R.layout.popup_today_game_pet)
		// Must run before any of the lateinit fields are used below, or they are still unset.
		AnnotationUtil.connectViewIds(this, v)
		tvMessage.visibility = INVISIBLE
		petControl.resourceEvent = object: OnObjResourceReadyEvent {
			override fun onObjResourceReady(objControl: ObjControlBase) {
				updateMessage()
			}
			// On failure the message stays hidden.
			override fun onObjResourceFailed(objControl: ObjControlBase) {}
		}
		petControl.isTouchable = false
		petControl.isDraggable = false
		petControl.moveObjPosition(Point(50f.dp2px, 50f.dp2px), true)
		petControl.setResInfo("pet", petId)
		GameDataManager.resetDayChanged()
		btnOK.setOnClickListener {
			startGame()
			dismiss()
		}
		btnClose.setOnClickListener {
			dismiss()
		}
		return v
	}

	private fun startGame() {
		val intent = Intent(context, PuzzleGameActivity::class.java)
		// With no base activity the game is not started, but the OK handler still dismisses the
		// popup.
		baseActivity?.let { activity ->
			activity.startActivity(intent)
		}

	}

	fun updateMessage() {
		// Returns with the message still hidden if the pet resource is not loaded yet; a missing
		// name becomes an empty string.
		val objResource = petControl.objResource ?: return
		var name = objResource.objInfo?.name ?: ""
		name = IGaFormatter.apply(name)
		val msg = context.getString(R.string.game_ui_today_gamepet_desc)
		// The first format argument is an empty string and the second is the formatted name.
		val msg2 = String.format(msg, "", name)
		tvMessage.setText(msg2)
		tvMessage.visibility = VISIBLE
	}
}

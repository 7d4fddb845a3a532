/*
 * Decides when tutorial guide balloons may be shown over a pet and records when they were shown,
 * keeping both in preferences keyed by the guide type's ordinal. The singleton subscribes to
 * events 7 and 8 when created. On event 8, a guide balloon that stayed up long enough stamps its
 * type with the current server time, and canShowGuideBalloon then holds that type back for two
 * hours. showGuideBalloon centers the pet and shows a balloon carrying the type.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.graphics.Point;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.DataTagObject;
import com.qualavik.mylittlepet.pet.PetBalloon;
import com.qualavik.mylittlepet.pet.PetControl;

import app.command.EventDispatcher;
import app.command.EventDispatcher.EventObserver;
import util.DisplayUtil;
import util.PrefStore;

public class GuideManager implements EventObserver {

	static GuideManager instance = null;
	public static GuideManager getInstance() {
		if (instance == null)
			instance = new GuideManager();
		return instance;
	}

	/**
	 * Preference keys and the balloon eligibility test use ordinals, so reordering or inserting
	 * constants changes which stored values each type reads and which types can get balloons.
	 */
	public static enum GuideType {
		SingleTap,
		Petting,
		Dragging,

		MainMenu,
		Speech,
		NoPet,
		DoubleTap,
	}

	PetControl currentPetControl;

	GuideManager() {
		EventDispatcher.getInstance().registerObserver(7, this);
		EventDispatcher.getInstance().registerObserver(8, this);
	}

	void recordShownGuideBalloon(PetControl petControl) {
		PetBalloon petBalloon = petControl.getCurrentBalloon();
		// Only balloons tagged 1 that are shown for more than 3000 ms count, and their data must
		// then be a GuideType.
		if (petBalloon == null || petBalloon.getTag() != 1 || petBalloon.getShowDuration() <= 3000)
			return;

		GuideType guideType = (GuideType)petBalloon.getData();
		final Context context = AppState.getInstance().getContext();
		setGuideBalloonTime(context, guideType);
	}

	void onPetBalloonRemoved(PetControl petControl) {
		DataTagObject petBalloon = petControl.getCurrentBalloon();
		if (petBalloon == null)
			return;
		if (petBalloon.getTag() != 1) {
			return;
		}

	}

	public boolean canShowGuide(Context context, GuideType guideType) {
		return PrefStore.getConfigBool(context, "Guide_" + guideType.ordinal() + "_CanShow", true);
	}

	/**
	 * check if 2hours have passed from last time item is shown.
	 * 
	 * @param context Context
	 * @param guideType GuideType
	 * @return boolean
	 */

	public boolean canShowGuideBalloon(Context context, GuideType guideType) {
		// Only the types declared before MainMenu (SingleTap, Petting, Dragging) are eligible,
		// matching the ones with messages.
		if (guideType.ordinal() >= GuideType.MainMenu.ordinal()) 
			return false;

		if (!canShowGuide(context, guideType)) 
			return false;

		String strKey = "Guide_" + guideType.ordinal() + "_LastBalloonTime";
		long currentTime = ServerTimeUtil.getCurrentServerTime();
		// With no stored time the default equals now, so the first check stores now and returns
		// false; the type becomes eligible only when more than two hours (7,200,000 ms) have
		// passed.
		long lastBalloonTime = PrefStore.getConfigLong(context, strKey, currentTime);
		if (currentTime > lastBalloonTime + 2 * 60 * 60 * 1000L)
			return true;

		if (currentTime == lastBalloonTime)
			PrefStore.setConfigLong(context, strKey, currentTime);
		return false;
	}

	public PetControl getCurrentPetControl() {
		return currentPetControl;
	}


	/**
	 * Types without a message give an empty string.
	 */
	public String getGuideBalloonMessage(GuideType guideType) {
		int messageId = 0;

		switch (guideType) {
		case SingleTap:
			messageId = R.string.tutorial_ui_guide_tap;
			break;
		case Petting:
			messageId = R.string.tutorial_ui_guide_petting;
			break;
		case Dragging:
			messageId = R.string.tutorial_ui_guide_drag;
			break;
		default:
			return "";
		}

		return PetUtils.getResString(messageId);
	}

	@Override
	public void onEventDispatched(int event, Object param) {
		switch (event) {
		case 7:
			onPetBalloonRemoved((PetControl)param);
			break;
		case 8:
			PetControl petControl = (PetControl)param;
			recordShownGuideBalloon(petControl);
			break;
		}
	}


	public void setCanShowGuide(Context context, GuideType guideType, boolean canShow) {
		PrefStore.setConfigBool(context, "Guide_" + guideType.ordinal() + "_CanShow", canShow);
	}


	public void setCurrentPetControl(PetControl petControl) {
		currentPetControl = petControl;
	}

	public void setGuideBalloonTime(Context context, GuideType guideType) {
		long currentTime = ServerTimeUtil.getCurrentServerTime();
		String strKey = "Guide_" + guideType.ordinal() + "_LastBalloonTime";
		PrefStore.setConfigLong(context, strKey, currentTime);
	}

	public void showGuideBalloon(PetControl petControl, GuideType guideType) {
		// move to center
		Point displaySize = DisplayUtil.getDisplaySize(true);
		Point point = new Point();
		point.set((displaySize.x) / 2, (displaySize.y ) / 2);

		petControl.setInitialCenter(true);
		petControl.moveObjPosition(point, false);

		String guideMessage = getGuideBalloonMessage(guideType);
		// recordShownGuideBalloon only counts balloons with tag 1, a GuideType as data and a
		// duration over 3000 ms, so these arguments must keep satisfying that check.
		PetBalloon petBalloon = new PetBalloon(PetBalloon.BalloonType.General, guideMessage, 5000, 0, 1, guideType);
		petControl.showBalloon(petBalloon, false, true);


	}

}

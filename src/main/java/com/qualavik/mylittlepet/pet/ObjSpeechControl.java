/*
 * Adds speech handling to the decorated control. Clearing also stops this control's speech
 * session, subclasses must normalize recognized texts, and they may override the empty UI hooks
 * for the start, play, error and hide states.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.util.AttributeSet;

import com.qualavik.mylittlepet.manager.SpeechSessionManager;

public abstract class ObjSpeechControl extends ObjDecoControl {
	public static String currentContactName;

	public ObjSpeechControl(Context context, boolean desktopMode) {
		super(context, desktopMode);
	}

	public ObjSpeechControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void clearAll(boolean forSync) {
		super.clearAll(forSync);
		SpeechSessionManager.getInstance().stopSession(this, false);
	}

    public abstract void normalizeRecognizedTexts(String[] texts);
	public void showSpeechStartUI() {}
	public void hideSpeechUI() {}
	public void showSpeechPlayUI() {}
	public void showSpeechErrorUI() {}

	public boolean supportVoiceRecord() {
		// A null objId gives false here.
		return "1014".equals(objId);
	}
}

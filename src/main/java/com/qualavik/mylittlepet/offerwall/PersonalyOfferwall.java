/*
 * Adapts the "personaly" offerwall channel to OfferwallAdapter; it never embeds, needs no
 * permissions and reports itself unauthorized. onCreate must run before startOfferwall: it passes
 * createUserId() and, under COPPA handling, a stored birth date to the builder from g_2.CONFIG,
 * then initializes with appKey. startOfferwall looks the offerwall up by the same appKey and shows
 * it.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.text.format.Time;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;

import ly.persona.sdk.c_2;
import ly.persona.sdk.f_2;
import ly.persona.sdk.g_2;
import ly.persona.sdk.callback.a_2;

public class PersonalyOfferwall extends OfferwallAdapter {
	/**
	 * The same key is used to initialize in onCreate and to look up the offerwall in
	 * startOfferwall, so both uses must agree.
	 */
	final String appKey = "YOUR_PERSONALY_APP_HASH"; 
	/**
	 * Becomes true only in the init success callback; it stays false if init fails.
	 */
	boolean initialized;
	
	@Override
	public String getName() {
		return "personaly";
	}

	@Override
	public String getDisplayName() {
		return PetUtils.getResString(R.string.etc_ui_channel_personaly);
	}

	@Override
	public boolean canEmbed() {
		return false;
	}

	@Override
	public boolean needEmbed(String eventId) {
		return false;
	}

	@Override
	public boolean isAuthorized() {
		return false;
	}

	@Override
	public String[] getNeededPermission() {
		return null;
	}

	@Override
	public String getNeededPermissionNames() {
		return null;
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);

		c_2 builder = g_2.CONFIG.setUserId(createUserId());
		if (RawDataCache.getInstance().isCOPPAApplied()) {
			long birthdayTime = PetUtils.getBirthday();
			// A stored value of 0 means no birthday is known, so no date of birth is passed.
			if (birthdayTime != 0) {
				Time t = new Time();
				t.set(birthdayTime);
				// Time.month is zero-based, so a March birthday gives t.month 2 and passes 3.
				builder.setDateOfBirth(t.year, t.month + 1, t.monthDay);
			}
		}

		g_2.init(activity, appKey);
		
		g_2.init( activity, appKey, new g_2.d_2(){
	        @Override
	        public void onSuccess() {
	        	initialized = true;
	        }

	        @Override
	        public void onFailure(Throwable t) {

	        }
	    });
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void startOfferwall(Activity activity, FrameLayout adViewLayout) {
		// The listener only hands failures to the base class, so a failed show is neither retried
		// nor reported here.
		f_2.get(appKey).setListener(new a_2(){
		    @Override
		    public void onAdFailed(Throwable t) {
		    	super.onAdFailed(t);
		    }
		}).show();
	}


}

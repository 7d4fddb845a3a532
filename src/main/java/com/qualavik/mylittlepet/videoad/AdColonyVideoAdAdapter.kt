/*
 * Serves AdColony interstitial video ads through the VideoAdAdapter contract. init configures the
 * SDK and preloads one ad. start either shows a stored ad after a DelayCommand or requests a new
 * one. The listener stores a filled ad and passes it to checkShowAd. isRequesting blocks
 * overlapping requests, and interstitial holds one loaded ad until it is shown.
 */
package com.qualavik.mylittlepet.videoad

import android.app.Activity
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.mylittlepet.base.BaseAppActivity

class AdColonyVideoAdAdapter : VideoAdAdapter {
	var APP_ID : String
	var ZONE_ID : String
	var delayedCommand : Command? = null
	/**
	 * Cleared on any ad result, so a later requestNewVideo can start a fresh request.
	 */
	var isRequesting : Boolean = false
	var interstitial : AdColonyInterstitial? = null

	constructor(APP_ID: String, ZONE_ID: String) {
		this.APP_ID = APP_ID
		this.ZONE_ID = ZONE_ID
	}

	override fun start(activity: BaseAppActivity, listener: VideoAdAdapterListener?) {
		super.start(activity, listener)
		if(interstitial != null) {
			startDelayedCommand()
		}
		else {
			requestNewVideo();
		}
	}

	override fun handleAdResult(succeeded: Boolean, noAd: Boolean) {
		isRequesting = false
		super.handleAdResult(succeeded, noAd)
	}

	override fun init(activity: BaseAppActivity, extParam: String?) {
		setExtParam(extParam);

		var appOptions = AdColonyAppOptions().setUserID(adUserId)
		AdColony.configure(activity as Activity, appOptions, APP_ID, ZONE_ID)
		requestNewVideo()
	}


	override fun close() {
		super.close()
		clearDelayedCommand()
	}

	/**
	 * Clears the field before cancelling, so the field never points at a cancelled command.
	 */
	fun clearDelayedCommand() {
		if(delayedCommand != null) {
			val command = delayedCommand
			delayedCommand = null
			command?.cancel()
		}
	}

	fun startDelayedCommand() {
		// Cancels any earlier pending check, so only one delayed show is ever scheduled.
		clearDelayedCommand()
		delayedCommand = DelayCommand(10).listener {
			delayedCommand = null
			checkShowAd()
		}.execute()
	}

	fun requestNewVideo() {
		if (isRequesting) return
		val adOptions =
			AdColonyAdOptions()
				.enableConfirmationDialog(false)
				.enableResultsDialog(false)
		// Stays false if the SDK declines to start the request, which lets the next call try
		// again.
		isRequesting = AdColony.requestInterstitial(ZONE_ID, adColonyInterstitialListener, adOptions)
	}

	var adColonyInterstitialListener: AdColonyInterstitialListener = object : AdColonyInterstitialListener() {
		override fun onRequestFilled(adColonyInterstitial: AdColonyInterstitial) {
			// Ad passed back in request filled callback, ad can now be shown
			isRequesting = false
			interstitial = adColonyInterstitial
			checkShowAd()
		}
		override fun onRequestNotFilled(zone: AdColonyZone) {
			super.onRequestNotFilled(zone)
			isRequesting = false
			// A no-fill during preload, before start, is not reported as a result.
			if(!isStarted()) return
			handleAdResult(false, true)
		}

		override fun onClosed(ad: AdColonyInterstitial) {
			super.onClosed(ad)
			notifyNeedRefresh()
		}
	}

	/**
	 * Runs only when started and an ad is loaded. It shows the ad, drops it, reports success and
	 * preloads the next one. It returns whether an ad was shown.
	 */
	fun checkShowAd() : Boolean {
		if(isStarted() && interstitial != null) {
			if(interstitial != null) {
				interstitial?.show()
			}
			interstitial = null
			handleAdResult(true, false)
			requestNewVideo()
			return true
		}
		return false
	}

	override  fun getName(): String {
		return "AdColony";
	}
}

/*
 * Completes once the activity's in-app billing module has initialised, with errorCode 0 on
 * success, or -1 and the billing error string on failure.
 */
package com.qualavik.mylittlepet.commands

import com.qualavik.appframework.pattern.Command
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity

class LoadInAppCommand(val activity: BaseAppActivity): Command() {

	override fun initCommand() {
		activity.initInAppModule("") {_, success ->
			errorCode = if (success) 0 else -1
			errorMsg = if (success) null else activity.getString(R.string.pet_alert_error_billing_module)
			fire()
		}
	}
}

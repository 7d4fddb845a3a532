/*
 * Adds ControlUtil extensions that fill views found by id. The text setters look up a view under
 * an Activity or a parent View and set text only on a TextView. setMasterGrade maps a grade to a
 * star image.
 */
package com.qualavik.mylittlepet.util

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.mylittlepet.R

fun ControlUtil.setTextView(activity: Activity, controlId : Int, text: String?) {
	var control = activity.findViewById<View>(controlId)
	// A missing id or a view that is not a TextView is silently ignored.
	if (control !is TextView) return;
	control.text = text
}

fun ControlUtil.setTextView(parentView: View, controlId : Int, text: String?) {
	var control = parentView.findViewById<View>(controlId)
	if (control !is TextView) return;
	control.text = text
}

/**
 * Grades 1 to 5 pick a star image and show the view; any other grade hides it and leaves the image
 * unchanged.
 */
fun ControlUtil.setMasterGrade(iv: ImageView?, grade: Int) {
	if (iv == null) return

	when (grade) {
		1 -> { iv.setImageResource(R.drawable.img_profile_star_1) }
		2 -> { iv.setImageResource(R.drawable.img_profile_star_2) }
		3 -> { iv.setImageResource(R.drawable.img_profile_star_3) }
		4 -> { iv.setImageResource(R.drawable.img_profile_star_4) }
		5 -> { iv.setImageResource(R.drawable.img_profile_star_5) }
	}
	iv.visibility = if ((grade in 1..5)) View.VISIBLE else View.GONE
}

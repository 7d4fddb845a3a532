/*
 * Checks that a DataTextView's [[treats]] placeholder is filled from the activity's
 * @Data("treats") IntData and refreshed when that value changes.
 */
package com.qualavik.appframework.controls

import android.os.Looper
import com.qualavik.appframework.base.FrameworkTestActivity
import com.qualavik.appframework.base.FrameworkTestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FrameworkTestApp::class)
class DataTextViewTest {
    @Test
    fun textFollowsTheBoundData() {
        val activity = Robolectric.buildActivity(FrameworkTestActivity::class.java).setup().get()
        // Runs the work posted to the main looper during setup before the view is built.
        shadowOf(Looper.getMainLooper()).idle()
        val view = DataTextView(activity)
        view.setFormatString("[[treats]] treats")

        activity.itemContainer!!.addView(view)
        // IntData(1) gives "1 treats"; setValue(5) then yields "5 treats" with no other call on
        // the view.
        assertEquals("1 treats", view.text.toString())
        activity.treats.setValue(5)
        assertEquals("5 treats", view.text.toString())
    }
}

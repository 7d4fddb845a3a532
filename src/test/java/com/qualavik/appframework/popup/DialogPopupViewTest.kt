/*
 * Shows a confirm popup through the test activity and clicks its OK button. The test checks the
 * shown message, checks that the OK callback receives that same popup, checks that the cancel
 * callback never fires, and checks that the activity's popup controller holds no popup afterwards.
 */
package com.qualavik.appframework.popup

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.qualavik.appframework.R
import com.qualavik.appframework.base.FrameworkTestActivity
import com.qualavik.appframework.base.FrameworkTestApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FrameworkTestApp::class)
class DialogPopupViewTest {
    @Test
    fun confirmDialogIsShownAndItsOkAnswerReachesTheListener() {
        val activity = Robolectric.buildActivity(FrameworkTestActivity::class.java).setup().get()
        var answered: DialogPopupView? = null
        var cancelled = false

        val popup = activity.showConfirmMessage("Feed Mimi?", { answered = it }, { cancelled = true })
        // One second of the paused main looper lets the popup's posted work run before its views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Feed Mimi?", popup.view.findViewById<TextView>(R.id.text_message).text.toString())
        popup.view.findViewById<View>(R.id.btn_ok).performClick()

        // The OK listener must receive the popup object itself, not a copy.
        assertSame(popup, answered)
        assertFalse(cancelled)
        assertFalse(activity.popupController.hasPopupView())
    }
}

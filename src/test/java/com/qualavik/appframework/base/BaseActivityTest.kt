/*
 * Checks, under the test application, that a BaseActivity subclass gets its @SetViewId field bound
 * to the view with that id, and that clicking a view reaches the @OnClick method with that same
 * view.
 */
package com.qualavik.appframework.base

import android.view.View
import com.qualavik.appframework.R
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FrameworkTestApp::class)
class BaseActivityTest {
    @Test
    fun viewsAreBoundAndClicksReachTheOnClickMethod() {
        val activity = Robolectric.buildActivity(FrameworkTestActivity::class.java).setup().get()

        assertSame(activity.findViewById<View>(R.id.iv_image), activity.ivImage)
        val button = activity.findViewById<View>(R.id.btn_image)
        button.performClick()
        assertSame(button, activity.clickedView)
    }
}

package com.qualavik.mylittlepet.ui.home

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.Screens
import com.qualavik.mylittlepet.pet.PetControl
import com.qualavik.mylittlepet.ui.etc.SettingActivity
import com.qualavik.mylittlepet.ui.main.AttendanceCheckActivity
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.main.MoundActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Test helper: the phone's home screen with PetService's windows over it, after a first run. */
class HomeScreen {
    private val app = RuntimeEnvironment.getApplication()
    val screens = Screens()
    lateinit var service: ServiceController<PetService>

    /** The first run; the room starts PetService, Android runs it, and the user goes home. */
    fun start() {
        screens.firstRun()
        var started: Intent? = null
        assertTrue("service started", screens.runUntil {
            started = started ?: generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == PetService::class.java.name }
            started != null
        })
        service = Robolectric.buildService(PetService::class.java, started).create().startCommand(0, 1)
        // The day's attendance opens over the room on a first run; the user closes it, then goes home.
        if (screens.runUntil(3) { screens.activity is AttendanceCheckActivity }) assertTrue(screens.back())
        // and the server's notice over the room.
        if (screens.runUntil(3) { ShadowDialog.getLatestDialog()?.isShowing == true }) ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_noti_close).performClick()
        goHome()
    }

    /** The home key: the program's screen goes to the back and the pets come out. */
    fun goHome() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screens.activity)
        assertTrue("pets shown", screens.runUntil { overlay<PetControl>().any { it.isShown } })
        screens.pass(1000)
    }

    /** Android hands the running PetService the intents started for it since (its notification's buttons, the settings). */
    fun serve() {
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == PetService::class.java.name }
            .forEach { service.get().onStartCommand(it, 0, 2) }
    }

    /** A touch on the middle of [view], held [hold] ms, then moved through [path] (raw points) and lifted. */
    fun touch(view: View, hold: Long, vararg path: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        screens.pass(hold)
        for ((px, py) in path) view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, px, py, 0))
        val (ux, uy) = path.lastOrNull() ?: (x to y)
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, ux, uy, 0))
    }

    /** A tap on [pet]; the first tap's guide is closed, then its menu opens. */
    fun openMenu(pet: PetControl): PetMenuPopupView {
        touch(pet, 60)
        screens.runUntil(5) { ShadowDialog.getLatestDialog()?.isShowing == true || overlay<PetMenuPopupView>().isNotEmpty() }
        // The first tap shows its guide; the tap goes on once the user closes it.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            screens.pass(600)
            it.findViewById<View>(R.id.btn_close).performClick()
        }
        assertTrue("pet menu", screens.runUntil(5) { overlay<PetMenuPopupView>().isNotEmpty() })
        return overlay<PetMenuPopupView>().single()
    }

    /** From the home screen: a pet's menu, its main-menu entry (the room comes back to the front), the menu hub, its settings. */
    fun openSettings() {
        val menu = openMenu(overlay<PetControl>().single { it.isShown })
        screens.pass(600)
        val room = screens.activity as MainActivity
        assertTrue(!room.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        menu.findViewById<View>(R.id.btn_main_menu).performClick()
        // the room (singleTask) comes back to the front
        assertTrue("room", screens.runUntil(5) { screens.activity === room && room.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) })
        screens.tap(R.id.btn_mound)
        assertTrue(screens.runUntil { screens.activity is MoundActivity })
        screens.tap(R.id.menu_setting)
        assertTrue(screens.runUntil { screens.activity is SettingActivity })
    }

    /** The views of the windows over other apps, not the screens' own. */
    inline fun <reified T : View> overlay(): List<T> = overlay(T::class.java)

    fun <T : View> overlay(cls: Class<T>): List<T> {
        val wm = app.getSystemService(WindowManager::class.java)
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
            .flatMap { find(it, cls) }
    }

    private fun <T : View> find(view: View, cls: Class<T>): List<T> = when {
        cls.isInstance(view) -> listOf(cls.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), cls) }
        else -> emptyList()
    }
}

package com.qualavik.mylittlepet

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.qualavik.mylittlepet.ui.main.MainActivity
import com.qualavik.mylittlepet.ui.main.StartPetActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

/**
 * Test helper: runs the program's screens under Robolectric as Android runs them for a user who
 * allowed the pets over other apps: from the launcher's intent, each screen the program starts is
 * started over the current one, and a screen that finishes hands its result to the one below,
 * which comes back. Frames come as the clock moves on, 20 ms a step.
 */
class Screens {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val links = HashMap<ActivityController<out Activity>, Intent>()
    val activity: Activity get() = stack.last().get()

    /** The intents the screens started for other apps (a share chooser, a browser), oldest first. */
    val outside = ArrayList<Intent>()

    fun launch(): Screens {
        ShadowSettings.setCanDrawOverlays(true)
        // Android creates the manifest's content providers as the process starts (Firebase's init
        // provider among them); Robolectric only on their first use.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        // A looping animation mustn't hold the looper.
        ShadowChoreographer.setPaused(true)
        // The launcher's intent, resolved through the manifest.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        start(launch)
        return this
    }

    /** One step of 20 ms; true when the current screen changed. */
    fun step(): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
        val top = stack.last()
        val started = shadowOf(top.get()).nextStartedActivity
        // an implicit intent (a link) goes to the app's screen that the manifest's filters name
        val next = started?.takeIf { it.component == null }?.let { app.packageManager.resolveActivity(it, 0)?.activityInfo }
            ?.let { Intent(started).setClassName(it.packageName, it.name) } ?: started
        if (next != null && next.component?.packageName != app.packageName) outside.add(next)
        if (next != null && next.component?.packageName == app.packageName) {
            // A singleTask screen already running gets the intent (onNewIntent); the screens above it close.
            val below = stack.indexOfFirst { it.get().javaClass.name == next.component!!.className }
            if (below >= 0 && app.packageManager.getActivityInfo(next.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                top.pause()
                top.stop()
                while (stack.size > below + 1) stack.removeAt(stack.size - 1).destroy()
                println("New intent for ${next.component!!.className}")
                stack.last().newIntent(next).restart().resume()
                return true
            }
            top.pause()
            start(next)
            if (next !== started) links[stack.last()] = started!!
            top.stop()
            return true
        }
        if (top.get().isFinishing && stack.size > 1) {
            stack.removeAt(stack.size - 1)
            val below = stack.last()
            top.pause()
            below.restart()
            shadowOf(below.get()).receiveResult(links.remove(top) ?: top.intent, shadowOf(top.get()).resultCode, shadowOf(top.get()).resultIntent)
            below.resume()
            top.stop().destroy()
            println("Back to ${below.get().javaClass.name}")
            return true
        }
        return false
    }

    /** Lets [millis] of the program's clock pass, as a user waits between taps. */
    fun pass(millis: Long) = repeat((millis / 20).toInt()) { step() }

    /** Steps until [done] holds, for [seconds] at most; returns done(). */
    fun runUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) step()
        return done()
    }

    /**
     * A new user's first run from the launcher: the resource download, the intro pages, the first
     * starting pet named [name] (RegisterMember, GetPetInfo), then the room (GetUserData) with the pet.
     */
    fun firstRun(name: String = "Mochi"): MainActivity {
        launch()
        assertTrue("intro", runUntil {
            activity.findViewById<View>(R.id.btn_download)?.takeIf { it.isShown }?.performClick()
            activity is StartPetActivity
        })
        val intro = activity
        repeat(StartPetActivity.IntroStep.Select.ordinal) {
            pass(600)
            intro.findViewById<View>(R.id.btn_next).performClick()
        }
        assertTrue("pet choice", runUntil { intro.findViewById<View>(R.id.layer_first_pet)?.isShown == true })
        pass(600)
        intro.findViewById<View>(R.id.layer_first_pet).performClick()
        assertTrue("name popup", runUntil { intro.findViewById<View>(R.id.edit_input)?.isShown == true })
        intro.findViewById<EditText>(R.id.edit_input).setText(name)
        intro.findViewById<View>(R.id.btn_ok).performClick()
        // Registered: the pet plays its greeting and the intro ends on its last page.
        val next = intro.findViewById<TextView>(R.id.btn_next)
        assertTrue("registered", runUntil(30) { next.isShown && next.text == intro.getString(R.string.start_ui_to_my_room) })
        pass(600)
        next.performClick()
        assertTrue("room", runUntil(30) { (activity as? MainActivity)?.petControls?.isNotEmpty() == true })
        return activity as MainActivity
    }

    /** Android hands [intent] to the current screen, as when another app opens a link or shares text with it. */
    fun newIntent(intent: Intent) {
        stack.last().newIntent(intent)
    }

    /** Android recreates the current screen, as on a rotation; its saved state goes to the new one. */
    fun recreate() {
        val old = stack.removeAt(stack.size - 1)
        val state = Bundle()
        old.pause().saveInstanceState(state).stop().destroy()
        stack.add(Robolectric.buildActivity(old.get().javaClass, old.intent).setup(state))
    }

    /** Taps [id] on the current screen after the 500 ms in which buttons ignore taps. */
    fun tap(id: Int) {
        pass(600)
        shown(activity.window.decorView, id).lastOrNull()?.performClick() ?: activity.findViewById<View>(id).performClick()
    }

    /** the views with [id] that are shown, the topmost last (a closing popup may still hold one that isn't) */
    private fun shown(view: View, id: Int): List<View> = when {
        !view.isShown -> emptyList()
        view.id == id -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it), id) }
        else -> emptyList()
    }

    /** A finger's tap on [view] (down, then up 60 ms later), as on a pet in the room. */
    fun touch(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0))
        pass(60)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, 0))
    }

    /** A finger's tap at the middle of [view] as the screen shows it: the window gets the touch, and whatever is on top there takes it. */
    fun fingerTap(view: View) {
        runUntil(5) { view.width > 0 } // a screen just started is laid out on its first frame
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        pass(60)
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * The screen (or a popup's [root]) as a device draws it, written to target/pictures/[name].png to be looked at.
     * Only a test class under `@GraphicsMode(GraphicsMode.Mode.NATIVE)` draws for real.
     */
    fun picture(name: String, root: View = activity.window.decorView): Bitmap {
        runUntil(5) { root.width > 0 } // a screen just started is laid out on its first frame
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/pictures").mkdirs()
        File("target/pictures/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    /** The texts the current screen shows, its popups included. */
    fun texts(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The back key on the current screen until it closes (its popups close first); true when a screen below came back. */
    fun back(): Boolean {
        val top = activity
        repeat(5) {
            pass(600)
            top.onBackPressed()
            if (runUntil(2) { activity !== top }) return true
        }
        return false
    }

    private fun start(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        println("Starting ${cls.name}")
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }
}

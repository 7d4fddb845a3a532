/*
 * Answers queries about display size, status bar, navigation bar and view measurement. init must
 * run before any display-size method, because those methods dereference the stored WindowManager
 * with !!. A query with considerRotation false is normalised to portrait, with the shorter side as
 * width, and the result is cached until reset sets it back to zero. A query with considerRotation
 * true reads the current orientation each time and leaves the cache alone. Bar heights and padding
 * come from system dimen resources looked up by name through AppInstance.context.
 */
package com.qualavik.appframework.util

import android.content.Context
import android.graphics.Point
import android.os.IBinder
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.WindowManager
import com.qualavik.appframework.base.AppInstance
import java.lang.reflect.InvocationTargetException
import java.util.Locale

object DisplayUtil {
    /**
     * Pixels per dp. It stays 1.0 until init runs, so conversions made before then return the
     * value unchanged.
     */
    var density = 1.0f
        private set

    private var _windowManager: WindowManager? = null
    private var _displayWidth = 0
    private var _displayHeight = 0
    private var _isSoftNavigationChecked = false
    private var _useSoftNavigation = false

    /**
     * Also clears the cached sizes, so the next portrait query measures the display again.
     */
    fun init(context: Context) {
        density = context.resources.displayMetrics.density
        _windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        reset()
    }

    /**
     * A zero width or height counts as not cached.
     */
    fun reset() {
        _displayHeight = 0
        _displayWidth = 0
    }

    fun PixelFromDP(dip: Float): Int {
        // Truncates toward zero: at density 2.75, 10 dp gives 27 px, not 28.
        return (dip * density).toInt()
    }

    fun DPFromPixel(pixel: Int): Float {
        return pixel / density
    }

    fun isKorean(context: Context): Boolean {
        // Only the language code is compared, so any region of Korean matches.
        return Locale.KOREAN.toString() == context.resources.configuration.locale.language
    }

    fun getStatusBarHeight(): Int {
        // Gives 0 when the platform has no status_bar_height dimen.
        val resId = AppInstance.context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) AppInstance.context.resources.getDimensionPixelSize(resId) else 0
    }

    fun hasSoftNavigationBar(): Boolean {
        if (_isSoftNavigationChecked)
            return _useSoftNavigation

        // When config_showNavigationBar exists, its value is used, and a false value is checked
        // again through hasNavigationBar_emul. When it is absent, a missing hardware back or home
        // key counts as an on-screen bar.
        val id = AppInstance.context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
        if (id > 0) {
            _useSoftNavigation = AppInstance.context.resources.getBoolean(id)

            // 혹은, getRealSize, getDefaultSize 비교도 시도해 볼만 함.
            if (!_useSoftNavigation)
                _useSoftNavigation = hasNavigationBar_emul()
        } else
            _useSoftNavigation = !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                || !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME)

        return _useSoftNavigation
    }

    fun hasNavigationBar_emul(): Boolean {
        var hasSoftwareKeys = false

        // Reaches the window manager service by reflection on platform classes and asks it
        // directly. Any of the caught reflection exceptions leaves the result false.
        try {
            val serviceManagerClass = Class.forName("android.os.ServiceManager")
            val getService = serviceManagerClass.getMethod("getService", String::class.java)
            val windowManagerBinder = getService.invoke(serviceManagerClass, "window") as IBinder
            val iWindowManagerStubClass = Class.forName("android.view.IWindowManager\$Stub")
            val asInterface = iWindowManagerStubClass.getMethod("asInterface", IBinder::class.java)
            val windowManagerService = asInterface.invoke(iWindowManagerStubClass, windowManagerBinder)
            val hasNavigationBar = windowManagerService.javaClass.getMethod("hasNavigationBar")
            hasSoftwareKeys = hasNavigationBar.invoke(windowManagerService) as Boolean
        } catch (e: ClassNotFoundException) {
        } catch (e: ClassCastException) {
        } catch (e: NoSuchMethodException) {
        } catch (e: SecurityException) {
        } catch (e: IllegalAccessException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: InvocationTargetException) {
        }

        return hasSoftwareKeys
    }

    fun getSoftNavigationBarHeight(): Int {
        val resources = AppInstance.context.resources

        // Reads only the resource size, not whether a bar is shown. hasSoftNavigationBar answers
        // that question.
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    fun getPopupThemePaddingTop(): Int {
        val resources = AppInstance.context.resources
        // Same lookup as getStatusBarHeight, so the padding equals the status bar height.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")

        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Constant true on every device.
     */
    val isAboveKikat: Boolean get() = true

    fun getDisplayWidth(considerRotation: Boolean): Int {
        // A nonzero cached width is returned without asking the display.
        if (!considerRotation && _displayWidth != 0) return _displayWidth

        val display = _windowManager!!.defaultDisplay
        val displaySize = Point()
        try {
            // getSize fills displaySize in place. If it throws, the older width and height getters
            // are used instead.
            display.getSize(displaySize)
        } catch (_: Throwable) {
            // fail 하면,
            displaySize.x = display.width
            displaySize.y = display.height
        }

        if (!considerRotation) {
            // The cached width is the shorter side: a 2400x1080 landscape reading caches and
            // returns 1080.
            if (displaySize.x > displaySize.y) {
                _displayWidth = displaySize.y
                return _displayWidth
            } else {
                _displayWidth = displaySize.x
            }
        }

        // Reached when considerRotation is true, or after caching a reading whose x is already the
        // shorter side.
        return displaySize.x
    }

    fun getDisplayHeight(considerRotation: Boolean): Int {
        if (!considerRotation && _displayHeight != 0) return _displayHeight

        val displaySize = Point()
        val display = _windowManager!!.defaultDisplay
        try {
            display.getSize(displaySize)
        } catch (_: Throwable) {
            displaySize.x = display.width
            displaySize.y = display.height
        }

        if (!considerRotation) {
            // Mirrors the width logic with the longer side, so 2400x1080 gives 2400 whichever way
            // the device is held.
            if (displaySize.x > displaySize.y) {
                _displayHeight = displaySize.x
                return _displayHeight
            } else {
                _displayHeight = displaySize.y
            }
        }

        return displaySize.y
    }

    fun getDisplaySize(considerRotation: Boolean): Point {
        val displaySize = Point()

        // The cache is used only when both sides are set. A value cached by getDisplayWidth alone
        // still forces a fresh read here.
        if (!considerRotation && _displayWidth != 0 && _displayHeight != 0) {
            displaySize.x = _displayWidth
            displaySize.y = _displayHeight
            return displaySize
        }

        val display = _windowManager!!.defaultDisplay
        try {
            display.getSize(displaySize)
        } catch (_: Throwable) {
            displaySize.x = display.width
            displaySize.y = display.height
        }

        if (!considerRotation) {
            // Swaps landscape readings to portrait, so 2400x1080 becomes 1080x2400, and then
            // caches both sides.
            if (displaySize.x > displaySize.y) {
                val tmp = displaySize.x
                displaySize.x = displaySize.y
                displaySize.y = tmp
            }

            _displayWidth = displaySize.x
            _displayHeight = displaySize.y
        }

        return displaySize
    }

    /**
     * Fills the caller's Point with the size in the current orientation and never touches the
     * cache.
     */
    fun getDisplaySize(size: Point) {
        val display = _windowManager!!.defaultDisplay
        try {
            display.getSize(size)
        } catch (_: Throwable) {
            size.x = display.width
            size.y = display.height
        }
    }

    fun getViewSize(view: View): Point {
        // AT_MOST with 100000 lets the view report its content size under a limit it will not
        // reach. The call replaces the view's measured dimensions.
        val spec = MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST)
        view.measure(spec, spec)

        return Point(view.measuredWidth, view.measuredHeight)
    }

    fun getViewSize(view: View, maxWidth: Int): Point {
        // Width is capped at maxWidth while height stays loose, so content that wraps reports the
        // height it needs at that width.
        val widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
        val heightMeasureSpec = MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST)
        view.measure(widthMeasureSpec, heightMeasureSpec)

        return Point(view.measuredWidth, view.measuredHeight)
    }

    fun getViewSizeInDisplay(view: View): Point {
        // The bounds are the portrait display size, so even in landscape the width limit is the
        // shorter side.
        val widthMeasureSpec = MeasureSpec.makeMeasureSpec(getDisplayWidth(false), MeasureSpec.AT_MOST)
        val heightMeasureSpec = MeasureSpec.makeMeasureSpec(getDisplayHeight(false), MeasureSpec.AT_MOST)
        view.measure(widthMeasureSpec, heightMeasureSpec)

        return Point(view.measuredWidth, view.measuredHeight)
    }

}

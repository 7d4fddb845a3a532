/*
 * Popup menu for one pet that slides in, offers two ways into the main menu, and closes itself
 * after two seconds unless the timer is refreshed. init registers for events 51 and 54 to refresh
 * the new badge and starts the auto-close timer. destroy must be called afterwards to cancel
 * pending commands and unregister those observers. Closing happens once: closeAnimated sets
 * isClosingActivity, animates the menu out, then calls the stored listener and dispatches event
 * 46.
 */
package com.qualavik.mylittlepet.ui.home

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.OnEventDispatchedListener
import com.qualavik.appframework.util.AnimUtil
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.global.NotiPopupManager
import com.qualavik.mylittlepet.ui.main.MainActivity

class PetMenuPopupView(context: Context, val petId: String) : FrameLayout(context), OnEventDispatchedListener {
    fun interface OnCloseListener {
        fun onCloseActivity()
    }

    var managedCommands = ArrayList<Command>()
    /**
     * The pending auto-close DelayCommand, or null when no timer is running.
     */
    var autoCloseCommand: Command? = null
    /**
     * Set when closing starts and never cleared, so later close requests and timer refreshes are
     * ignored.
     */
    var isClosingActivity = false
    var closeListener: OnCloseListener? = null

    companion object {
        private const val DEF_AUTO_CLOSE_TIME = 2000L
    }

    fun init()
    {
        // events that refresh the "new" badge
        EventDispatcher.registerObserver(51, this)
        EventDispatcher.registerObserver(54, this)

        val view = ControlUtil.safeInflate(context, R.layout.popup_menu_pet, null)
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        initControls()
        AnimUtil.moveAndHideView(true, findViewById(R.id.layer_main_menu), 0.5f, 0f)
    }

    fun destroy()
    {
        managedCommands.forEach { cmd ->
            cmd.cancel()
        }
        managedCommands.clear()

        cancelAutoCloseTimer()

        EventDispatcher.unregisterObserver(51, this)
        EventDispatcher.unregisterObserver(54, this)
    }



    private fun initControls()
    {
        val menuView = findViewById<View>(R.id.popup_bg).findViewById<View>(R.id.layer_main_menu)

        menuView.findViewById<View>(R.id.btn_main_menu).singleClick {
            closeAnimated {
                // Navigation runs only after the close animation finishes, through the
                // OnCloseListener that is passed in.
                MainActivity.startMainMenu(context, "")
            }
        }
        menuView.findViewById<View>(R.id.btnChatbot).singleClick {
            closeAnimated {
                MainActivity.startMainMenu(context, "chat?petId=$petId")
            }
        }

        updateNewImage()

        startAutoCloseTimer(DEF_AUTO_CLOSE_TIME)
    }

    private fun updateNewImage() {
        val isNoNotiPopup = NotiPopupManager.getAvailNotiPopup().size == 0
        // The badge shows when any source has something new: an available noti popup, new friend
        // info, a new notification or a new log.
        var visible = !isNoNotiPopup || MyProfile.mpProfile.hasNewFriendInfo() ||
                MyProfile.mpUserActionData.hasNewNotification() || MyProfile.mpUserActionData.hasNewLog()
        findViewById<View>(R.id.popup_bg).findViewById<View>(R.id.iv_new).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    private fun startAutoCloseTimer(time: Long) {
        // Any existing timer is cancelled first, so repeated calls restart the countdown instead
        // of stacking timers.
        cancelAutoCloseTimer()
        autoCloseCommand = DelayCommand(time)
            .listener {
                // Cleared before closeAnimated, so that its cancelAutoCloseTimer does not cancel
                // the command that is firing now.
                autoCloseCommand = null
                closeAnimated(null)
            }
            .execute()
    }

    private fun cancelAutoCloseTimer() {
        autoCloseCommand?.let { prev ->
            autoCloseCommand = null
            prev.cancel()
        }
    }

    override fun onEventDispatched(eventId: Int, param: Any?) {
        if (eventId == 51 || eventId == 54) {
            updateNewImage()
        }
    }

    /**
     * Restarts the two-second countdown, and does nothing once closing has begun.
     */
    fun upateCloseTimer() {
        if (isClosingActivity) return
        startAutoCloseTimer(DEF_AUTO_CLOSE_TIME)
    }

    private fun closeAnimated(listener: OnCloseListener?) {
        cancelAutoCloseTimer()
        // The timer is cancelled even when a close is already running, and a second listener is
        // discarded.
        if (isClosingActivity) return
        closeListener = listener
        isClosingActivity = true

        AnimUtil.moveAndHideView(false, findViewById(R.id.layer_main_menu), 0.5f, 0f, 350L, 0L, {
            findViewById<View>(R.id.layer_main_menu).clearAnimation()
            findViewById<View>(R.id.layer_main_menu).visibility = View.INVISIBLE
            // The listener is read from the field and cleared after a single call.
            closeListener?.onCloseActivity()
            closeListener = null

            EventDispatcher.dispatchEvent(46, null)
        })
    }

}

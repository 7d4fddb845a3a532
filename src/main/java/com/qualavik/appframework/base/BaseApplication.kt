/*
 * Abstract Application base that sets up app-wide singletons at start-up and leaves app-specific
 * pieces to subclasses: name, analytics adapters, popup, protocol and FCM handlers, in-app adapter
 * and resource strings. onCreate first calls AppInstance.init, then initSingletons on the calling
 * thread, then initSingletonThreaded, and finally setAppStateStarted. needInitSingletonThreaded
 * decides whether that second phase goes through ThreadCommand on Dispatchers.IO or runs blocking
 * inside onCreate. Subclasses extend either phase by overriding the open methods and calling
 * super.
 */
package com.qualavik.appframework.base

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.qualavik.appframework.analytics.AnalyticsAdapter
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.billing.InAppAdapter
import com.qualavik.appframework.data.formatter.CommaFormatter
import com.qualavik.appframework.data.formatter.EulRulFormatter
import com.qualavik.appframework.data.formatter.EunNunFormatter
import com.qualavik.appframework.data.formatter.IGaFormatter
import com.qualavik.appframework.data.formatter.LowerFormatter
import com.qualavik.appframework.data.formatter.StringFormatter
import com.qualavik.appframework.data.formatter.UpperFormatter
import com.qualavik.appframework.network.ProtocolHandler
import com.qualavik.appframework.notification.FCMMessageHandler
import com.qualavik.appframework.notification.NotificationMngr
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.popup.CommonPopupHandler
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

abstract class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Runs before both init phases, which later use AppInstance through initOpenUDID and
        // appState.
        AppInstance.init(this)
        initSingletons()

        if (needInitSingletonThreaded()) {
            ThreadCommand()
                .threadProc { initSingletonThreaded() }
                .dispatcher(Dispatchers.IO)
                .listener { setAppStateStarted() }
                .execute()
        } else {
            // runBlocking holds onCreate until the suspend function returns, so the app state is
            // only set after preferences and logging are ready.
            runBlocking {
                initSingletonThreaded()
            }
            setAppStateStarted()
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // attachBaseContext runs before onCreate, so installing MultiDex here lets secondary dex
        // classes load during start-up.
        MultiDex.install(this)
    }

    protected abstract val appName:String
    protected abstract val analyticsAdapters:Array<AnalyticsAdapter>?
    protected abstract val isDebuggable:Boolean

    abstract fun getAppResString(appStrConstant: Int):String

    abstract val commonPopupHandler: CommonPopupHandler
    abstract val protocolHandler: ProtocolHandler
    abstract fun getFCMMessageHandler(): FCMMessageHandler

    open fun canChangeCanLog():Boolean = false
    protected open fun needInitSingletonThreaded():Boolean = false
    open fun needOpenUDID():Boolean = true
    /**
     * Written into AppInstance.appState once start-up finishes; override to start in a different
     * state.
     */
    open val initialAppState: AppState
        get() = AppState.Initialized

    abstract fun newInAppAdapter(): InAppAdapter?

    protected open fun handleOnLanguageChanged(oldLang:String, newLang:String) {}
    protected open fun handleOnPreLogout() {}
    protected open fun handleOnPostLogout() {}

    /**
     * Runs on the thread that calls onCreate. The logout observers only forward to the open hooks,
     * so subclasses override handleOnPreLogout and handleOnPostLogout rather than registering
     * observers themselves.
     */
    open fun initSingletons() {
        // 10000: before logout, 10001: after logout
        EventDispatcher.registerObserver(10000) { _, _ -> handleOnPreLogout() }
        EventDispatcher.registerObserver(10001) { _, _ -> handleOnPostLogout() }

        Logger.init(appName)
        DisplayUtil.init(this)
        // Every adapter is registered before AnalyticsManager.init is called; a null array
        // registers none.
        analyticsAdapters?.let {
            for(adapter in it) {
                AnalyticsManager.registerAnalyticsAdapter(adapter)
            }
        }
        AnalyticsManager.init(this)
        NotificationMngr.init(this)

        initStringFormatters()
    }

    open suspend fun initSingletonThreaded() {
        // PrefUtil must be ready before the next line reads the stored "canLog" config.
        PrefUtil.init(this)
        // Example: with canChangeCanLog false and isDebuggable true, canLog is true whatever is
        // stored; with it true, the stored value wins and isDebuggable is only the default.
        Logger.canLog = if (canChangeCanLog()) PrefUtil.getConfigBool("canLog", isDebuggable) else isDebuggable
        AppInstance.initOpenUDID()

        if (Logger.canLog) {
            Logger.writeLog("initSingletonThreaded finished")
        }
    }

    protected open fun setAppStateStarted() {
        // Overridable so subclasses can change or delay how the start state is applied.
        AppInstance.appState = initialAppState
    }

    protected open fun initStringFormatters() {
        // Formatters are registered under short string keys; an override that skips super leaves
        // these six unregistered.
        StringFormatter.registerFormatter("comma", CommaFormatter())
        StringFormatter.registerFormatter("iga", IGaFormatter())
        StringFormatter.registerFormatter("eunnun", EunNunFormatter())
        StringFormatter.registerFormatter("eulrul", EulRulFormatter())
        StringFormatter.registerFormatter("lower", LowerFormatter())
        StringFormatter.registerFormatter("upper", UpperFormatter())
    }
}

/*
 * Holds the app-wide state: the BaseApplication given to init, its package name, a device id, the
 * app state, and handlers fetched lazily from the application. init must run first, because most
 * members read the lateinit _application and throw before it is set. State changes and logout are
 * announced through EventDispatcher.
 */
package com.qualavik.appframework.base

import android.content.Context
import com.qualavik.appframework.billing.InAppAdapter
import com.qualavik.appframework.network.ProtocolHandler
import com.qualavik.appframework.notification.FCMMessageHandler
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.popup.CommonPopupHandler
import com.qualavik.appframework.udid.OpenUDID_manager
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import java.util.Locale
import java.util.Random

object AppInstance {
    var packageName: String = ""
        private set
    /**
     * Stays empty until initOpenUDID finds or generates an id. It also stays empty when the
     * application needs no id.
     */
    var udId: String = ""
        private set

    var appState: AppState = AppState.Initializing
    set(value) {
        // Assigning the current state again returns here, so event 10004 fires only on a real
        // change and carries the new state.
        if (value == field) return
        field = value
        // app state changed event
        EventDispatcher.dispatchEvent(10004, value)
    }

    private lateinit var _application: BaseApplication

    private var _commonPopupHandler: CommonPopupHandler? = null
    private var _protocolHandler: ProtocolHandler? = null
    private var _fCMMessageHandler: FCMMessageHandler? = null
    private val _random: Random = Random()

    fun init(application: BaseApplication) {
        _application = application
        packageName = application.packageName
    }

    fun getAPIUrl(pageName: String): String {
        // The !! throws when the application supplies no protocol handler. The same holds for
        // every URL helper below.
        return protocolHandler!!.formatAPIUrl(pageName)
    }

    fun getResUrl(url: String): String {
        return protocolHandler!!.formatResUrl(url)
    }

    fun getPhotoUrl(url: String): String {
        return protocolHandler!!.formatPhotoUrl(url)
    }

    fun getLargePhotoUrl(url: String): String {
        val s = protocolHandler!!.formatPhotoUrl(url)
        // An empty formatted URL falls back to the raw url. Otherwise every ".jpg" becomes
        // "_l.jpg", so "p/a.jpg" yields "p/a_l.jpg".
        if (s.isEmpty()) {
            return url
        } else {
            return s.replace(".jpg", "_l.jpg")
        }
    }

    fun getThumbnailPhotoUrl(url: String): String {
        val s = protocolHandler!!.formatPhotoUrl(url)
        // There is no empty check here: a URL without "upload/img/" comes back exactly as
        // formatted.
        return s.replace("upload/img/", "upload/thumb/")
    }

    fun getLargeThumbnailPhotoUrl(url: String): String {
        val s = protocolHandler!!.formatPhotoUrl(url)
        return s.replace("upload/img/", "upload/medium/")
    }

    fun getWepPageUrl(pageName: String): String {
        return protocolHandler!!.formatWebPageUrl(pageName)
    }

    fun needOpenUDID(): Boolean {
        return _application.needOpenUDID()
    }


    suspend fun initOpenUDID() {
        if (needOpenUDID() == false) return
        if( Logger.canLog ) Logger.writeLog( "initOpenUDID started" )
        val prefs = _application.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE)
        // A stored id wins. A missing value becomes empty and triggers generation.
        udId = prefs.getString("openudid", null) ?: ""
        if( udId.isEmpty()) {
            generateUDID()
        }
        if( Logger.canLog ) Logger.writeLog( "initOpenUDID finished : $udId" )
    }

    fun getLangType(): String {
        return Locale.getDefault().language
    }

    val fcmMessageHandler: FCMMessageHandler?
        get() {
            // The handler is fetched once and cached. A null result is not cached, so the
            // application is asked again on the next access.
            if( _fCMMessageHandler == null ) {
                _fCMMessageHandler = _application.getFCMMessageHandler()
            }
            return _fCMMessageHandler
        }

    val protocolHandler: ProtocolHandler?
        get() {
            if( _protocolHandler == null ) {
                _protocolHandler = _application.protocolHandler
            }
            return _protocolHandler
        }

    val commonPopupHandler: CommonPopupHandler?
        get() {
            if( _commonPopupHandler == null ) {
                _commonPopupHandler = _application.commonPopupHandler
            }
            return _commonPopupHandler
        }

    val context: Context
        get() = _application

    fun newInAppAdapter(): InAppAdapter? {
        return _application.newInAppAdapter()
    }

    fun getAppResString(resConstant: Int): String {
        return _application.getAppResString(resConstant)
    }

    fun logout() {
        // logout started event
        EventDispatcher.dispatchEvent(10000, null)

        // Preference 내용 clear
        PrefUtil.clear()

        // logout finished event
        EventDispatcher.dispatchEvent(10001, null)
    }

    fun getRandomInt(bound: Int): Int {
        // Random.nextInt throws for a bound of zero or below, so any bound up to 1 returns 0. A
        // bound of 5 gives 0 to 4.
        return if (bound <= 1) 0 else _random.nextInt(bound)
    }

    fun getString(resId: Int): String {
        return _application.getString(resId)
    }

    /**
     * Takes the value from receive() on sync's result when both are non-null. Otherwise it falls
     * back to getOpenUDID(), whose !! throws if that is null too. The id is not written back to
     * preferences here.
     */
    private suspend fun generateUDID() {
        OpenUDID_manager.sync(context)?.let {
            it.receive()?.let { openUDID ->
                udId = openUDID
            } ?: run {
                udId = OpenUDID_manager.getOpenUDID()!!
            }

        } ?: run {
            udId = OpenUDID_manager.getOpenUDID()!!
        }
    }
}

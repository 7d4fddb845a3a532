/*
 * Supplies the minimum that BaseApplication asks of an app so framework classes can run in
 * Robolectric tests: no analytics adapters, no in-app adapter, no OpenUDID, and FCM messages that
 * parse to null. Its protocol handler returns every URL unchanged, so a test can point a command
 * at the full URL of a local server.
 */
package com.qualavik.appframework.base

import android.view.View
import android.view.ViewGroup
import com.qualavik.appframework.R
import com.qualavik.appframework.analytics.AnalyticsAdapter
import com.qualavik.appframework.billing.InAppAdapter
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.network.PostParam
import com.qualavik.appframework.network.ProtocolHandler
import com.qualavik.appframework.network.ProtocolResult
import com.qualavik.appframework.notification.FCMMessageHandler
import com.qualavik.appframework.notification.NotificationData
import com.qualavik.appframework.popup.BaseLoadingPopupView
import com.qualavik.appframework.popup.CommonPopupHandler
import com.qualavik.appframework.popup.DialogPopupConfig
import org.json.JSONObject

/**
 * Test helper: the application a test runs the framework under (@Config(application = ...)), as an
 * app built on BaseApplication does: its popups use the common dialog layout, and its protocol
 * reads the server's {"errorCode", "errorMsg", "body"} envelope and sends "os" with every command.
 */
class FrameworkTestApp : BaseApplication() {
    override val appName = "FwTest"
    override val analyticsAdapters: Array<AnalyticsAdapter>? = null
    override val isDebuggable = false

    override fun needOpenUDID() = false
    /**
     * Resource strings become "error" followed by the constant, so constant 5 reads "error 5".
     */
    override fun getAppResString(appStrConstant: Int) = "error $appStrConstant"
    override fun newInAppAdapter(): InAppAdapter? = null
    override fun getFCMMessageHandler(): FCMMessageHandler = object : FCMMessageHandler() {
        override fun parseFCMMessage(message: Map<String, String>?): NotificationData? = null
    }

    /**
     * Dialog type 0 gets FLAG_SINGLE_BUTTON and any other type gets no flags; getDefaultDialogType
     * below maps single-button requests to 0 and all others to 1 to match.
     */
    override val commonPopupHandler: CommonPopupHandler = object : CommonPopupHandler {
        // 0: OK only, 1: OK and cancel
        override fun getDialogPopupConfig(dialogType: Int) = DialogPopupConfig(R.layout.popup_custom_dialog, 0,
            R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.ok, R.string.cancel, true,
            if (dialogType == 0) DialogPopupConfig.FLAG_SINGLE_BUTTON else 0)
        override fun getDefaultDialogType(isSingleButton: Boolean) = if (isSingleButton) 0 else 1
        override fun getDefaultEditDialogType() = 1
        override fun createLoadingView(parent: ViewGroup): View? = View(parent.context)
        // Any test that reaches a loading popup fails with this exception, while createLoadingView
        // above returns a plain empty View.
        override fun createLoadingPopupView(activity: BaseActivity): BaseLoadingPopupView =
            throw UnsupportedOperationException("no loading popup in these tests")
    }

    override val protocolHandler: ProtocolHandler = object : ProtocolHandler {
        override val sessionToken: String? = null
        override val userAgent: String? = "FwTest"
        override fun formatWebPageUrl(pageName: String) = pageName
        override fun formatPhotoUrl(url: String) = url
        override fun formatAPIUrl(pageName: String) = pageName
        override fun formatResUrl(url: String) = url
        // Both overloads add os=A, one to a command's params and one to a JSON body.
        override fun initDefaultJSONCommandParams(command: JSONCommand) {
            command.param("os", "A")
        }
        override fun initDefaultJSONCommandParams(bodyData: JSONObject) {
            bodyData.put("os", "A")
        }
        // getInt throws JSONException when errorCode is missing, while a missing errorMsg gives an
        // empty string and a missing body an empty JSONObject; for
        // {"errorCode":0,"errorMsg":"OK","body":{...}} the result holds 0, "OK", the whole reply
        // and the body object.
        override fun parseProtocol(url: String, resultData: JSONObject) = ProtocolResult(
            resultData.getInt("errorCode"), resultData.optString("errorMsg"), resultData,
            resultData.opt("body") ?: JSONObject())
        override fun getErrorResult(errorCode: Int, errorMsg: String?) = ProtocolResult(errorCode, errorMsg, null, null)
        override fun preProcessResponseBodyString(body: String) = body
        override fun processParams(params: ArrayList<PostParam>?) = params
        // Returns false, and updateRawData does nothing if it is called.
        override fun needUpdateRawData(command: JSONCommand) = false
        override suspend fun updateRawData(command: JSONCommand) {}
    }
}

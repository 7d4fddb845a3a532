/*
 * Connects the app's OAuth layer to the Facebook SDK login flow. init creates the CallbackManager
 * that the login calls need, and handleOnActivityResult forwards activity results to it, which
 * triggers _resultCallBack. After a successful login, a Graph "me" request fetches the profile and
 * fireSucccess builds the connect result from it. The listener stored by connect, reconnect or
 * revokeAccess receives each outcome as Success, Cancelled or Failed. After close clears the
 * callback manager, connect returns false and activity results are no longer consumed.
 */
package com.qualavik.facebookoauthadapter

import android.content.Intent
import android.os.Bundle

import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.oauth.OAuthAdapter
import com.qualavik.appframework.oauth.OAuthConnectResult
import com.qualavik.appframework.oauth.OnOAuthCommonResult
import com.qualavik.appframework.util.JSONUtil
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import org.json.JSONObject

class FacebookAdapter : OAuthAdapter() {
    override fun getName(): String = "facebook"

    /**
     * Created by init and cleared by close; while it is null, connect fails and activity results
     * pass through.
     */
    private var _fbCallbackManager: CallbackManager? = null
    private var _listener: OnOAuthCommonResult? = null
    /**
     * Token from the latest successful login, which fireSucccess reads, so it must be set before
     * the profile request completes.
     */
    private var _fbAccessToken: AccessToken? = null

    /**
     * Returns false before init or without an activity; otherwise the outcome arrives later
     * through the listener, not through the return value.
     */
    override fun connect(listener: OnOAuthCommonResult): Boolean {
        if (_fbCallbackManager != null && baseActivity != null) {
            _listener = listener
            try {
                // Logging out first makes each connect start a fresh login, and a failed logout is
                // ignored.
                LoginManager.getInstance().logOut()
            } catch (_: Throwable) {
            }
            LoginManager.getInstance().registerCallback(_fbCallbackManager, _resultCallBack)
            LoginManager.getInstance()
                .logInWithReadPermissions(baseActivity!!, listOf("public_profile", "email"))

            return true
        }
        return false
    }

    /**
     * With no current token, failure is reported to the stored listener and no login is started.
     */
    override fun reconnect(listener: OnOAuthCommonResult): Boolean {
        _listener = listener
        if (AccessToken.getCurrentAccessToken() == null) {
            fireFaildResult(false) // not signed in
            return true
        }

        // With a token present this runs the same login as connect, but it does not log out first,
        // and baseActivity!! throws if no activity is attached.
        LoginManager.getInstance().registerCallback(_fbCallbackManager, _resultCallBack)
        LoginManager.getInstance()
            .logInWithReadPermissions(baseActivity!!, listOf("public_profile", "email"))
        return true
    }

    override fun signOut(): Boolean {
        try {
            LoginManager.getInstance().logOut()
            return true
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Logs out locally and reports Success with no profile, which leaves connectResult unchanged.
     */
    override fun revokeAccess(listener: OnOAuthCommonResult): Boolean {
        try {
            LoginManager.getInstance().logOut()
        } catch (_: Throwable) {
        }
        _listener = listener
        fireSucccess(null)
        return true
    }

    override fun init(activity: BaseActivity): Boolean {
        super.init(activity)
        _fbCallbackManager = CallbackManager.Factory.create()

        return true
    }

    override fun close() {
        super.close()
        _fbCallbackManager = null
    }

    /**
     * Returns true only when the callback manager handled the result.
     */
    override fun handleOnActivityResult(
        activity: BaseActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        if (_fbCallbackManager != null) {
            return _fbCallbackManager!!.onActivityResult(requestCode, resultCode, data)
        }

        return false
    }

    /**
     * A cancelled login maps to Cancelled, an SDK error maps to Failed, and a success moves on to
     * the profile request.
     */
    private val _resultCallBack = object : FacebookCallback<LoginResult> {
        override fun onCancel() {
            fireFaildResult(true)
        }

        override fun onError(error: FacebookException) {
            fireFaildResult(false)
        }

        override fun onSuccess(result: LoginResult) {
            _fbAccessToken = result.accessToken
            sendMeRequest()
        }
    }

    private fun sendMeRequest() {
        val request = GraphRequest.newMeRequest(
            _fbAccessToken
        ) { profileData, response ->
            if (profileData == null)
                // A null profile is reported as a plain failure, and the response object is not
                // inspected.
                fireFaildResult(false)
            else
                fireSucccess(profileData)
        }

        val parameters = Bundle()
        // The 100-pixel-high picture is requested so that fireSucccess can read its URL from
        // picture.data.url.
        parameters.putString("fields", "id,name,email,picture.height(100)")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * With no listener, the outcome is dropped silently.
     */
    private fun fireFaildResult(isCanceled: Boolean) {
        if (_listener != null) {
            _listener!!.onOAuthCommonResult(
                this,
                if (isCanceled) OnOAuthCommonResult.OAuthCommonResult.Cancelled else OnOAuthCommonResult.OAuthCommonResult.Failed
            )
        }
    }

    private fun fireSucccess(profileData: JSONObject?) {
        // Without profile data, only the listener is notified and the previous connectResult
        // stays.
        if (profileData != null) {
            val userId = JSONUtil.getJsonString(profileData, "id")
            val email = JSONUtil.getJsonString(profileData, "email")
            val displayName = JSONUtil.getJsonString(profileData, "name")

            val picData = JSONUtil.getJsonObject(profileData, "picture")
            // The picture and its data object must be present in the profile, or the !! throws.
            val data = JSONUtil.getJsonObject(picData!!, "data")
            val profilePicture = JSONUtil.getJsonString(data!!, "url")

            // Each successful login replaces the previous result with a new object.
            connectResult = OAuthConnectResult()
            connectResult!!
                .setSuccessResult(
                    _fbAccessToken!!.token,
                    userId,
                    email,
                    displayName,
                    profilePicture
                )
        }
        if (_listener != null)
            _listener!!.onOAuthCommonResult(this, OnOAuthCommonResult.OAuthCommonResult.Success)
    }
}

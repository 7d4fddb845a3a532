/*
 * Base activity that signs in through Facebook or Google and gives subclasses an SNSRequestResult.
 * connectSNS picks an adapter and shows a loading popup. The adapter's callback hides the popup
 * and maps its result to fireSNSConnected or fireSNSFailed. Each of these replaces requestResult,
 * then calls the subclass hook, and both drop results that arrive after the activity is destroyed.
 * preOnCreate must run before connectSNS or signing in, because the adapters are lateinit.
 */
package com.qualavik.mylittlepet.sns

import android.os.Bundle
import com.qualavik.appframework.oauth.OAuthAdapter
import com.qualavik.appframework.oauth.OnOAuthCommonResult
import com.qualavik.appframework.util.Logger
import com.qualavik.facebookoauthadapter.FacebookAdapter
import com.qualavik.googleoauthadapter.GoogleAdapter
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.base.BaseAppActivity

/*
* Google, Facebook 에 접속후 SNSRequestResult 를 구함
* */
abstract class SNSAccountActivity : BaseAppActivity() {

    lateinit var fbAdapter : FacebookAdapter
    lateinit var googleAdapter : GoogleAdapter

    /**
     * Both adapters are created and initialised here. Google uses the web client id resource, and
     * Firebase login is switched on after its init.
     */
    override fun preOnCreate(savedInstanceState: Bundle?) {
        fbAdapter = FacebookAdapter()
        fbAdapter.init(this)

        val clientIDStr = getString(R.string.default_web_client_id)
        googleAdapter = GoogleAdapter(clientIDStr)
        googleAdapter.init(this)

        // Firebase 로그인을 사용한다.
        googleAdapter.isFirebaseLogin = true
    }

    private fun fireSNSFailed(errorMsg: String?) {
        if ( Logger.canLog )
            Logger.writeLog(Logger.TAG_SNS, "notifySNSFailed : " + errorMsg)
        // The failure is logged even when the activity is gone, but then no result is stored and
        // no hook runs.
        if ( isActivityDestroyed == true )
            return
        // A failure result keeps authToken null, so its isSucceeded is false.
        requestResult = SNSRequestResult()
        requestResult!!.errorMsg = errorMsg

        handleSNSFailed(errorMsg)
    }

    /**
     * The default shows the message only when it is non-null, so a cancelled sign-in stays silent.
     */
    open protected fun handleSNSFailed(errorMsg: String?) {
        // default impl.
        if ( errorMsg != null )
            showMessage(errorMsg)
    }


    protected abstract fun handleSNSConnected(result: SNSRequestResult)

    private fun fireSNSConnected(accountType: SNSAccountType, authToken: String?, myProfile: SNSFriend) {
        if ( isActivityDestroyed == true )
            return;
        requestResult = SNSRequestResult()
        requestResult!!.authToken = authToken
        requestResult!!.myProfile = myProfile
        requestResult!!.snsAccountType = accountType

        handleSNSConnected(requestResult!!)
    }


    inner class SNSRequestResult {
        var snsAccountType: SNSAccountType? = null
        var authToken: String? = null
        var myProfile: SNSFriend? = null
        var errorMsg : String? = null

        /**
         * Success depends only on having a token, so a connection that returns a null access token
         * counts as failed.
         */
        val isSucceeded : Boolean
            get() = this.authToken != null;

        /**
         * Facebook gives "F", Google gives "G", and None or null gives an empty string.
         */
        val SNSAccountTypeStr : String
            get() {
                var ret = ""
                when (this.snsAccountType) {
                    SNSAccountType.Facebook -> ret = "F"
                    SNSAccountType.Google -> ret = "G"
                    else -> {}
                }
                return ret
            }
    }
    /**
     * Holds the latest outcome; it is null until the first callback arrives.
     */
    protected var requestResult: SNSRequestResult? = null

    /**
     * None returns without showing the loading popup.
     */
    protected fun connectSNS(accountType: SNSAccountType, reconnect: Boolean) {
        when (accountType) {
            SNSAccountType.Facebook -> connectAdapter(fbAdapter, reconnect)
            SNSAccountType.Google -> connectAdapter(googleAdapter, reconnect)
            else -> return
        }
    }

    private fun connectAdapter(adapter: OAuthAdapter, reconnect: Boolean) {
        showLoadingPopupView()
        if ( reconnect )
            // Reconnect and connect both send their result to handleConnectResult.
            adapter.reconnect { sender, result -> handleConnectResult(adapter, result)  }
        else
            adapter.connect { sender, result -> handleConnectResult(adapter, result)  }
    }

    private fun handleConnectResult(adapter: OAuthAdapter, result: OnOAuthCommonResult.OAuthCommonResult) {
        hideLoadingPopupView()
        // Any adapter not named exactly "Google" is treated as Facebook.
        val type = if (adapter.getName().equals("Google")) SNSAccountType.Google else SNSAccountType.Facebook
        when ( result )
        {
            OnOAuthCommonResult.OAuthCommonResult.Success -> {
                // On Success, connectResult is expected to be set; if it is null, the !! throws.
                val authToken = adapter.connectResult!!.accessToken
                fireSNSConnected(type, authToken, SNSFriend(adapter.connectResult!!))
            }
            // A null message makes the default handler show nothing.
            OnOAuthCommonResult.OAuthCommonResult.Cancelled -> fireSNSFailed(null)    // cancelled
            OnOAuthCommonResult.OAuthCommonResult.NetworkFail -> fireSNSFailed(getString(R.string.json_err_server_error))
            // 그 외 결과는 동일 처리.
            else -> fireSNSFailed(getString(R.string.etc_alert_error_receive_info))
        }

    }

    /**
     * Signs out through the adapter only; requestResult keeps its last value.
     */
    protected fun signOutAdapter(adapter: OAuthAdapter) {
        adapter.signOut()
    }

}

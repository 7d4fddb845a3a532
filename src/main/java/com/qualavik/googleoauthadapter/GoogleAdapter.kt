/*
 * Implements Google sign-in for the app's OAuth framework, optionally followed by Firebase sign-in
 * with the Google ID token. init registers an activity-result launcher and builds the sign-in
 * client, and it must run before connect, reconnect or revokeAccess, which dereference them with
 * !!. Each request stores a listener and starts a Play Services Task through TaskHandler, whose
 * success callback drives the next step. A request ends in fireSuccess or fireFailed, each of
 * which delivers one result and clears the listener.
 */
package com.qualavik.googleoauthadapter

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.oauth.OAuthAdapter
import com.qualavik.appframework.oauth.OAuthConnectResult
import com.qualavik.appframework.oauth.OnOAuthCommonResult
import com.qualavik.appframework.util.Logger
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.lang.ref.WeakReference

class GoogleAdapter(webClientId:String) : OAuthAdapter() {
    override fun getName(): String = "Google"

    /**
     * The ID token is needed by loginFirebase and the server auth code goes into the success
     * result; both are requested for the given web client id.
     */
    private val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(webClientId)
        .requestServerAuthCode(webClientId)
        .requestEmail()
        .requestProfile()
        .build()

    private var googleSignInClient: GoogleSignInClient? = null
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Used only to notice when init is called with a different activity, so a new launcher gets
     * registered for it.
     */
    private var launcherActivity: WeakReference<BaseActivity>? = null
    private var listener: OnOAuthCommonResult? = null
    private var signInAccount: GoogleSignInAccount? = null

    /**
     * When true, a Google sign-in is followed by Firebase sign-in before success is reported, and
     * revokeAccess also signs out of Firebase.
     */
    var isFirebaseLogin = false

    override fun init(activity: BaseActivity): Boolean {
        super.init(activity)
        // Registered on the first init and again whenever init is given a different activity.
        // Later calls with the same activity keep its launcher.
        if(activityResultLauncher == null || launcherActivity?.get() !== activity) {
            launcherActivity = WeakReference(activity)
            activityResultLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult())
            { result ->
                handleActivityResult(result)
            }
        }
        // The client is rebuilt on every init and bound to the latest activity.
        googleSignInClient = GoogleSignIn.getClient(activity, gso)
        return true
    }

    override fun close() {
        super.close()
        // Once the listener is dropped, results from tasks still running are discarded, because
        // fireSuccess and fireFailed only act when a listener is set.
        listener = null
    }

    override fun connect(listener: OnOAuthCommonResult): Boolean {
        if(baseActivity == null || googleSignInClient == null) return false
        this.listener = listener
        // A silent sign-in that succeeds is signed out and the picker is shown, so connect always
        // goes through the interactive account chooser. SIGN_IN_REQUIRED shows the picker
        // directly, and other ApiExceptions are mapped by fireFailedWithError.
        TaskHandler(googleSignInClient!!.silentSignIn(),
            failProc = { ex->
                if(ex is ApiException) {
                    if(ex.statusCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
                        connectWithIntent()
                    } else {
                        ex.printStackTrace()
                        if (baseActivity != null) {
                            fireFailedWithError(ex)
                        }
                    }
                }
            },
            successProc = { disconnectForNewConnect(it) }
        )
        return true
    }

    override fun reconnect(listener: OnOAuthCommonResult): Boolean {
        if(baseActivity == null) return false
        if(Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "Google API Reconnect")
        this.listener = listener
        // No UI is shown: the account is restored silently, and failures take TaskHandler's
        // default path through fireFailedWithError.
        TaskHandler(googleSignInClient!!.silentSignIn(),
                    successProc = { handleGoogleSignInAccount(it) } )
        return true
    }

    override fun signOut(): Boolean {
        try {
            googleSignInClient!!.signOut()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return true
    }

    override fun revokeAccess(listener: OnOAuthCommonResult): Boolean {
        if(baseActivity == null) return false

        if(isFirebaseLogin) {
            try {
                FirebaseAuth.getInstance().signOut()
            } catch (e:Throwable) {
            }
        }
        this.listener = listener
        // A silent sign-in first gives the client a session, then handleRevokeAccess revokes it.
        TaskHandler(googleSignInClient!!.silentSignIn(),
                    successProc = { handleRevokeAccess(it) })
        return true
    }

    private fun disconnectForNewConnect(googleSignInAccount: GoogleSignInAccount) {
        try {
            googleSignInClient!!.signOut()
        } catch(e:Throwable) {
            e.printStackTrace()
        }
        connectWithIntent()
    }

    private fun connectWithIntent() {
        val signInIntent = googleSignInClient!!.signInIntent
        activityResultLauncher!!.launch(signInIntent)
    }

    private fun handleRevokeAccess(signInAccount : GoogleSignInAccount) {
        try {
            googleSignInClient!!.revokeAccess()
        } catch(e:Throwable) {
            e.printStackTrace()
        }
        // With null, connectResult is left untouched and only Success is reported.
        fireSuccess(null)
    }

    private fun handleActivityResult(result: ActivityResult) {
        // A cancelled picker maps to Cancelled; any other result code is parsed as a sign-in from
        // the returned intent.
        if(result.resultCode == Activity.RESULT_CANCELED) {
            fireFailed(OnOAuthCommonResult.OAuthCommonResult.Cancelled)
        } else {
            TaskHandler(GoogleSignIn.getSignedInAccountFromIntent(result.data),
                        successProc = { handleGoogleSignInAccount(it) } )
        }
    }

    private fun handleGoogleSignInAccount(account:GoogleSignInAccount) {
        signInAccount = account

        if(Logger.canLog) Logger.writeLog(Logger.TAG_COMM, "Google API handleGoogleSignInResult : $account")
        if(isFirebaseLogin) {
            loginFirebase(account)
        } else {
            fireSuccess(account)
        }
    }

    private fun loginFirebase(account: GoogleSignInAccount) {
        val instance = FirebaseAuth.getInstance()
        // Uses the ID token requested in gso; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        TaskHandler(instance.signInWithCredential(credential), successProc = { fireSuccess(account) })
    }

    /**
     * All work happens in the constructor, and the object is not kept. An already completed task
     * runs its callback at once, even with no activity attached. Otherwise listeners are attached,
     * and a late success is dropped when baseActivity is null. Without failProc, failures are
     * mapped through fireFailedWithError.
     */
    private inner class TaskHandler<T> constructor(task: Task<T>,
                                             failProc: ((Throwable)->Unit)? = null,
                                             successProc: (T)->Unit ) {
        init {
            if(task.isComplete) {
                if(task.isSuccessful) {
                    successProc(task.result)
                } else {
                    if(failProc != null) {
                        failProc(task.exception!!)
                    } else {
                        fireFailedWithError(task.exception)
                    }
                }
            } else {
                task.addOnSuccessListener {
                    if(baseActivity != null)  successProc(it)
                }.addOnFailureListener {
                    if(failProc != null) {
                        failProc(it)
                    } else {
                        it.printStackTrace()
                        if (baseActivity != null) {
                            fireFailedWithError(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps an error to a result: null gives Failed, an ApiException with NETWORK_ERROR gives
     * NetworkFail, CANCELED gives Cancelled, and anything else gives Failed.
     */
    private fun fireFailedWithError(ex:Throwable?) {
        if(ex == null) {
            fireFailed(OnOAuthCommonResult.OAuthCommonResult.Failed)
            return
        }
        if(ex is ApiException) {
            when(ex.statusCode) {
                CommonStatusCodes.NETWORK_ERROR -> fireFailed(OnOAuthCommonResult.OAuthCommonResult.NetworkFail)
                CommonStatusCodes.CANCELED -> fireFailed(OnOAuthCommonResult.OAuthCommonResult.Cancelled)
                else -> fireFailed(OnOAuthCommonResult.OAuthCommonResult.Failed)
            }
        } else {
            fireFailed(OnOAuthCommonResult.OAuthCommonResult.Failed)
        }
    }

    private fun fireFailed(why: OnOAuthCommonResult.OAuthCommonResult) {
        // The listener is copied and cleared before it is called. A request therefore reports at
        // most once, and a listener that starts a new request keeps the listener it just set.
        val listener = this.listener
        if(listener != null) {
            this.listener = null
            listener.onOAuthCommonResult(this, why)
        }
    }

    private fun fireSuccess(account:GoogleSignInAccount?) {
        if(account != null) {
            val photoUrl = account.photoUrl
            val photoLink : String? = photoUrl?.toString()

            // A fresh result is built for each account. The photo URL is passed as a string, or
            // null when the account has no photo.
            connectResult = OAuthConnectResult()
            connectResult!!.setSuccessResult(account.serverAuthCode, account.id,
                                           account.email, account.displayName, photoLink)
        }
        val listener = this.listener
        if(listener != null) {
            this.listener = null
            listener.onOAuthCommonResult(this, OnOAuthCommonResult.OAuthCommonResult.Success)
        }
    }
}

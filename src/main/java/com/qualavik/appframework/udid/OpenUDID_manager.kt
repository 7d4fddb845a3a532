package com.qualavik.appframework.udid

import android.content.Context
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import java.math.BigInteger
import java.security.SecureRandom

/**
 * Open device id: a random 64-bit hex id made once and kept in the "openudid_prefs" preferences
 * under "openudid", the place AppInstance.initOpenUDID reads first.
 */
object OpenUDID_manager {
    private const val PREFS_NAME = "openudid_prefs"
    private const val PREF_KEY = "openudid"

    private var _openUDID: String? = null

    /**
     * Loads the stored id, or makes and stores a new one. The returned channel hands over that id
     * once and is then closed.
     */
    fun sync(context: Context): ReceiveChannel<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(PREF_KEY, null)
        if (id.isNullOrEmpty()) {
            id = BigInteger(64, SecureRandom()).toString(16)
            prefs.edit().putString(PREF_KEY, id).apply()
        }
        _openUDID = id

        val channel = Channel<String>(1)
        channel.trySend(id)
        channel.close()
        return channel
    }

    /**
     * Null until sync has run.
     */
    fun getOpenUDID(): String? {
        return _openUDID
    }
}

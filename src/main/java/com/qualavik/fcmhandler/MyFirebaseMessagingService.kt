/*
 * Receives Firebase Cloud Messaging pushes and token refreshes and hands them to app-level code
 * through DelayCommand listeners. For a message, the data payload gets "title" and "message" keys
 * filled from the notification block when they are absent, then goes to
 * AppInstance.fcmMessageHandler, and any exception is swallowed. For a new token, the token is
 * saved in preferences and then broadcast as EVENT_FCM_TOKEN_UPDATED through EventDispatcher.
 */
package com.qualavik.fcmhandler

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * Event id dispatched with the refreshed token string as its payload.
         */
        const val EVENT_FCM_TOKEN_UPDATED = 10002
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val data = remoteMessage.data
            // data에 title/message가 없으면 notification 내용으로 채움
            if(!data.containsKey("title")) {
                data["title"] = remoteMessage.notification?.title ?: ""
            }
            if(!data.containsKey("message")) {
                data["message"] = remoteMessage.notification?.body ?: ""
            }
            // The map is attached with data() and read back as it.data inside the listener, which
            // is why the unchecked cast is needed there.
            DelayCommand(0L)
                .data(data)
                .listener {
                    @Suppress("UNCHECKED_CAST")
                    val msgData = it.data as Map<String, String>
                    // If no handler is registered, the safe call drops the message without any
                    // notice.
                    AppInstance.fcmMessageHandler?.handleFCMMessage(msgData)
                }
                .execute()
        } catch(ignore: Throwable) {
        }
    }

    override fun onNewToken(token: String) {
        if(Logger.canLog)
            Logger.writeLog(Logger.TAG_FCM, "Refreshed token: $token")
        // Saved under "FCMToken" so the latest token can be read back through PrefUtil.
        PrefUtil.setConfigString("FCMToken", token)
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token : String) {
        DelayCommand(1L).data(token).listener {
            EventDispatcher.dispatchEvent(EVENT_FCM_TOKEN_UPDATED, token)
        }.execute()
    }
}

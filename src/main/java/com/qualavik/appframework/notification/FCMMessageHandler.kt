/*
 * Turns an incoming push-message map into a posted notification. A subclass supplies
 * parseFCMMessage to build NotificationData, and handleFCMMessage logs every key, builds the
 * Notification through NotificationMngr with the AppInstance context, and posts it under the
 * data's notiId.
 */
package com.qualavik.appframework.notification

import android.app.Notification
import android.content.Context

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.Logger

abstract class FCMMessageHandler {
    abstract protected fun parseFCMMessage(message:Map<String, String>?) : NotificationData?

    protected fun createNotification(context:Context, notiData: NotificationData): Notification {
        return NotificationMngr.createNotification(context, notiData)
    }

    fun handleFCMMessage(message: Map<String, String>) {
        if(Logger.canLog) {
            Logger.writeLog("FCM Message Received")
            for(k in message.keys) {
                Logger.writeLog("${k} : ${message[k].toString()}")
            }
        }

        try {
            // A null parse result means the message is ignored. Any Throwable from parsing,
            // building or posting is caught and only logged, so nothing reaches the caller.
            val notiData = parseFCMMessage(message) ?: return
            val context = AppInstance.context
            val notification = createNotification(context, notiData)
            NotificationMngr.showNotification(context, notification, notiData.notiId)
        } catch (e: Throwable) {
            if(Logger.canLog) {
                Logger.writeLog("FCM Message handling failed : ${e}")
            }
        }
    }
}

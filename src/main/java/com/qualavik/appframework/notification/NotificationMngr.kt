package com.qualavik.appframework.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.qualavik.appframework.R
import com.qualavik.appframework.util.StringUtil

/**
 * Builds and posts system notifications. init should run first on API 26+, since it creates the
 * default channel and sets channel and defChannelId. createNotification turns NotificationData
 * into NotificationCompat builder calls, and the showNotification overloads build the
 * notification, then pass it to NotificationManager.notify. The singleton's only shared state is
 * the two channel fields.
 */
object NotificationMngr {
    enum class IntentType {
        Activity,
        Receiver,
        Service
    }

    var defChannelId: String? = null
    var channel: NotificationChannel? = null

    /**
     * On API 26 and above, registers one channel at default importance under the string-resource
     * id. On older versions nothing is set and both fields stay null. A failure while registering
     * is printed and swallowed, but channel has already been assigned.
     */
    fun init(context:Context) {
        if(Build.VERSION.SDK_INT >= 26) {
            // create notification channel
            defChannelId = context.getString(R.string.default_notification_channel_id)
            channel = NotificationChannel(defChannelId, context.getString(R.string.channel_name_default), NotificationManager.IMPORTANCE_DEFAULT)
            // register the notification channel to Notification Manager
            try {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel!!)
            } catch(t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    fun createNotification(context:Context, smallIcon:Int,
                           title:String?, message:String?, defaults:Int, bitmap: Bitmap?,
                           intentType: IntentType, intent: Intent): Notification {
        // The channel id comes straight from the resource, so it is set even if init never ran.
        // The message text also serves as the expanded big text and the ticker.
        val builder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setDefaults(defaults)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setTicker(message);

        // When StringUtil.isEmpty reports the title empty, the content title is left unset.
        if(!StringUtil.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        // Tests one bit of the defaults mask. DEFAULT_ALL includes the sound bit, so the default
        // notification ringtone is attached explicitly.
        if((defaults and Notification.DEFAULT_SOUND) != 0) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }

        // channel is non-null only after init on API 26+, which assigns defChannelId in the same
        // step, so the !! holds here.
        if(channel != null) {
            builder.setChannelId(defChannelId!!)
        }

        if(bitmap != null) {
            builder.setLargeIcon(bitmap)
        }

        builder.setSmallIcon(smallIcon)

        // Each branch wraps the intent in the matching PendingIntent kind. The request code is the
        // current millisecond time cut to its low 32 bits, so notifications built at different
        // moments get different codes.
        when(intentType) {
            IntentType.Activity -> {
                builder.setContentIntent(PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), intent, 0))
            }
            IntentType.Service -> {
                builder.setContentIntent(PendingIntent.getService(context, System.currentTimeMillis().toInt(), intent, 0))
            }
            IntentType.Receiver -> {
                builder.setContentIntent(PendingIntent.getBroadcast(context, System.currentTimeMillis().toInt(), intent, 0))
            }
        }

        return builder.build();
    }

    fun createNotification(context:Context, notificationData: NotificationData): Notification {
        return createNotification(context, notificationData.smallIconId,
                notificationData.title, notificationData.message, notificationData.notiDefaults,
                notificationData.bitmap, notificationData.intentType, notificationData.intent)
    }

    fun showNotification(context:Context, notification: Notification?, notiId: Int) {
        val notiMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notiMgr.notify(notiId, notification)
    }

    fun showNotification(context:Context, notificationData: NotificationData) {
        val noti = createNotification(context, notificationData)

        showNotification(context, noti, notificationData.notiId)
    }

    /**
     * Replaces the notification's timestamp with the caller's epoch-millisecond value before
     * posting.
     */
    fun showNotification(context:Context, `when`: Long, notificationData: NotificationData) {
        val noti = createNotification(context, notificationData)
        noti.`when` = `when`
        showNotification(context, noti, notificationData.notiId)
    }
}

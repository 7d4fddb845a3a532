/*
 * Holds what NotificationMngr needs to build one notification. The two constructors differ only in
 * taking an image URL or a ready Bitmap, so the other image field stays null. notiId stays 0 and
 * notiDefaults stays DEFAULT_ALL unless set afterwards.
 */
package com.qualavik.appframework.notification

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap

class NotificationData {
    /**
     * Passed to NotificationManager.notify as the id, so posting again with the same value
     * replaces the earlier notification.
     */
    var notiId:Int = 0
    /**
     * A bit mask that NotificationMngr tests for the sound bit.
     */
    var notiDefaults:Int = Notification.DEFAULT_ALL
    var smallIconId:Int = 0
    lateinit var title:String
    lateinit var message:String
    var bitmap: Bitmap? = null
    lateinit var intentType: NotificationMngr.IntentType
    lateinit var intent: Intent
    var imageUrl: String? = null

    constructor(smallIconId:Int, title:String, message:String,
                imageUrl:String?, intentType: NotificationMngr.IntentType, intent: Intent) {
        this.smallIconId = smallIconId
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.intentType = intentType;
        this.intent = intent;
    }

    constructor(smallIconId:Int, title:String, message:String,
                bitmap: Bitmap?, intentType: NotificationMngr.IntentType, intent: Intent) {
        this.smallIconId = smallIconId
        this.title = title;
        this.message = message;
        this.bitmap = bitmap;
        this.intentType = intentType;
        this.intent = intent;
    }
}

package com.qualavik.mylittlepet;

import android.content.Intent;
import android.util.Log;

import com.qualavik.appframework.notification.FCMMessageHandler;
import com.qualavik.appframework.notification.NotificationData;
import com.qualavik.mylittlepet.global.PushNotiManager;

import java.util.Map;

public class MyFCMMessageHandler extends FCMMessageHandler {
    public MyFCMMessageHandler() {
    }

    /**
     * Each data entry becomes a String extra under the same key. An empty map gives an intent with
     * no extras. PushNotiManager posts the notification itself, so nothing is returned for the
     * framework to post.
     */
    @Override
    protected NotificationData parseFCMMessage(Map<String, String> data) {
        // copy every data entry into the intent as a string extra
        Intent intent = new Intent();
        for (String key : data.keySet()) {
            intent.putExtra(key, data.get(key));
        }

        // Any failure while handling the message stops here, so the caller never sees it.
        try {
            PushNotiManager.INSTANCE.newProcessPushNotiMessage(intent, null);
        } catch (Throwable t) {
            Log.e("MyFCMMessageHandler", "Failed to process push message", t);
        }
        return null;
    }
}

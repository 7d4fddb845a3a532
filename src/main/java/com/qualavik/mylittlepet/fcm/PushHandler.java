package com.qualavik.mylittlepet.fcm;

import android.content.Context;
import android.content.Intent;

import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.push.PushNotificationHandler;

import java.util.Map;

public class PushHandler {
    public PushHandler() {
    }

    /**
     * Each data entry becomes a String extra under the same key. An empty map gives an intent with
     * no extras.
     */
    public void handleFCMMessage(Map<String, String> data) {
        // copy every data entry into the intent as a string extra
        Intent intent = new Intent();
        for (String key : data.keySet()) {
            intent.putExtra(key, data.get(key));
        }

        // Any failure while getting the context or handling the message stops here, so the caller
        // never sees it.
        try {
            Context context = AppState.getInstance().getContext();
            PushNotificationHandler handler = new PushNotificationHandler(context);
            handler.newProcessPushNotiMessage(context, intent, null);
        } catch (Throwable t) {
        }

    }
}

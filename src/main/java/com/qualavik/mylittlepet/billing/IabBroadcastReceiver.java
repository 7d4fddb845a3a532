package com.qualavik.mylittlepet.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Broadcast receiver for in-app billing */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /** Action of the purchases updated broadcast */
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";


    /** Listener notified when the broadcast is received */
    public interface ReceiverListener {

        /** Called when we receive a broadcast about a purchase update */
        public void receivedBroadcast();
    }

    private final ReceiverListener listener;

    public IabBroadcastReceiver(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes every broadcast a no-op. The intent is never read, so any delivery
        // counts as a purchase update.
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}

/*
 * Base for contact-reading commands that first make sure READ_CONTACTS is held. On API 23 and
 * later without the permission, execute launches ReqPermissionActivity and waits for event 78
 * instead of running. The event handler then unregisters and runs the command. A cancel during
 * that wait only drops the observer.
 */
package com.qualavik.mylittlepet.c;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import app.command.EventDispatcher;
import app.command.ThreadCommand;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity;

public abstract class ContactPermissionTask extends ThreadCommand implements EventDispatcher.EventObserver {
    /**
     * True while the permission screen is up and the observer is registered; it stops a second
     * execute from launching another request.
     */
    boolean registered;

    // Asks for the contacts permission and waits for the result event (78) before running
    protected void requestPermission(Context context) {
        if ( registered ) return;

        registered = true;
        EventDispatcher.getInstance().registerObserver(78, this);

        Intent intent = new Intent(context, ReqPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("permission", Manifest.permission.READ_CONTACTS);
        intent.putExtra("message", context.getString(R.string.etc_permission_contact));

        context.startActivity(intent);
    }


    @Override
    public void execute() {
        Context context = AppState.getInstance().getContext();
        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(context);
        } else {
            super.execute();
        }
    }

    @Override
    @TargetApi(23)
    public void onEventDispatched(int eventId, Object data) {
        // Runs the command whatever the event data holds, so subclasses must cope with the
        // permission still being denied.
        registered = false;
        EventDispatcher.getInstance().unregisterObserver(78, this);
        super.execute();
    }

    @Override
    public void cancel() {
        // While waiting, the command has not started, so only the observer is removed and
        // super.cancel is skipped.
        if ( registered ) {
            registered = false;
            EventDispatcher.getInstance().unregisterObserver(78, this);
        } else {
            super.cancel();
        }
    }
}

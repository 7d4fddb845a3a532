/*
 * Base for each offerwall integration: subclasses report whether they embed, name themselves and
 * list the permissions they need, while OfferwallManager forwards host lifecycle calls to the
 * no-op hooks here. The host activity reference is held only between onCreate and onDestroy, so
 * subclasses check it for null before use.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.manager.MyProfile;

import app.command.ApiRequest;

//
// OfferwallAdapter - 오퍼월 어댑터
//
public abstract class OfferwallAdapter
{
    protected Activity activity;

    /**
     * Joins the member uid and the API time offset with an underscore; a uid of 123 and an offset
     * of 45 give "123_45".
     */
    protected String createUserId()
    {
        return "" + MyProfile.getInstance().getMemberUid() + "_" + ApiRequest.getTimeOffset();
    }

    public abstract boolean canEmbed();
    public abstract String getName();
    public abstract String getDisplayName();
    public abstract boolean needEmbed(String info);
    public void initApplication(Context applicationContext) {}

    public abstract boolean isAuthorized();

    public void onCreate(Activity activity)
    {
        this.activity = activity;
    }
    public void onDestroy()
    {
        activity = null;
    }

    public void onResume() {}
    public void onPause() {}

    public void onActivate() {}
    public void onDeactivate() {}

    public void onStart() {}
    public void onStop() {}

    /**
     * Returning true claims the result, which stops OfferwallManager from offering it to later
     * adapters and keeps it from the host's base class.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    public abstract String getNeededPermissionNames();
    public abstract String[] getNeededPermission();
    public void startOfferwall(final Activity activity, FrameLayout container) {}
}

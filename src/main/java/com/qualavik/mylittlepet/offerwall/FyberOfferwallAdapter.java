/*
 * Connects the Fyber SDK to the shared offerwall screen. The SDK is started on each resume once an
 * activity is attached, and startOfferwall shows a progress dialog and requests an offerwall. The
 * requester then calls back into this object with either an intent to launch or a no-ad result.
 * The waitingForAd flag ties one request to one outcome, so the progress dialog is hidden at most
 * once per request and late callbacks are dropped.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.user.User;

import util.Logger;

import java.util.Date;

public class FyberOfferwallAdapter extends OfferwallAdapter implements RequestCallback
{
    /**
     * True from startOfferwall until the first availability or error callback; a callback that
     * arrives while it is false is ignored.
     */
    boolean waitingForAd;

    @Override
    public String getName()
    {
        return "fyber";
    }

    @Override
    public String getDisplayName()
    {
        return PetUtils.getResString(R.string.etc_ui_channel_fyber);
    }

    @Override
    public boolean canEmbed()
    {
        return true;
    }
    @Override
    public boolean needEmbed(String info)
    {
        // OfferwallActivity passes the intent component's short class name here, so a match makes
        // the SDK's offerwall activity run embedded in the ad container instead of as a separate
        // screen.
        return "com.fyber.ads.ofw.OfferWallActivity".equals(info);
    }

    @Override
    public void onCreate(Activity activity)
    {
        super.onCreate(activity);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // The activity field is set by onCreate and cleared by onDestroy in the base class, so the
        // SDK starts only while a host is attached, and it starts again on every resume.
        if(activity != null)
            Fyber.with("YOUR_FYBER_APP_ID", activity).withUserId(createUserId()).withSecurityToken("YOUR_FYBER_SECURITY_TOKEN").start();
    }

    @Override
    public void startOfferwall(Activity activity, FrameLayout adContainer)
    {
        waitingForAd = true;

        // The host passed in must be a BaseActivity, or this cast throws.
        BaseActivity ba = (BaseActivity) activity;
        util.Dialogs.showProgress(ba);
        // When COPPA rules apply, a stored birthday with a positive value is given to the SDK's
        // user data before the request; zero or less means none is set.
        if(RawDataCache.getInstance().isCOPPAApplied()) {
            long date = PetUtils.getBirthday();
            if(date > 0)
                User.setBirthdate(new Date(date));
        }
        // closeOnRedirect(false) keeps the offerwall open when the user follows an offer; the
        // result arrives in onAdAvailable, onAdNotAvailable or onRequestError.
        OfferWallRequester.create(this).closeOnRedirect(false).request(Logger.context);
    }

    @Override
    public void onAdAvailable(Intent intent)
    {
        // Clearing the flag before launching means a repeated callback for the same request cannot
        // start a second offerwall.
        if(waitingForAd && activity != null) {
            waitingForAd = false;
            BaseActivity ba = (BaseActivity) activity;
            util.Dialogs.hideProgress(ba);
            // When the attached activity is OfferwallActivity, its startActivity override decides
            // whether this intent is embedded.
            activity.startActivity(intent);
        }
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat)
    {
        handleNoAd();
    }

    @Override
    public void onRequestError(RequestError requestError)
    {
        handleNoAd();
    }

    /**
     * Shared by the no-ad and error callbacks: it hides the progress dialog and shows a single OK
     * alert, guarded by the same flag as onAdAvailable.
     */
    void handleNoAd()
    {
        if(waitingForAd && activity != null) {
            waitingForAd = false;
            BaseActivity ba = (BaseActivity) activity;
            util.Dialogs.hideProgress(ba);
            util.Dialogs.showAlertOK(ba, activity.getString(R.string.mycookie_alert_no_tapjoy_ad));
        }
    }

    @Override
    public String getNeededPermissionNames() { return null; }

    @Override
    public String[] getNeededPermission() { return null; }

    /**
     * Returning false keeps this offerwall out of the tab list when populateTabs finds the user
     * under the COPPA age.
     */
    @Override
    public boolean isAuthorized() { return false; }
}

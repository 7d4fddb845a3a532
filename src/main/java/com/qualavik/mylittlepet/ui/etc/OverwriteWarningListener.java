/*
 * Handles the overwrite button of the account-conflict dialog that
 * SettingActivity.onAccountSyncResult shows. It clears overwritePending and shows a second yes/no
 * warning. Yes goes to ConnectAnywayListener, which reconnects with overwrite enabled. No goes to
 * RetryAccountSyncListener, which replays the stored sync response. The activity and the request
 * are kept so that both follow-up listeners can reach them.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.content.DialogInterface;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;

import app.command.ApiRequest;
import util.Dialogs;

class OverwriteWarningListener implements DialogInterface.OnClickListener
{
    final SettingActivity activity;
    final ApiRequest request;

    OverwriteWarningListener(SettingActivity activity, ApiRequest request)
    {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.overwritePending = false;
        Dialogs.showAlertConfirm(activity, false, PetUtils.getResString(R.string.setting_alert_warning_overwrite),
                R.string.common_button_yes, R.string.common_button_no,
                new ConnectAnywayListener(this), new RetryAccountSyncListener(this));
    }
}

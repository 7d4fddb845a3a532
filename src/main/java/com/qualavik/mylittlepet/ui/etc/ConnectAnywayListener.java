/*
 * Confirm button of the second overwrite warning. It sets the activity's overwriteAccount flag,
 * then reconnects the same SNS account type so that the next sync asks the server to overwrite.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.content.DialogInterface;

class ConnectAnywayListener implements DialogInterface.OnClickListener
{
    final OverwriteWarningListener owner;

    ConnectAnywayListener(OverwriteWarningListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.overwriteAccount = true;
        owner.activity.connectSNS(owner.activity.snsResult.getSnsAccountType(), true);
    }
}

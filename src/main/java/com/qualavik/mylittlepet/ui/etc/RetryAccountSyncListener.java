/*
 * Declining the second overwrite warning replays the original sync request through
 * onAccountSyncResult, which shows the first account-conflict choice again.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.content.DialogInterface;

class RetryAccountSyncListener implements DialogInterface.OnClickListener
{
    final OverwriteWarningListener owner;

    RetryAccountSyncListener(OverwriteWarningListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.onAccountSyncResult(owner.request);
    }
}

/*
 * Shows a birth-year picker dialog and saves the chosen year to the server. onCreate opens
 * SelectYearDialog with the settingOnly flag from the launch intent. The dialog reports back
 * through onUICommand: event 28 carries the year in value1, and event 7 closes the activity.
 * Saving posts the year and the current nickname to the SetProfile API and shows a progress
 * indicator until the command completes.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Intent;
import android.os.Bundle;

import com.qualavik.mylittlepet.data.OnUICommandListener;
import com.qualavik.mylittlepet.data.ServerConfig;
import com.qualavik.mylittlepet.data.UserDataManager;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import core.command.Command;
import core.command.HttpCommand;
import core.util.ProgressUtil;

public class SelectYearActivity extends BaseActivity implements Command.OnCommandCompletedListener, OnUICommandListener {

    Intent launchIntent;
    boolean settingOnly;

    SelectYearDialog yearDialog;
    int selectedYear;
    @Override
    public void onUICommand(int event, Object from, int value1, int value2) {
        switch(event) {
            case 28:
                saveYear(value1);
                break;

            case 7:
                // Drops the dialog reference before the activity finishes.
                if ( yearDialog != null ) yearDialog = null;
                finish();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchIntent = getIntent();
        settingOnly = getIntent().getBooleanExtra("settingOnly", false);
        yearDialog = new SelectYearDialog(this, popupController, this, settingOnly);
        yearDialog.show();
    }

    @Override
    protected String getScreenName() {
        return "출생년도 선택";
    }

    void saveYear(int selected)
    {
        selectedYear = selected;
        ProgressUtil.showProgress(this);
        HttpCommand command = new HttpCommand(this, ServerConfig.getAPIUrl("SetProfile"));
        UserDataManager.getInstance().addUserDataSerial(command, 0, false);
        command.addPostBodyVariable("year", selected+"");
        // The nickname is sent with the year, so the profile update keeps the existing name.
        command.addPostBodyVariable("nickname", UserDataManager.getProfile().getNickname(true));
        command.setOnCommandResult(this);
        command.execute();
    }

    @Override
    public void onCommandCompleted(Command runner) {
        // Only hides the progress indicator. The result is not inspected, and the activity stays
        // open until the dialog sends event 7.
        ProgressUtil.hideProgress(this);
    }

}

/*
 * Handles any broadcast it is registered for. It updates AppState's current hour at once, then,
 * through a 1000L DelayedCommand, reloads ChanceManager and checks for a locale change.
 * checkLocalChange compares ApiRequest's time offset with the offset stored under
 * "app.locale.timeoffset". The first check only stores it, and later differences trigger a
 * SetLocale request. On success, that request stores the new offset and hands the response body to
 * MyProfile.updateCcInfo. The static methods are also used from outside, as WifiStateReceiver
 * calls checkLocalChange(true).
 */
package com.qualavik.mylittlepet.ui.receivers;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import util.Logger;
import util.PrefStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;

/**
 * 시간대 변경 broadcast를 처리하는 Receiver
 */
public class TimeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "TimeChangeReceiver!!");

        Time now = new Time();
        now.setToNow();
        // Only the hour update runs inside onReceive; the chance reload and locale check wait for
        // the delayed command.
        AppState.getInstance().updateCurrentHour(now);

        DelayedCommand cmd = new DelayedCommand(1000L);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {

                ChanceManager.getInstance().reload();
                // false runs the check immediately inside this delayed callback.
                checkLocalChange(false);
            }
        });
        cmd.execute();
    }

    static void sendSetLocaleRequest() {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_CHANCE, "sendSetLocaleRequest");
        ApiRequest cmd = new ApiRequest(AppState.getInstance().getContext(), PetUtils.getAPIUrl("SetLocale"));
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {

                // The stored offset changes only on success. After a failed request it keeps the
                // old value, so the next check sends SetLocale again.
                if (cmd.getErrorCode() == 0) {
                    String strValue = ApiRequest.getTimeOffset();
                    PrefStore.setStrValue(AppState.getInstance().getContext(), "app.locale.timeoffset", strValue);

                    MyProfile.getProfile().updateCcInfo(((ApiRequest)cmd).getBody());
                }
            }
        });
        cmd.execute();
    }

    /**
     * With true, the check is deferred by a 3000L DelayedCommand and then run with false. With
     * false, it runs immediately.
     */
    public static void checkLocalChange(boolean active) {
        // 로그아웃 상태에서는 체크 불필요
        if (active) {
            DelayedCommand cmd = new DelayedCommand(3000L);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    checkLocalChange(false);
                }
            });
            cmd.execute();
        }
        else {
            if (MyProfile.getInstance().hasAccount()) {
                // SetLocale 현재 시간대가 서버에서 확인시킨 시간대와 다른 경우 요청 보냄
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_CHANCE, "CheckLocaleChange");
                String strValue = ApiRequest.getTimeOffset();
                String currentLocale = PrefStore.getStrValue(AppState.getInstance().getContext(), "app.locale.timeoffset", null);
                // With no stored offset, the current one becomes the baseline and no request is
                // sent.
                if (currentLocale == null) {
                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_CHANCE, "First Time Offset : " + strValue);

                    PrefStore.setStrValue(AppState.getInstance().getContext(), "app.locale.timeoffset", strValue);
                }
                else if (!strValue.equals(currentLocale)) {
                    // The stored offset is updated by this request's success callback, not here.
                    sendSetLocaleRequest();
                }
            }
        }
    }
}

package com.qualavik.mylittlepet.ui.receivers;

import lib.command.ApiCommand;
import lib.command.Command;
import lib.command.TimerCommand;
import lib.util.AppLog;
import lib.util.Preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.qualavik.mylittlepet.core.ApiUrl;
import com.qualavik.mylittlepet.core.AppContextHolder;
import com.qualavik.mylittlepet.core.CacheManager;
import com.qualavik.mylittlepet.core.UserManager;

/**
 * 시간대 변경 broadcast를 처리하는 Receiver
 */
public class TimeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppLog.canLog)
            AppLog.writeLog(AppLog.TAG_LIFECYCLE, "TimeChangeReceiver!!");

        Time now = new Time();
        now.setToNow();
        // The hour is updated at once, before the delayed cache reload below.
        AppContextHolder.getInstance().updateCurrentHour(now);

        // The reload and the locale check run from a timer, not inside onReceive.
        TimerCommand cmd = new TimerCommand(1000L);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {

                CacheManager.getInstance().reload();
                // false makes the check run now instead of scheduling another delay.
                checkLocalChange(false);
            }
        });
        cmd.execute();
    }

    static void sendSetLocaleRequest() {
        if (AppLog.canLog)
            AppLog.writeLog(AppLog.TAG_CHANCE, "sendSetLocaleRequest");
        ApiCommand cmd = new ApiCommand(AppContextHolder.getInstance().getContext(), ApiUrl.getAPIUrl("SetLocale"));
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {

                // The offset is stored only on success, so after a failure the next check still
                // sees a mismatch and sends again.
                if (cmd.getErrorCode() == 0) {
                    String strValue = ApiCommand.getTimeOffset();
                    Preferences.setStrValue(AppContextHolder.getInstance().getContext(), "app.locale.timeoffset", strValue);

                    UserManager.getInstance().updateCcInfo(((ApiCommand)cmd).getBody());
                }
            }
        });
        cmd.execute();
    }

    public static void checkLocalChange(boolean active) {
        // 로그아웃 상태에서는 체크 불필요
        if (active) {
            // Waits on a timer, then runs the same check with false.
            TimerCommand cmd = new TimerCommand(3000L);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    checkLocalChange(false);
                }
            });
            cmd.execute();
        }
        else {
            // Skipped entirely without an account.
            if (UserManager.getInstance().hasAccount()) {
                // SetLocale 현재 시간대가 서버에서 확인시킨 시간대와 다른 경우 요청 보냄
                if (AppLog.canLog)
                    AppLog.writeLog(AppLog.TAG_CHANCE, "CheckLocaleChange");
                String strValue = ApiCommand.getTimeOffset();
                String currentLocale = Preferences.getStrValue(AppContextHolder.getInstance().getContext(), "app.locale.timeoffset", null);
                // The first check only stores the offset and sends no request.
                if (currentLocale == null) {
                    if (AppLog.canLog)
                        AppLog.writeLog(AppLog.TAG_CHANCE, "First Time Offset : " + strValue);

                    Preferences.setStrValue(AppContextHolder.getInstance().getContext(), "app.locale.timeoffset", strValue);
                }
                else if (!strValue.equals(currentLocale)) {
                    // Sent only when the stored offset string differs from the current one.
                    sendSetLocaleRequest();
                }
            }
        }
    }
}

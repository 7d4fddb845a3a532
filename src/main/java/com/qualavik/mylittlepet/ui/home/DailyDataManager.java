/*
 * Keeps the daily data from the GetDailyData API up to date on an alarm-driven schedule.
 * startCheck checks that an account exists, then requestDailyData either sets the alarm for the
 * stored next time or sends the request. On success, NewsManager stores the body and returns the
 * next fetch time, chance info is updated, the alarm is reset to that time and any "DAILY" problem
 * is cleared. On failure, the alarm is set using an increasing backoff. The static dailyRequest is
 * non-null only while a request is in flight, so repeated calls do not overlap.
 */
package com.qualavik.mylittlepet.ui.home;

import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.NewsManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.AlarmScheduler;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.AppState;

import app.command.ApiRequest;
import app.command.Command;
import util.DateTimeUtils;
import util.Logger;

// 데일리 데이타를 담당
public class DailyDataManager {

    public static void startCheck() {
        if ( !MyProfile.getInstance().hasAccount() ) {
            return;
        }

        requestDailyData();
    }

    static ApiRequest dailyRequest;
    /**
     * Consecutive failures; reset to zero on success and used as the backoff exponent.
     */
    static int retryCount;

    static void requestDailyData() {
        if ( dailyRequest != null ) {
            if ( Logger.canLog )
                Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataMngr sendGetDailyDataRequest - duplicate reqeust");
            return;
        }

        if ( !MyProfile.getInstance().hasAccount() ) {
            if ( Logger.canLog )
                Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataMngr sendGetDailyDataRequest - no account");
            return;
        }

        // 다음번 데일리 데이타 요청 시간 여부 확인

        long curTime = ServerTimeUtil.getCurrentServerTime();
        long nextTime = NewsManager.getInstance().getNextDailyDataTime();
        if ( Logger.canLog )
            Logger.writeLog("Reserved GetDailyData Time : " + DateTimeUtils.getDateTimeString(nextTime));

        // The comparison is made in server time, and the alarm is set in device time.
        if ( curTime < nextTime ) {
            scheduleDailyData(ServerTimeUtil.convertServerToDeviceTime(nextTime));
            return;
        }

        long updateTimestamp = NewsManager.getInstance().getNewsTime();

        dailyRequest = new ApiRequest(AppState.getInstance().getContext(), PetUtils.getAPIUrl("GetDailyData"));
        // updateDate is sent only when earlier news data exists.
        if ( updateTimestamp != 0 )
            dailyRequest.addPostBodyVariable("updateDate", "" + updateTimestamp);

        // Chance data is asked for only when there is no current chance.
        if ( ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.Empty ) {
            dailyRequest.addPostBodyVariable("type", "chance");
        }

        dailyRequest.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if ( command.getErrorCode() == 0 ) {

                    retryCount = 0;

                    // updateNewsInfo returns the next fetch time in server time, which is
                    // converted to device time for the alarm.
                    long nextDailyDataTime = ServerTimeUtil.convertServerToDeviceTime(NewsManager.getInstance().updateNewsInfo(dailyRequest.getBody()));
                    MyProfile.getProfile().updateChanceInfo(dailyRequest.getBody());

                    scheduleDailyData(nextDailyDataTime);

                    ProblemStore.getInstance().removeProblem("DAILY");

                } else {
                    // 실패 횟수에 따라 재시도 시간을 늘린다 (최대 10분)
                    long retryTime = (int)Math.pow(2, ++retryCount) * 5 * 1000L;
                    // Backoff is 2^retryCount × 5 s: 10 s after the first failure, 20 s after the
                    // second, and so on. The seventh failure gives 640 s, which is capped at 600
                    // s.
                    if ( retryTime > 1000 * 60 * 10 )
                        retryTime = 1000 * 60 * 10;

                    // A required app update or API maintenance replaces the capped backoff with 12
                    // hours or 2 hours respectively.
                    if ( ApiRequest.isNeedAppUpdate() )
                        retryTime = 1000 * 60 * 60 * 12;
                    else if ( ApiRequest.isMaintenanceAPI(PetUtils.getAPIUrl("GetDailyData")) )
                        retryTime = 1000 * 60 * 60 * 2;
                    // The retry is based on device time, unlike the success path, which converts
                    // server time.
                    scheduleDailyData(System.currentTimeMillis() + retryTime);

                    // 이전 News Info가 있는 경우 문제를 기록하지 않는다
                    if ( !NewsManager.getInstance().hasNewsInfo() ) {
                        // A failure is recorded as a problem only when no earlier news data
                        // exists.
                        String msg = String.format("code : %d, retry : %d", command.getErrorCode(), retryCount);
                        ProblemStore.getInstance().writeProblem(new Problem("DAILY", msg));
                    }
                }

                // Cleared at the end of both paths, so the next request can be sent.
                dailyRequest = null;
            }
        });
        dailyRequest.execute();

        if ( Logger.canLog )
            Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataMngr sendGetDailyDataRequest - request sent");
    }

    /**
     * fireTime is in device milliseconds; every caller converts before calling.
     */
    static void scheduleDailyData(long fireTime) {
        // 알람을 다시 설정한다

        AlarmScheduler.getInstance().reserveGetDailyData(AppState.getInstance().getContext(), fireTime);

        if ( Logger.canLog )
            Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyData finish");
    }

}

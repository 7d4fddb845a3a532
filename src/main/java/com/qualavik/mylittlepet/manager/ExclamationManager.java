/*
 * Keeps one ExclamationData per ExclamationType in an array indexed by ordinal, built in init from
 * a resource string array and then overlaid with saved state from Exclamation.dat.
 * checkExclamation is the central step: it resets each entry whose remaining time is zero and
 * saves. It then sends a popup notification, dispatches event 76, or schedules an 18:00 show
 * alarm. Last, it sets an alarm to call it back at the soonest remaining time. resetExclamation
 * and test always end with checkExclamation, and setVisible and updateLocale call it when
 * visibility ends up true. init must run before checkExclamation, saveToFile or test, because
 * those index the array without a null check.
 */
package com.qualavik.mylittlepet.manager;

import com.qualavik.appframework.persistent.PersistentBundle;
import com.qualavik.appframework.persistent.PersistentMngr;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.push.PushNotificationHandler;
import com.qualavik.mylittlepet.ui.receivers.HelloPetAlarmReceiver;
import app.command.EventDispatcher;
import util.DateTimeUtils;
import util.FileUtils;
import util.Logger;
import util.PrefStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExclamationManager {
    /**
     * Created lazily on first getInstance; logout sets this back to null, so the next getInstance
     * returns a fresh, uninitialized manager.
     */
    static ExclamationManager instance;
    public static ExclamationManager getInstance()
    {
        if (instance == null)
            instance = new ExclamationManager();
        return instance;
    }

    /**
     * Returns null before init; afterwards the ordinal lookup relies on init having filled the
     * array in the same order as ExclamationType.values().
     */
    ExclamationData getExclamation(ExclamationData.ExclamationType type)
    {
        if (this.exclamations == null)
            return null;
        return this.exclamations[type.ordinal()];
    }

    /**
     * Length equals the number of ExclamationType values once init runs; visible gates
     * getActiveExclamations, and snapshotText holds the text built at the end of each
     * checkExclamation.
     */
    ExclamationData[] exclamations;
    boolean visible;
    String snapshotText;

    String getDataFilePath(Context context)
    {
        return context.getFilesDir() + "/Exclamation.dat";
    }

    /**
     * Does nothing before 18:00 local time, and nothing here retries a skipped popup later;
     * otherwise it builds push-style extras and hands them straight to PushNotificationHandler
     * instead of broadcasting.
     */
    void sendPopupNotification(ExclamationData data)
    {
        Time today = new Time();
        today.setToNow();
        if (today.hour < 18)
            return;

        Context context = AppState.getInstance().getContext();
        Intent intent = new Intent(context, HelloPetAlarmReceiver.class);
        intent.putExtra("type", "ZZ");
        intent.putExtra("cmd", "popup");
        intent.putExtra("data", data);
        intent.putExtra("message", data.getMessage());
        intent.putExtra("notiType", "GCM");
        intent.putExtra("isNotification", "Y");

        PendingIntent PI = PendingIntent.getBroadcast(context, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PushNotificationHandler handler = new PushNotificationHandler(context);
        handler.newProcessPushNotiMessage(context, intent, PI);
    }

    /**
     * The same action, extras and request code 20 make each call replace the previously scheduled
     * show alarm; RTC alarms fire at the wall-clock time without waking the device.
     */
    void scheduleShowAlarm(long nTime)
    {
        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.ALARM");
        intent.putExtra("cmd", "show!");

        PendingIntent PI = PendingIntent.getBroadcast(Logger.context, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)Logger.context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PI);
        alarmManager.set(AlarmManager.RTC, nTime, PI);
    }

    public void checkExclamation(long checkTime)
    {
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_DECO, "checkExclamation");

        Context context = AppState.getInstance().getContext();
        // Caps the next check at 60 days (5,184,000,000 ms) when no entry is due sooner.
        long nextSpan = 60L * 24 * 60 * 60 * 1000;  // 앞으로 60일후
        ExclamationData minExc = null;
        ExclamationData popupExc = null;
        boolean saveFlag = false;
        // Interactive means the isExit preference is false and a home pet is interactive; this
        // flag is passed to resetAction and decides popup versus in-app event.
        boolean isInteractive = !PrefStore.getBoolValue(context, "isExit", false) && MyProfile.getPets().getInteractiveHomePet() != null;
        for(int i=0; i<this.exclamations.length; i++)
        {
            ExclamationData exc = this.exclamations[i];
            long remainTime = exc.getRemainTime(checkTime);
            // A remaining time of exactly zero is treated as due.
            if (remainTime == 0) {
                exc.resetAction(checkTime, isInteractive);
                saveFlag = true;
                // Only one popup is sent per check: among due entries, the one with the longest
                // interval wins, and on equal intervals the earlier array entry is kept.
                if (!isInteractive && (popupExc == null || exc.getInterval() > popupExc.getInterval())) {
                    popupExc = exc;
                }
                // Recomputed after the reset so the entry's next due time competes for the minimum
                // below.
                remainTime = exc.getRemainTime(checkTime);
            }
            // Example: entries with 3 h and 0 remaining; the second is reset to, say, 24 h, so
            // nextSpan becomes 3 h and the next check runs at checkTime + 3 h.
            if (remainTime < nextSpan) {
                minExc = exc;
                nextSpan = remainTime;
            }
        }

        if (saveFlag) {
            if (popupExc != null) {
                sendPopupNotification(popupExc);
            } else {
                Time callTime = new Time();
                callTime.set(checkTime);
                // At or after 18:00 on checkTime's date the event fires at once; otherwise, e.g.
                // at 09:30, a show alarm is set for 18:00:00 that same date.
                if (callTime.hour >= 18)
                    EventDispatcher.getInstance().dispatchEvent(76, null);
                else {
                    // 18시에 알람 설정
                    callTime.set(0, 0, 18, callTime.monthDay, callTime.month, callTime.year);
                    scheduleShowAlarm(callTime.toMillis(false));
                }
            }

            // 데이터 저장
            saveToFile(context);
        }

        long nextCheckTime = checkTime + nextSpan;
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_DECO, "Exclamation Check Time : " + DateTimeUtils.getDateTimeString(nextCheckTime));
        Intent intent = new Intent();
        intent.setAction("com.qualavik.mylittlepet.ALARM");
        intent.putExtra("cmd", "check!");

        // Request code 19 and cmd "check!" keep this alarm separate from the show alarm, so both
        // can be pending; each call replaces the previous check alarm.
        PendingIntent PI = PendingIntent.getBroadcast(context, 19, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PI);
        alarmManager.set(AlarmManager.RTC, nextCheckTime, PI);
        // Stays null when no entry is due within 60 days.
        snapshotText = (minExc != null) ? minExc.toString() + " : " + DateTimeUtils.getDateTimeString(nextCheckTime) : null;
    }

    /**
     * Returns an empty array before init or while hidden; otherwise only entries reporting an
     * exclamation, longest interval first, with equal intervals kept in type order because
     * Collections.sort is stable.
     */
    public ExclamationData[] getActiveExclamations()
    {
        if (this.exclamations == null || !this.visible)
            return new ExclamationData[0];
        List<ExclamationData> items = new ArrayList<ExclamationData>();
        for(ExclamationData data: this.exclamations)
        {
            if (data.hasExclamation())
                items.add(data);
        }

        Collections.sort(items, new Comparator<ExclamationData>() {
            @Override
            public int compare(ExclamationData lhs, ExclamationData rhs) {
                long lspan = lhs.getInterval();
                long rspan = rhs.getInterval();
                if (lspan > rspan)
                    return -1;
                if (lspan < rspan)
                    return 1;
                return 0;
            }
        });
        ExclamationData[] results = new ExclamationData[items.size()];
        return items.toArray(results);
    }

    public String getSnapshotInfo()
    {
        return snapshotText;
    }

    public void init(Context context)
    {
        // Visible only when the resource flag is true and the config string is "1", which is also
        // its default.
        this.visible = context.getResources().getBoolean(R.bool.support_interactive_balloon) && "1".equals(PrefStore.getConfigString(context, "setting.home.show_exclamation", "1"));
        String[] lines = context.getResources().getStringArray(R.array.exclamation_info);
        long now = System.currentTimeMillis();
        ExclamationData.ExclamationType[] types = ExclamationData.ExclamationType.values();
        this.exclamations = new ExclamationData[types.length];

        for(int i=0; i<this.exclamations.length; i++) {
            String[] items = lines[i].split("\\|");
            // Field index 5 is a day count; the product is truncated to whole minutes before
            // conversion, e.g. "0.5" gives 720 min, 43,200,000 ms.
            long interval = (long) ( Float.valueOf(items[5]) * 24 * 60) * 60L * 1000L;   // array의 정렬순서와 ExclamationType의 순서가 일치해야 함
            this.exclamations[i] = new ExclamationData(types[i], interval, now);
        }

        PersistentBundle bundle = PersistentMngr.INSTANCE.readFromFile(getDataFilePath(context));
        if (bundle != null) {
            for(int i=0; i<this.exclamations.length; i++) {
                // An exception while loading one entry is swallowed so the remaining entries still
                // load.
                try {
                    this.exclamations[i].loadFromBundle(bundle);
                } catch (Throwable e) {
                }
            }
        }

        // Runs a check at once so alarms are rescheduled from the loaded state.
        checkExclamation(now);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void logout(Context context)
    {
        // Removes the data file and a sibling with a "_" suffix.
        FileUtils.deleteFile(getDataFilePath(context));
        FileUtils.deleteFile(getDataFilePath(context) + "_");
        instance = null;
    }

    public void resetExclamation(ExclamationData.ExclamationType type)
    {
        ExclamationData data = getExclamation(type);
        if (data == null)
            return;
        long now = System.currentTimeMillis();
        // Reset as non-interactive and saved before the check, which may save again if other
        // entries are due.
        data.resetAction(now, false);
        Context context = AppState.getInstance().getContext();
        saveToFile(context);
        checkExclamation(now);
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_DECO, "Reset Exclamation : " + type.toString());
    }

    public void saveToFile(Context context)
    {
        PersistentBundle bundle = new PersistentBundle();
        // Every entry writes into one shared bundle, then the whole bundle replaces the file.
        for(int i=0; i<this.exclamations.length; i++) {
            this.exclamations[i].saveToBundle(bundle);
        }
        PersistentMngr.INSTANCE.writeToFile(getDataFilePath(context), bundle);
    }

    public void setVisible(boolean visible)
    {
        // Hiding does not cancel alarms; only showing runs a check.
        this.visible = visible;
        if (this.visible)
            checkExclamation(System.currentTimeMillis());
    }

    // 테스트용
    public void test(Intent data)
    {
        // Each matching value forces one type via test; an unknown or missing value changes
        // nothing but still runs the check.
        String value = data.getStringExtra("value");
        long now = System.currentTimeMillis();
        if ("cookie".equals(value)) {
            this.exclamations[ExclamationData.ExclamationType.CookieCharge.ordinal()].test(now);
        }
        if ("friend".equals(value)) {
            this.exclamations[ExclamationData.ExclamationType.Adoption.ordinal()].test(now);
        }
        if ("cafe".equals(value)) {
            this.exclamations[ExclamationData.ExclamationType.PetCafe.ordinal()].test(now);
        }
        if ("play".equals(value)) {
            this.exclamations[ExclamationData.ExclamationType.PlayPet.ordinal()].test(now);
        }
        if ("heart".equals(value)) {
            this.exclamations[ExclamationData.ExclamationType.MasterRoad.ordinal()].test(now);
        }
        if ("game".equals(value)) {
            this.exclamations[ExclamationData.ExclamationType.Game.ordinal()].test(now);
        }

        checkExclamation(now);
    }

    public void updateLocale()
    {
        // Same visibility rule as init, read through Logger.context instead of a passed context.
        this.visible = Logger.context.getResources().getBoolean(R.bool.support_interactive_balloon) && "1".equals(PrefStore.getConfigString(Logger.context, "setting.home.show_exclamation", "1"));
        if (this.visible)
            checkExclamation(System.currentTimeMillis());
    }
}

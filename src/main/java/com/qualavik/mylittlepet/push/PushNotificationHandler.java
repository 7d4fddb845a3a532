/*
 * Turns incoming push payloads, carried as Intent extras, into app state changes and system
 * notifications. newProcessPushNotiMessage throttles, deduplicates and filters each push, then
 * branches on its "type" extra. It builds the text with getNotiMessageFromIntent, posts through
 * notificationWithText, updates profile data and dispatches app events. The static badgeCount is
 * raised per unseen push and read back to choose quieter notification defaults, and the static
 * lastPid spans all instances. sendGCMToken registers the device token with the server, and
 * refreshUserData re-fetches user data when a push asks for it.
 */
package com.qualavik.mylittlepet.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.VisitingPetManager;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.AlarmScheduler;
import com.qualavik.mylittlepet.data.VisitingPetInfo;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.ui.home.NotiMessageView;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.UrlUtil;
import util.Logger;
import util.PrefStore;
import util.StringHelper;
import util.DateTimeUtils;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Only lastPushTime is per instance, so the one-second throttle applies per handler while pid
 * deduplication and the badge count are shared.
 */
public class PushNotificationHandler {
    private final Context appContext;

    // 미확인 알림 수(배지)
    static int badgeCount;

    /**
     * SystemClock.elapsedRealtime millis of the last push that passed the throttle; starts at 0.
     */
    long lastPushTime;
    /**
     * Overwritten by every push that reaches the pid check, including ones with no pid, so an
     * empty pid in between lets an older pid through again.
     */
    static String lastPid;

    final int schemaVersion = 1;

    public PushNotificationHandler(Context context) {
        appContext = context;
    }

    /**
     * The app version is part of the key, so a value stored under it is only found by the same
     * version; version V gives "lastGCMDate.V".
     */
    public static String getLastGCMDateKey() {
        String version = UrlUtil.getAppVersion(AppState.getInstance().getContext());
        return "lastGCMDate." + version;
    }

    // intent 내 정보를 토대로 notiMessage 생성
    public static String getNotiMessageFromIntent(Context context, Intent intent) {
        // Generic pet label, kept when there is no petId or when its resource cannot be loaded.
        String petName = PetUtils.getResString(R.string.common_ui_pet);
        boolean needRefresh = false;

        String petId = intent.getStringExtra("petId");
        if (!StringHelper.isEmpty(petId)) {
            // A missing local resource marks the caller's own intent with needUpdate=1, so
            // anything reading that intent afterwards sees the flag.
            ObjResource objResource = ObjResourceManager.getInstance().loadObjResource(context, "pet", petId);
            if (objResource == null) {
                needRefresh = true;
                intent.putExtra("needUpdate", "1");
            } else {
                petName = objResource.getObjInfo().getName();
            }
        }

        String userPetName = intent.getStringExtra("petName");
        String notiMessage = intent.getStringExtra("message");

        String friendUid = ServerTimeUtil.getFriendName(intent);
        String myName = MyProfile.getProfile().getNickname(false);
        // Each placeholder is replaced only when its value is non-null; otherwise the token stays
        // literal. With friend X and pet name Y, "[[FRIEND_UID]] fed [[PET_NAME]]" becomes "X fed
        // Y".
        if (friendUid != null)
            notiMessage = notiMessage.replace("[[FRIEND_UID]]", friendUid);
        if (myName != null)
            notiMessage = notiMessage.replace("[[MEMBER_UID]]", myName);
        if (userPetName != null)
            notiMessage = notiMessage.replace("[[PET_NAME]]", userPetName);
        // [[PET_ID]] is filled with the resource's display name, not the raw id.
        if (petName != null)
            notiMessage = notiMessage.replace("[[PET_ID]]", petName);

        // A resource-update notice is appended to the text when the pet resource was missing.
        if (needRefresh)
            notiMessage += PetUtils.getResString(R.string.etc_alert_error_need_res_update);

        return notiMessage;
    }

    // 노티 출력
    public static void notificationWithText(Context context, String aTitle, String msg, int imgNo, Intent aIntent, int alertType, boolean highPriority, PendingIntent msgPendingIntent)
    {
        // All notifications from this method go to the single default channel from resources.
        String id = context.getString(R.string.default_notification_channel_id);

        // The notification id is the hash of alertType as a string, so pushes with the same
        // alertType replace each other rather than stacking. Level "2" gives alertType 10002 and
        // id "10002".hashCode().
        String notiId = "" + alertType;

        PendingIntent appIntent;
        int notiIdHash = notiId.hashCode();

        // force using of notiIdHash!!
        if (msgPendingIntent == null) {
            // The same hash is the PendingIntent request code, and FLAG_UPDATE_CURRENT makes a
            // later push of the same alertType overwrite the extras of the earlier PendingIntent.
            appIntent = PendingIntent.getActivity(context,
                    notiIdHash, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            msgPendingIntent = appIntent;
        }

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder b;

        // Quiet branch for non-high-priority pushes while no important activity is resumed and
        // badgeCount is at least 3. Counts 3 and 4 give lights and vibration with no sound, and 5
        // or more give lights only. Because the caller raises the badge first, with the count
        // starting at 0 the third unseen push is the first quiet one.
        if (!highPriority && badgeCount >= 3 && !AppState.getInstance().isImportantActivityResumed()) {
            int emotion = 0;
            if (badgeCount < 5)
                emotion = Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE;
            else
                emotion = Notification.DEFAULT_LIGHTS;

            b = new NotificationCompat.Builder(context, id)
                    .setDefaults(emotion)
                    .setSmallIcon(imgNo)
                    .setTicker(aTitle).setContentTitle(aTitle).setContentText(msg)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(msgPendingIntent);

            manager.notify(notiIdHash, b.build());
        } else {
            // Full defaults plus the default notification sound, used for high-priority types,
            // while an important activity is resumed, or below three unseen pushes.
            int emotion = Notification.DEFAULT_ALL;

            b = new NotificationCompat.Builder(context, id)
                    .setDefaults(emotion)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(imgNo)
                    .setTicker(aTitle).setContentTitle(aTitle).setContentText(msg)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(msgPendingIntent);
            manager.notify(notiIdHash, b.build());
        }
    }

    public static void sendGCMToken() {
        // Nothing is sent without an account or a device token.
        if (MyProfile.getInstance().hasAccount() == false)
            return;

        String token = AppState.getInstance().getDeviceToken();
        if (StringHelper.isEmpty(token)) {
            return;
        }

        ApiRequest req = new ApiRequest(AppState.getInstance().getContext(), PetUtils.getAPIUrl("SetPushToken"));
        req.setData(token);
        // The token is posted along with its hashCode as tokenNo.
        req.addPostBodyVariable("token", token);
        req.addPostBodyVariable("tokenNo", "" + token.hashCode());
        req.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                if (cmd.getErrorCode() == 0) {
                    // 새로운 token이 등록되었다고 기억해둔다
                    MyProfile.getProfile().updateTokenNo(AppState.getInstance().getDeviceToken().hashCode());
                }
            }
        });
        req.execute();
    }

    public static void setBadgeCount(int count) {
        // The counter is updated before the launcher badge call, so it stays correct even when
        // ShortcutBadger throws; any Throwable is caught and printed.
        badgeCount = count;
        try {
            ShortcutBadger.applyCount(AppState.getInstance().getContext(), count);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void handleStypeEvent(final String stype, Intent intent) {
        String receiver = intent.getStringExtra("receiver");
        // A non-empty receiver must equal the member uid exactly, unlike the containment check in
        // newProcessPushNotiMessage; an empty receiver passes.
        if (StringHelper.isEmpty(receiver) == false) {
            if (receiver.equals(MyProfile.getInstance().getMemberUid()) == false) {
                return;
            }
        }

        // Only the "conversion" stype does anything; any other stype is dropped.
        if ("conversion".equals(stype)) {
            // Runs after a 1 ms delay, with the intent passed as command data and read back in the
            // listener.
            DelayedCommand cmd = new DelayedCommand(1L);
            cmd.setData(intent);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    Intent i = (Intent)cmd.getData();
                    String conversionId = i.getStringExtra("conversionId");
                    String conversionLabel = i.getStringExtra("conversionLabel");
                    String amount = i.getStringExtra("amount");
                    AppState.getInstance().sendConversionInfo(conversionId, conversionLabel, amount);
                    final String fbEvent = i.getStringExtra("fbEvent");
                    if (fbEvent != null) {
                        // A null or non-numeric amount makes Double.valueOf throw, which is
                        // caught, so purchaseAmount stays 0.0.
                        double purchaseAmount = 0.0;
                        try {
                            purchaseAmount = Double.valueOf(amount);
                        } catch (Throwable t) {

                        }
                        AppEventsLogger.newLogger(AppState.getInstance().getContext()).
                                logEvent(fbEvent, purchaseAmount);

                        Bundle params = new Bundle();
                        params.putString("fb_content_type", "product");
                        params.putString("fb_content_id", "ad");
                        params.putString("fb_currency", "KRW");
                        // Logged with five times the purchase amount, so amount "1000" is recorded
                        // as 5000.0 KRW.
                        AppEventsLogger.newLogger(AppState.getInstance().getContext()).
                                logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST, purchaseAmount * 5.0, params);

                        Bundle params2 = new Bundle();
                        params2.putDouble("value", purchaseAmount);
                        params2.putString("currency", "KRW");
                        // The same fbEvent is also tracked through AppState with the unscaled
                        // value.
                        AppState.getInstance().trackEvent(fbEvent, params2);
                    }
                }
            });
            cmd.execute();
        }
    }

    void refreshUserData() {
        ApiRequest req = new ApiRequest(AppState.getInstance().getContext(), PetUtils.getAPIUrl("GetUserData"));
        MyProfile.getInstance().addUserDataSerial(req, 191, true);
        req.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                ApiRequest req = (ApiRequest)cmd;
                // Hearts are read before and after setLoginData so event 48 fires only when the
                // count changed.
                long oldHeart = MyProfile.getProfile().getHeart();
                MyProfile.getInstance().setLoginData(req.getBody(), false);
                long newHeart = MyProfile.getProfile().getHeart();
                if (newHeart != oldHeart)
                    EventDispatcher.getInstance().dispatchEvent(48, null);
            }
        });
        req.execute();
    }

    public void newProcessPushNotiMessage(Context context, final Intent intent, final PendingIntent pendingIntent) {
        // 1초 이내에 연달아 도착한 push는 지연시켜 한 번 더 처리한다.
        long currentTime = SystemClock.elapsedRealtime();
        // Only calls without a PendingIntent are deferred. A push arriving under 1000 ms after the
        // previous one is queued to run again 1000 ms later, with a null PendingIntent. The
        // current call then stops here.
        if (pendingIntent == null && (currentTime - lastPushTime < 1000L)) {
            DelayedCommand cmd = new DelayedCommand(1000L);
            cmd.setData(intent);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    Intent i = (Intent)cmd.getData();
                    newProcessPushNotiMessage(AppState.getInstance().getContext(), i, null);
                }
            });
            cmd.execute();
            return;
        }

        // Set before the account, pid and receiver checks, so a push dropped by them still
        // restarts the one-second window. A deferred rerun can itself be deferred again if another
        // push came within that second.
        lastPushTime = currentTime;

        // alertType is the numeric level plus 10000; level "3" gives 10003. A missing or
        // non-numeric level keeps 10001.
        int alertType = 10001; // 기본값
        String alertTypeStr = intent.getStringExtra("level");
        if (alertTypeStr != null) {
            try {
                alertType = Integer.valueOf(alertTypeStr) + 10000;
            } catch (Throwable t) {
            }
        }

        if (!MyProfile.getInstance().hasAccount()) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Ignored : No Account");
            }
            return;
        }

        // A repeat of the last non-empty pid is dropped. This covers a push delivered twice.
        // lastPid is static, so the check spans all handler instances.
        String notiPid = intent.getStringExtra("pid");
        if (StringHelper.isEmpty(notiPid) == false) {
            if (notiPid.equals(lastPid)) {
                return;
            }
        }
        lastPid = notiPid;

        // Any non-empty stype goes to handleStypeEvent and ends here, with no badge, notification
        // or event dispatch.
        String sType = intent.getStringExtra("stype");
        if (StringHelper.isEmpty(sType) == false) {
            handleStypeEvent(sType, intent);
            return;
        }

        String receiver = intent.getStringExtra("receiver");
        // The receiver extra is tested with StringHelper.containsString against the member uid,
        // whereas memberUid below must match exactly.
        if (receiver != null && StringHelper.containsString(receiver, MyProfile.getInstance().getMemberUid(), 0) == false) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Invalid Receiver : " + receiver);
            }
            return;
        }

        String target = intent.getStringExtra("memberUid");
        if (target != null && target.equals(MyProfile.getInstance().getMemberUid()) == false) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Invalid Target : " + target);
            }
            return;
        }

        String friendUid = intent.getStringExtra("friendUid");
        if (friendUid != null) {
            // Pushes from a blocked friend stop here, before scheduling or any state change.
            if (MyProfile.getBlockUser().isBlockedUser(friendUid)) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_LIFECYCLE, "Message From BlockedUser : " + friendUid);
                }
                return;
            }
        }

        // 특정 시간 후에 적용되는 알림인 경우 등록하고 처리하지 않는다
        String localTime = intent.getStringExtra("localTime");
        if (localTime != null) {
            long alarmTime = DateTimeUtils.parseLocalTime(localTime);
            long currentTime2 = System.currentTimeMillis();
            // A parsed time in the future is handed to AlarmScheduler and not shown now. A result
            // of 0 or a past time falls through and the push is handled at once.
            if (alarmTime != 0 && alarmTime > currentTime2) {
                AlarmScheduler.getInstance().reservePushNoti(intent, alarmTime);
                return;
            }
        }

        String type = intent.getStringExtra("type");
        if (type == null) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Ignored : No Data");
            }
            return;
        }

        // 무시하는 PUSH List
        if ("FB".equals(type) || "FR".equals(type)) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Notification Deprecated : " + type);
            }
            return;
        }

        if ("LO".equals(type)) {
            // 강제로 로깅을 켬
            PrefStore.setConfigBool(context, "Logger_OnOff", true);
            Logger.init(AppState.getInstance().getContext(), true);

            String notiMessage = intent.getStringExtra("message");
            // LO and LF show the raw message with no placeholder substitution, on an intent built
            // without the push extras, and skip the badge and events.
            PushNotificationHandler.notificationWithText(context, context.getResources().getString(R.string.app_name),
                    notiMessage, R.mipmap.white_cat_noti, MainActivity.Companion.getIntentFromNoti(context, null),
                    alertType, false, pendingIntent);
            return;
        }

        if ("LF".equals(type)) {
            // 강제로 로깅을 끔
            PrefStore.setConfigBool(context, "Logger_OnOff", false);
            Logger.init(AppState.getInstance().getContext(), false);

            String notiMessage = intent.getStringExtra("message");
            PushNotificationHandler.notificationWithText(context, context.getResources().getString(R.string.app_name),
                    notiMessage, R.mipmap.white_cat_noti, MainActivity.Companion.getIntentFromNoti(context, null),
                    alertType, false, pendingIntent);
            return;
        }

        // Called before intent2 is built, so a needUpdate extra it adds is already on the intent
        // passed to getIntentFromNoti.
        String notiMessage = getNotiMessageFromIntent(context, intent);

        // intent for Notification
        Intent intent2 = MainActivity.Companion.getIntentFromNoti(context, intent);

        if ("Y".equals(intent.getStringExtra("isBalloon")))
            MyProfile.getUserActionData().setLastNotiIntent(intent2, true);

        boolean needNoti = true;
        // isNotification "N" suppresses the system notification and also skips the feed-date
        // update below.
        if ("N".equals(intent.getStringExtra("isNotification")))
            needNoti = false;

        boolean isGC = ("GC".equals(type));
        boolean isPC = "CR".equals(type) || "CL".equals(type) || "CM".equals(type);
        boolean isPF = "CW".equals(type);
        boolean isSC = "SC".equals(type);
        boolean isWaitNoti = "FQ".equals(type) || "BQ".equals(type);

        boolean isMessageNoti = "MR".equals(type);

        // These types always take the full-alert branch of notificationWithText, whatever the
        // badge count.
        boolean isPriorityHigh = "NT".equals(type) || "ZZ".equals(type) || "YY".equals(type) ||
                "FN".equals(type) || "FD".equals(type);

        if (isPC || isPF) {
            String friendUidNoti = intent.getStringExtra("friendUid");
            if (MyProfile.getBlockUser().isBlockedUser(friendUidNoti)) {
                return;
            }
        }

        // 액티비티가 가시화된 경우에는 배지카운트를 올리지 않는다.
        if (!AppState.getInstance().isImportantActivityResumed()) {
            setBadgeCount(badgeCount + 1);
        }

        // Each setting defaults to "1", so a category is enabled until the user turns it off. GC,
        // the CR/CL/CM group and CW each have their own toggle, and every other type uses the
        // status toggle.
        boolean statusNoti = "1".equals(PrefStore.getConfigString(context, "setting.noti.use_status_noti", "1"));
        boolean commentNoti = "1".equals(PrefStore.getConfigString(context, "setting.noti.comment.noti", "1"));
        boolean petCommentNoti = "1".equals(PrefStore.getConfigString(context, "setting.noti.petcafe.comment", "1"));
        boolean petFriendNoti = "1".equals(PrefStore.getConfigString(context, "setting.noti.petcafe.friend", "1"));

        long currentTime2 = 0;
        String sendTime = intent.getStringExtra("regDate");
        if (sendTime != null) {
            // regDate is in seconds and is converted to millis, e.g. "1500" becomes 1500000.
            // Without it the current time is used.
            currentTime2 = Long.valueOf(sendTime) * 1000L;
        } else {
            currentTime2 = System.currentTimeMillis();
        }

        if (isGC) {
            String comment = intent.getStringExtra("comment");
            MyProfile.getUserActionData().setRecentLog(currentTime2, comment);
        }
        if (isPC || isPF) {
            MyProfile.getUserActionData().setHasPetCafeNoti(true);
        }

        // FQ and BQ pushes add to the profile's wait count whether or not a notification is shown.
        if (isWaitNoti) {
            MyProfile.getProfile().addWaitCount();
        }

        if (needNoti) {
            if (isGC) {
                if (commentNoti)
                    notificationWithText(context, context.getResources().getString(R.string.app_name),
                            notiMessage, R.mipmap.white_cat_noti, intent2, alertType, isPriorityHigh, pendingIntent);
            } else if (isPC) {
                if (petCommentNoti)
                    notificationWithText(context, context.getResources().getString(R.string.app_name),
                            notiMessage, R.mipmap.white_cat_noti, intent2, alertType, isPriorityHigh, pendingIntent);
            } else if (isPF) {
                if (petFriendNoti)
                    notificationWithText(context, context.getResources().getString(R.string.app_name),
                            notiMessage, R.mipmap.white_cat_noti, intent2, alertType, isPriorityHigh, pendingIntent);
            } else {
                if (statusNoti)
                    notificationWithText(context, context.getResources().getString(R.string.app_name),
                            notiMessage, R.mipmap.white_cat_noti, intent2, alertType, isPriorityHigh, pendingIntent);
            }
        }

        // The recent feed date is updated for every type except TG, GC and SC and for all
        // suppressed pushes; SG, DG and FG count as gifts.
        if ("TG".equals(type) || isGC || isSC || !needNoti)
            ;
        else {
            boolean isGift = "SG".equals(type) || "DG".equals(type) || "FG".equals(type);
            MyProfile.getUserActionData().updateRecentFeedDate(currentTime2, isGift);
        }

        if ("XX".equals(type) || "FC".equals(type) || "SC".equals(type)) { // 자신의 방에 다른 유저의 펫이 방문함
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_LIFECYCLE, "Arrival of Friend's Pet");
            }

            // The visiting pet is built from the push extras; SC both skips the feed-date update
            // above and registers a visit here.
            VisitingPetInfo petInfo = new VisitingPetInfo(intent);
            VisitingPetManager.getInstance().addVisitedPet(petInfo);
        }

        // Event 82 carries the type and fires for every push that gets this far, even when its
        // notification was muted by settings.
        EventDispatcher.getInstance().dispatchEvent(82, type);

        String refresh = intent.getStringExtra("refresh");
        // User data is re-fetched for type HR or for any push with refresh "Y".
        if ("HR".equals(type) || "Y".equals(refresh)) {
            refreshUserData();
        }

        if (isMessageNoti) {
            // MR pushes also show the message in-app and dispatch event 99, on top of any system
            // notification.
            NotiMessageView.showNotiMessage(AppState.getInstance().getContext(), notiMessage);
            EventDispatcher.getInstance().dispatchEvent(99, null);
        }
    }
}

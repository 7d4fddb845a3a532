/*
 * Works out which bonus period is active for the user, a pet chance or a cookie chance, and keeps
 * at most one Android alarm pending for its next reminder or transition. reload reads the current
 * server time, profile dates and cached config, sets the current type and end time, then has
 * scheduleNextNotification pick the next event, which scheduleEvent registers. When that alarm's
 * broadcast arrives in handleChanceEvent, the manager reloads, so each alarm schedules the one
 * after it. init must run first; logout cancels the alarm and unregisters. Config events trigger a
 * reload only when the raw cc/pc info strings change.
 */
package com.qualavik.mylittlepet.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.push.PushNotificationHandler;

import app.command.EventDispatcher;
import util.DateTimeUtils;
import util.Logger;

public class ChanceManager implements EventDispatcher.EventObserver {
	static ChanceManager instance;
	public static ChanceManager getInstance() {
		if (instance == null)
			instance = new ChanceManager();
		return instance;
	}
	
	public enum ChanceType {
		Empty,
		PetChance,
		CookieChance
	}
	
	/**
	 * Constants travel through the alarm intent as ordinals and are decoded with values()[index],
	 * so reordering or inserting constants changes which event an already pending alarm fires.
	 */
	public enum ChanceEventType {
		// PetChange, CookieChance 공통
		EndPetChance,		// 펫찬스 종료
		StartCookieChance,	// 쿠키찬스 시작

		EndCookieChance,	// 쿠키찬스 종료
		CookieChanceStartNoti, // 다음 CC 시작 알람
		CookieChanceEndNoti, // CC 종료 알람
		
		PetChanceStartNoti,	// 다음 PC 시작 알람
		PetChanceEndNoti,	// PC 종료 알람
	}
	
	/**
	 * Milliseconds: the cookie start reminder fires 12 h after a cookie chance begins, end
	 * reminders fire 6 h before the end, and the pet start reminder fires 10 min after
	 * registration.
	 */
	final long cookieChanceStartOffset = 12 * 3600 * 1000;
	final long endNotiLeadTime = 6 * 3600 * 1000;
	final long petChanceStartOffset = 600 * 1000;
	final long cookieChanceEndOffset = 6 * 3600 * 1000;
	
	// 현재 찬스 종류
	ChanceType currentChanceType = ChanceType.Empty;
	
	// 현재 찬스 종료 시각
	long chanceEndTime;
	
	// 다음 예약된 찬스 타입
	ChanceEventType scheduledType = ChanceEventType.EndPetChance;
	
	// 다음 예약된 찬스 실행 시각
	long scheduledTime = 0;
	
	/**
	 * Raw config strings last seen, compared in onEventDispatched to skip reloads when nothing
	 * changed.
	 */
	String ccInfo;
	String pcInfo;
	
	/**
	 * Guards init and logout, so repeated calls neither register the observer twice nor cancel
	 * twice; logout clears it so init can run again.
	 */
	boolean initialized;

	public void init() {
		if (initialized)
			return;

		initialized = true;
		ccInfo = RawDataCache.getInstance().getCcInfo();
		pcInfo = RawDataCache.getInstance().getPcInfo();
		
		reload();
		
		EventDispatcher.getInstance().registerObserver(63, this);
	}

	// 가입일 기준으로 펫찬스 기간인지 확인한다
	boolean updatePetChance(long curTime) {
		// Returns true only when the duration is nonzero, achievement "ad" is not yet achieved,
		// and the registration time lies inside the configured window (both bounds nonzero,
		// inclusive). On false the state is left as it was, and reload resets it.
		long petChanceDuration = RawDataCache.getInstance().getPetChanceDuration();
		if (petChanceDuration == 0) {
			
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_CHANCE, "Pet Chance Disabled");
			
			return false;
		}
		
		// 이미 펫찬스를 달성한 경우 펫찬스 해당 없음
		if (AchievementManager.getInstance().isAchieved("ad")) {
			
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_CHANCE, "Pet Chance Already Achived");
			
			return false;
		}
		
		long myRegTime = MyProfile.getProfile().getRegDate();
		long chanceStartTime = RawDataCache.getInstance().getPetChanceStartDate();
		long chanceEndTime = RawDataCache.getInstance().getPetChanceEndDate();
		if (chanceStartTime != 0 && myRegTime >= chanceStartTime && chanceEndTime != 0 && myRegTime <= chanceEndTime) {
			Time temp = new Time();
			temp.set(myRegTime);
			// Truncates registration to local midnight, and the chance ends at that midnight plus
			// the duration; registering at 15:00 with a 3-day duration ends at midnight three days
			// later, 57 h after signing up.
			temp.set(0, 0, 0, temp.monthDay, temp.month, temp.year);
			long dayStart = temp.toMillis(true);
			long myTime = dayStart + RawDataCache.getInstance().getPetChanceDuration();
			if (curTime < myTime) {
				currentChanceType = ChanceType.PetChance;
				// The local chanceEndTime shadows the field, so "this." is what updates the state.
				this.chanceEndTime = myTime;
				
				if (Logger.canLog)
					Logger.writeLog(Logger.TAG_CHANCE, "Pet Chance End Time : " + DateTimeUtils.getDateTimeString(this.chanceEndTime));
				
				return true;
			}
		}
		return false;
	}

	void scheduleEvent(ChanceEventType type, long time) {
		// Callers pass server-based times; the alarm is set on the converted device time, which is
		// also what scheduledTime records.
		time = ServerTimeUtil.convertServerToDeviceTime(time);
		
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_CHANCE, "Schedule Event : (" + type.toString() + ") : " + DateTimeUtils.getDateTimeString(time) + ", Now : " + DateTimeUtils.getDateTimeString(System.currentTimeMillis()));
		
		Context context = AppState.getInstance().getContext();
		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.putExtra("cmd", "chance");
		intent.putExtra("eventType", type.ordinal());
		// A fixed request code and action make every call reuse one PendingIntent:
		// FLAG_UPDATE_CURRENT swaps in the new extras and set() replaces that intent's earlier
		// alarm. RTC does not wake a sleeping device.
		PendingIntent pi = PendingIntent.getBroadcast(context, 17, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, time, pi);
		
		scheduledType = type;
		scheduledTime = time;
	}
	
	void scheduleNextNotification(long curTime) {
		// 펫찬스 중일때는 펫찬스 관련만 체크
		if (currentChanceType == ChanceType.PetChance) {
			// Pet chance steps: start reminder 10 min after registration, then the end reminder 6
			// h before the end, then EndPetChance at the end; each firing reloads and picks the
			// next step.
			long startTime = MyProfile.getProfile().getRegDate() + petChanceStartOffset;
			if (curTime < startTime)
				scheduleEvent(ChanceEventType.PetChanceStartNoti, startTime);
			else if (chanceEndTime - curTime > endNotiLeadTime)
				scheduleEvent(ChanceEventType.PetChanceEndNoti, chanceEndTime - endNotiLeadTime);	// 6시간 전 알람
			else
				scheduleEvent(ChanceEventType.EndPetChance, chanceEndTime);
			return;
		} else if (currentChanceType == ChanceType.CookieChance) {
			// Cookie chance steps run the same way from the profile begin date: start reminder at
			// begin + 12 h, end reminder 6 h before the end, EndCookieChance at the end.
			if (curTime - MyProfile.getProfile().getCookieChanceBeginDate() < cookieChanceStartOffset) {
				scheduleEvent(ChanceEventType.CookieChanceStartNoti, MyProfile.getProfile().getCookieChanceBeginDate() + cookieChanceStartOffset);
				return;
			} else if (chanceEndTime - curTime > cookieChanceEndOffset) { 
				scheduleEvent(ChanceEventType.CookieChanceEndNoti, chanceEndTime - endNotiLeadTime);
				return;
			} else {
				scheduleEvent(ChanceEventType.EndCookieChance, chanceEndTime);
				return;
			}
		}
		
		// CC등 다른 타입 아닌 경우
		
		if (RawDataCache.getInstance().getCookieChanceDuration() == 0)
			return;
		
		// 통상의 CC 발생
		long regDate = MyProfile.getProfile().getRegDate();
		Time nowDate = new Time();
		nowDate.set(regDate);
		nowDate.set(0, 0, 0, nowDate.monthDay, nowDate.month, nowDate.year);
		long refDate = nowDate.toMillis(true);
		
		// 기준시간을 가입일 2일 전으로 잡음
		refDate -= 172800 * 1000;
		
		// Reached only with a nonzero cookie duration; outside any chance, cookie chances recur
		// every interval from the reference time, and timeDiff becomes the position inside the
		// current cycle.
		long intervalTime = RawDataCache.getInstance().getCookieChanceInterval();
		long timeDiff = curTime - refDate;
		// A negative difference is shifted up by one interval before the modulo.
		if (timeDiff < 0)
			timeDiff += intervalTime;
		timeDiff %= intervalTime;
		
		// With a 7-day interval and 2-day duration: timeDiff 5 h schedules the start reminder 7 h
		// from now, 20 h schedules the end reminder at cycle hour 42, 50 h schedules
		// StartCookieChance 118 h from now.
		if (timeDiff < cookieChanceStartOffset)
			scheduleEvent(ChanceEventType.CookieChanceStartNoti, curTime + cookieChanceStartOffset - timeDiff);
		else if (timeDiff < RawDataCache.getInstance().getCookieChanceDuration() - cookieChanceEndOffset)
			scheduleEvent(ChanceEventType.CookieChanceEndNoti, curTime + RawDataCache.getInstance().getCookieChanceDuration() - cookieChanceEndOffset - timeDiff);
		else
			scheduleEvent(ChanceEventType.StartCookieChance, curTime + intervalTime - timeDiff);
	}
	
	public void handleChanceEvent(Intent intent) {
		// A missing extra yields 0, which decodes as EndPetChance.
		int eventIndex = intent.getIntExtra("eventType", 0);
		ChanceEventType eventType = ChanceEventType.values()[eventIndex];
		
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_CHANCE, "handleChanceEvent : ChanceType-" + currentChanceType.toString() + ", EventType-" + eventType.toString());
		
		switch (eventType) {
		case EndPetChance:
		case StartCookieChance:
		case EndCookieChance:
			// Transitions drop any pending room popup; reload recomputes the chance type and
			// schedules the next alarm.
			needMyRoomPopup = false;
			reload();
			break;

		case CookieChanceStartNoti:
			// Checked against the state before reload: the notice is sent only during a cookie
			// chance while the profile has no cc info.
			if (!MyProfile.getProfile().hasCcInfo() && currentChanceType == ChanceType.CookieChance) {
				String msg = PetUtils.getResString(R.string.notice_ui_cookie_chance_start);
				sendChanceNotification(msg, null);
			}
			reload();
			needMyRoomPopup = false;
			break;
			
		case CookieChanceEndNoti:
			if (!MyProfile.getProfile().hasCompleteCc() && currentChanceType == ChanceType.CookieChance) {
				// The flag is raised only while the matching chance is active and incomplete, and
				// is read once through checkNeedMyRoomPopup.
				needMyRoomPopup = true;
			}
			reload();
			break;
			
		case PetChanceStartNoti:
			reload();
			needMyRoomPopup = false;
			break;
			
		case PetChanceEndNoti:
			if (!MyProfile.getProfile().hasCompletePc() && currentChanceType == ChanceType.PetChance) {
				needMyRoomPopup = true;
			}
			reload();
			break;
			
		}
	}
	
	public boolean checkNeedMyRoomPopup() {
		// One-shot: a set flag is cleared on read, and false is returned if no chance is active at
		// that moment.
		boolean ret = needMyRoomPopup;
		if (ret) {
			needMyRoomPopup = false;
			if (currentChanceType == ChanceType.Empty)
				ret = false;
		}
		return ret;
	}
	
	void sendChanceNotification(String msg, String url) {
		Context context = AppState.getInstance().getContext();
		Intent intent = new Intent();
		// Builds an intent shaped like a push message and hands it to PushNotificationHandler;
		// target and url are added only when a url is given, and this class always passes null.
		intent.putExtra("type", "YY");
		intent.putExtra("notiType", "GCM");
		intent.putExtra("isNotification", "Y");
		intent.putExtra("message", msg);
		if (url != null) {
			intent.putExtra("target", "3");
			intent.putExtra("url", url);
		}
		new PushNotificationHandler(context).newProcessPushNotiMessage(context, intent, null);
	}
	
	public void logout() {
		if (!initialized)
			return;

		initialized = false;
		Context context = AppState.getInstance().getContext();
		Intent intent = new Intent();
		intent.setAction("com.qualavik.mylittlepet.ALARM");
		intent.putExtra("cmd", "chance");
		// This intent lacks the eventType extra but still matches the scheduled one, since
		// PendingIntent matching ignores extras, so cancel removes the pending chance alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 17, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);

		EventDispatcher.getInstance().unregisterObserver(63, this);
	}
	
	public void reload() {
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_CHANCE, "Chance Manager Reload");
		
		// All chance math uses server time; conversion to device time happens only when an alarm
		// is set.
		long curTime = ServerTimeUtil.getCurrentServerTime();
		if (!updatePetChance(curTime)) {
			// Dropping out of a pet chance resets the type and requests the cookie chance popup. A
			// cookie chance runs the cookie chance duration from the profile's begin date.
			boolean isPetChance = (currentChanceType == ChanceType.PetChance);
			// Resetting first means a cookie window miss leaves the type Empty.
			currentChanceType = ChanceType.Empty;
			long ccBeginDate = MyProfile.getProfile().getCookieChanceBeginDate();
			if (curTime >= ccBeginDate && curTime < ccBeginDate + RawDataCache.getInstance().getCookieChanceDuration()) {
				currentChanceType = ChanceType.CookieChance;
				chanceEndTime = ccBeginDate + RawDataCache.getInstance().getCookieChanceDuration();
			}
			if (isPetChance) {
				setNeedCookieChancePopup(true);
			}
		}
		
		// Runs on every reload, so every reload replaces the pending alarm.
		scheduleNextNotification(curTime);
	}
	
	public ChanceType getCurrentChanceType() { return currentChanceType; }
	
	public long getRemainChanceTime(long curTime) {
		// Clamped to 0; chanceEndTime keeps its last value after a chance ends, so a past end
		// gives 0.
		long ret = this.chanceEndTime - curTime;
		if (ret < 0)
			ret = 0;
		return ret;
	}
	
	public long getScheduledTime() { return scheduledTime; }
	public ChanceEventType getScheduledType() { return scheduledType; }
	
	/**
	 * Set by reload when a pet chance ends; cleared only through setNeedCookieChancePopup.
	 */
	boolean needCookieChancePopup;
	public boolean needShowCookieChancePopup() { return needCookieChancePopup; }
	public void setNeedCookieChancePopup(boolean b) { needCookieChancePopup = b; }
	
	boolean needMyRoomPopup;

	@Override
	public void onEventDispatched(int evt, Object data) {
		String newCcInfo = RawDataCache.getInstance().getCcInfo();
		String newPcInfo = RawDataCache.getInstance().getPcInfo();
		// Reloads only when either string differs from the value cached at init or at the last
		// change.
		if (newCcInfo.equals(ccInfo) && newPcInfo.equals(pcInfo))
			return;
		
		ccInfo = newCcInfo;
		pcInfo = newPcInfo;
		reload();
	}
}

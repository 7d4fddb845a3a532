package com.qualavik.mylittlepet.data.cache;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import util.JsonUtil;
import util.StringHelper;

import org.json.JSONObject;

public class UserActionData extends FileBackedCache {
	long lastTouchPetDate;			// 마지막으로 펫을 터치한 시간

	long recentFeedDate, recentMyNewsDate;		// 최근 알림(피드, 개인) 시간
	boolean isRecentFeedGift, isRecentMyNewsGift;		// 선물을 포함한 알림인 경우
	long lastReadFeedDate, lastReadMyNewsDate;	// 마지막으로 읽은 알림(피드, 개인) 시간
	long recentLogDate, lastReadLogDate;		// 최근/ 마지막으로 본 보상로그 시간
	String recentLog;			// (최종) 보상로그 메시지 내용

	Intent lastNotiIntent;		// (최근) 알림 intent

	// 펫카페 알림 관련
	boolean hasPetCafeNoti;			// 펫카페에 새 글이 있다는 안내가 필요한 경우
	long lastPetCafeCheckedTime;	// 마지막으로 펫카페 글을 확인한 시간
	long lastArticleUid;
	final long petCafeCheckInterval = 1000 * 60 * 60 * 3;	// 3시간에 한번씩 체크

	boolean isMngrMode;		// 관리자 모드 상태 저장

	boolean todayGamePopupShown;	// 오늘의 연동게임 팝업을 이미 보여주었는지 여부

	long videoAdExpireTime;	//동영상 광고 쿨타임 만료 시각

	int lastMasterGrade = -1;		// 마지막 표시한 - 인기 집사 정보
	int lastMasterMaxGrade = -1;

	public UserActionData() {
		super();
	}

	@Override
	protected String getFilePath(Context context) {
		return context.getFilesDir() + "/userAction.dat";
	}
	
	@Override
	protected void applyJson(JSONObject jobj, boolean first) {
	}

	@Override
	public String getSectionKey() {
		return "";
	}
	
	@Override
	protected void restoreState(Bundle state) throws Throwable {
		lastTouchPetDate = state.getLong("lastTouchPetDate");
		lastReadFeedDate = state.getLong("lastReadFeedDate");
		lastReadMyNewsDate = state.getLong("lastReadMyNewsDate");
		recentFeedDate = state.getLong("recentFeedDate");
		recentMyNewsDate = state.getLong("recentMyNewsDate");
		isRecentFeedGift = state.getBoolean("isRecentFeedGift");
		isRecentMyNewsGift = state.getBoolean("isRecentMyNewsGift");
		lastReadLogDate = state.getLong("lastReadLogDate");
		recentLog = state.getString("recentLog");
		recentLogDate = state.getLong("recentLogDate");
		Bundle b = state.getBundle("lastNotiIntent");
		if (b != null) {
			// Only the extras are persisted, so the intent is rebuilt on the main-menu intent and
			// the saved extras are laid over it. It is then pruned right away so a stale one is
			// not restored.
			lastNotiIntent = MainActivity.Companion.getMainMenuIntent(AppState.getInstance().getContext(), null);
			lastNotiIntent.putExtras(b);
			clearExpiredNotiIntent();
		}

		hasPetCafeNoti = state.getBoolean("hasPetCafeNoti");
		lastPetCafeCheckedTime = state.getLong("lastPetCafeCheckedTime");
		lastArticleUid = state.getLong("lastArticleUid");
		// -1 means no grade shown yet. It matches the field default and the value set by
		// resetMasterGrade.
		lastMasterGrade = state.getInt("lastMasterGrade", -1);
		lastMasterMaxGrade = state.getInt("lastMasterMaxGrade", -1);

		isMngrMode = state.getBoolean("mngrMode", false);
		todayGamePopupShown = state.getBoolean("todayGamePopupShown");
	}

	public boolean canShowTodayGamePopup() {
		// Once shown, the popup stays off, because nothing here resets the flag.
		if (todayGamePopupShown) return false;

		// 펫이 2마리 이상일 때만 보여준다.
		return MyProfile.getPets().getVisiblePetInfos().length > 1;
	}

	// 펫카페 글 체크
	public void checkLastPetCafeArticle() {
		if (hasPetCafeNoti) return;
		if (System.currentTimeMillis() < (lastPetCafeCheckedTime + petCafeCheckInterval)) return;

		// 3시간에 한번씩은 체크하도록 함
		lastPetCafeCheckedTime = System.currentTimeMillis();
		ApiRequest req = new ApiRequest(AppState.getInstance().getContext(), PetUtils.getAPIUrl("GetLastArticleUid"));
		req.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				if (cmd.getErrorCode() == 0) {
					long readIdx = JsonUtil.getJsonLong(((ApiRequest)cmd).getBody(), "lastArticleUid", 0);
					// isOpen is false here, so a newer uid raises the cafe notice.
					updateLastArticleUid(readIdx, false);
				}
			}
		});
		req.execute();
	}

	@Override
	protected void saveState(Bundle state) {
		state.putLong("lastTouchPetDate", lastTouchPetDate);
		state.putLong("lastReadFeedDate", lastReadFeedDate);
		state.putLong("lastReadMyNewsDate", lastReadMyNewsDate);
		state.putLong("recentFeedDate", recentFeedDate);
		state.putLong("recentMyNewsDate", recentMyNewsDate);
		state.putBoolean("isRecentFeedGift", isRecentFeedGift);
		state.putBoolean("isRecentMyNewsGift", isRecentMyNewsGift);
		state.putLong("lastReadLogDate", lastReadLogDate);
		state.putString("recentLog", recentLog);
		state.putLong("recentLogDate", recentLogDate);
		// Prune before writing so an expired intent is not carried into the file.
		clearExpiredNotiIntent();
		if (lastNotiIntent != null) {
			state.putBundle("lastNotiIntent", lastNotiIntent.getExtras());
		}
		state.putBoolean("hasPetCafeNoti", hasPetCafeNoti);
		state.putLong("lastPetCafeCheckedTime", lastPetCafeCheckedTime);
		state.putLong("lastArticleUid", lastArticleUid);
		state.putInt("lastMasterGrade", lastMasterGrade);
		state.putInt("lastMasterMaxGrade", lastMasterMaxGrade);

		state.putBoolean("mngrMode", isMngrMode);
		state.putBoolean("todayGamePopupShown", todayGamePopupShown);
	}

	// 알림 intent 정보가 6시간 넘은 경우면 제거한다.
	void clearExpiredNotiIntent() {
		if (lastNotiIntent == null) return;
		String timeStr = lastNotiIntent.getStringExtra("notiTime");
		if (timeStr == null) return;
		// notiTime is stored as whole seconds in a string, so it is scaled to milliseconds here.
		// An intent without notiTime never expires.
		long notiTime = StringHelper.parseLong(timeStr) * 1000;
		// Six hours is 21,600,000 ms. For example, notiTime 1000 s becomes 1,000,000 ms and
		// expires once server time passes 22,600,000 ms.
		if (ServerTimeUtil.getCurrentServerTime() > (notiTime + 1000 * 60 * 60 * 6)) {
			lastNotiIntent = null;
		}
	}


	//마지막으로 설정한 티어 반환
	public int getLastMasterGrade() {
		return lastMasterGrade;
	}

	//마지막으로 설정한 티어 최고 등급 반환
	public int getLastMasterMaxGrade() {
		return lastMasterMaxGrade;
	}

	public Intent getLastNotiIntent() {
		if (lastNotiIntent == null) return null;

		clearExpiredNotiIntent();
		return lastNotiIntent;
	}
	
	// 최종 확인한 피드(친구새소식함) 일시를 반환
	public long getLastReadFeedDate() {
		return lastReadFeedDate;
	}
	
	// 최근 읽은 보상로그의 시간
	public long getLastReadLogDate() {
		return lastReadLogDate;
	}


	// 최종 확인한 개인(집사스토리) 일시를 반환
	public long getLastReadMyNewsDate() {
		return lastReadMyNewsDate;
	}

	// 최신 보상로그 메시지를 반환
	public String getRecentLog() {
		return recentLog;
	}

	public long getVideoAdCoolTime(long currentTime) {
		// The return value is the absolute expiry timestamp, not the remaining time. Zero means no
		// cool-down.
		if (videoAdExpireTime == 0)	return 0;

		// 만료된 경우 0
		if (currentTime > videoAdExpireTime) {
			// Once passed, it is cleared so later calls return 0 without comparing.
			videoAdExpireTime = 0;
		}

		return videoAdExpireTime;
	}

	// 로그확인 필요
	public boolean hasNewLog() {
		return recentLogDate > lastReadLogDate;
	}
	
	// 새 피드 또는 새개인소식이 있는경우 true를 반환함
	public boolean hasNewNotification() {
		return (recentFeedDate > lastReadFeedDate) || (recentMyNewsDate > lastReadMyNewsDate);
	}
	
	// 오늘 펫을 만진 적이 없는 경우 TRUE를 반환함
	public boolean hasNoPetTouchToday() {
		// 펫을 만진 시간과 현재 시간을 5시간 전 기준으로 변경함
		Time removeDate = new Time();
		// Both times are shifted back 5 hours, so the day changes at 05:00 local time. A touch at
		// 04:30 counts toward the previous day.
		removeDate.set(lastTouchPetDate - 5 * 60 * 60 * 1000);		// 5시간 전을 기준으로 변경
		Time today = new Time();
		today.set(ServerTimeUtil.getCurrentServerTime() - 5 * 60 * 60 * 1000);		// 5시간 전을 기준으로 변경
		
		// 같은 하루인지 체크
		boolean notToday = false;
		if (removeDate.year != today.year) notToday = true;
		else if (removeDate.month != today.month) notToday = true;
		else if (removeDate.monthDay != today.monthDay) notToday = true;
		
		return notToday;
	}
	
	public boolean hasPetCafeNoti() {
		return hasPetCafeNoti;
	}

	public boolean isMngrMode() {
		return isMngrMode;
	}

	// 새로운 알림 개체가 선물 포함 여부를 반환
	public boolean isNewNotificationGift() {
		boolean newFeed = recentFeedDate > lastReadFeedDate;
		boolean newMyNews = recentMyNewsDate > lastReadMyNewsDate;
		
		if (newFeed && !newMyNews) {
			return  isRecentFeedGift;		// 피드만 새 알림이면 그 정보
		} else if (!newFeed && newMyNews) {
			return isRecentMyNewsGift;
		} else {
			// This covers both new and neither new. The more recent source decides, and on equal
			// dates the personal news flag wins.
			if (recentFeedDate > recentMyNewsDate) return isRecentFeedGift;		// 원인 2가지일때 최신 알림 정보
			return isRecentMyNewsGift;
		}
	}
	
	// 마지막으로 펫 view를 만진지 6분이 지났다면 TRUE를 반환함
	public boolean needNoTouchEvent(long currentTime, Time currentTimeLocal) {
		long lastTouch = lastTouchPetDate;
		// Zero means no touch recorded yet. The first call only records the time and never fires.
		if (lastTouch == 0) {
			// 처음 들어온 경우 교체일시만 활성화하고 다음번에 한해 적용함
			lastTouchPetDate = currentTime;
			saveToFile(AppState.getInstance().getContext());
			return false;
		}

		// 6 minutes is 360,000 ms. The touch time is moved to now, so the next event needs another
		// 6 minutes.
		if (currentTime - lastTouch > 1000 * 60 * 6) {		// 6분 지난경우
			lastTouchPetDate = currentTime;
			saveToFile(AppState.getInstance().getContext());
			return true;				// 6분뒤 최초 조회일시를 갱신함
		}
		
		return false;
	}

	public void resetMasterGrade() {
		lastMasterGrade = -1;
		lastMasterMaxGrade = -1;
	}


	// 로그확인 일시를 currentDate로 지정합니다. 이미 같은 값이면 무시
	public void resetReadLogDate(long currentDate) {
		// Setting both dates equal makes hasNewLog false. The file write is skipped when nothing
		// would change.
		if ((currentDate == recentLogDate) && (currentDate == lastReadLogDate)) return;

		lastReadLogDate = currentDate;
		recentLogDate = currentDate;
		saveToFile(AppState.getInstance().getContext());
	}
	
	// 최종 조회 일시를 currentDate로 지정합니다. 이미 같은 값이면 무시
	public void resetRecentFeedDate(long currentDate) {
		if ((currentDate == recentFeedDate) && (currentDate == lastReadFeedDate)) return;

		lastReadFeedDate = currentDate;
		recentFeedDate = currentDate;
		saveToFile(AppState.getInstance().getContext());
	}
	
	public void resetRecentMyNewsDate(long currentDate) {
		if ((currentDate == recentMyNewsDate) && (currentDate == lastReadMyNewsDate)) return;

		lastReadMyNewsDate = currentDate;
		recentMyNewsDate = currentDate;
		saveToFile(AppState.getInstance().getContext());
	}
	
	public void setHasPetCafeNoti(boolean hasNoti) {
		// Saving and the event happen only on an actual change, so listeners are not notified
		// repeatedly.
		if (hasPetCafeNoti == hasNoti) return;
		
		hasPetCafeNoti = hasNoti;
		saveToFile(AppState.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(65, hasNoti);
	}

	public void setLastMasterGrade(int grade) {

		lastMasterGrade = grade;
	}

	public void setLastMasterMaxGrade(int maxGrade) {

		lastMasterMaxGrade = maxGrade;
	}

	// 알림 intent 설정
	public void setLastNotiIntent(Intent intent, boolean immedi) {
		if (intent == null) {
			lastNotiIntent = intent;		// clear
			saveToFile(AppState.getInstance().getContext());
			if (immedi) EventDispatcher.getInstance().dispatchEvent(29, null);
			return;
		}

		lastNotiIntent = intent;
		// Seconds, kept as a string, because clearExpiredNotiIntent parses it back and multiplies
		// by 1000. This also writes into the caller's intent.
		String time = ""+(ServerTimeUtil.getCurrentServerTime() / 1000);
		lastNotiIntent.putExtra("notiTime", time);
		saveToFile(AppState.getInstance().getContext());
		if (immedi) EventDispatcher.getInstance().dispatchEvent(29, intent);
	}

	// 최근 로그(보상로그)의 일시를 지정
	public void setRecentLog(long logDate, String log) {
		recentLogDate = logDate;
		recentLog = log;
		// If the log was never read, mark it read 1 ms before this log, so hasNewLog reports it
		// once.
		if (lastReadLogDate == 0) lastReadLogDate = logDate - 1;		// 처음에는 new Log 고지

		saveToFile(AppState.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(51, null);
	}

	public void setTodayGamePopupShown() {
		todayGamePopupShown = true;
		saveToFile(AppState.getInstance().getContext());
	}

	// 동영상 광고 재생 결과 저장. 광고 시청 완료 시 true, 그 외에는 false
	public void setVideoAdPlayResult(boolean isRewarded) {
		if (!isRewarded) return;

		// 완료 후 서버 쿨타임만큼 시간적용
		long coolSeconds = RawDataCache.getInstance().getVideoAdCoolSeconds();
		// The server value is in seconds and is converted to milliseconds. Only a rewarded play
		// starts the cool-down.
		videoAdExpireTime = System.currentTimeMillis() + coolSeconds * 1000;
	}

	public void updateLastArticleUid(long newUid, boolean isOpen) {
		lastPetCafeCheckedTime = System.currentTimeMillis();		// 펫카페 조회일시 갱신
		if (newUid > lastArticleUid) {
			lastArticleUid = newUid;

			if (!isOpen) {
				setHasPetCafeNoti(true);
			}
		} else {
			// When no newer uid arrives, only the refreshed check time needs saving.
			this.saveToFile(AppState.getInstance().getContext());
		}
	}

	public void updateMngrMode(boolean isMngrMode) {
		this.isMngrMode = isMngrMode;
		this.saveToFile(AppState.getInstance().getContext());
	}

	// 최종조회일시 갱신
	public void updateRecentFeedDate(long newDate, boolean isGift) {
		recentFeedDate = newDate;
		isRecentFeedGift = isGift;
		saveToFile(AppState.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(54, null);
	}

	public void updateRecentMyNewsDate(long newDate, boolean isGift) {
		recentMyNewsDate = newDate;
		isRecentMyNewsGift = isGift;
		saveToFile(AppState.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(54, null);
	}

	// 펫 터치 일시 갱신
	public void updateTouchPetTime() {
		updateTouchPetTime(0);
	}
	
	public void updateTouchPetTime(long refTime) {
		// refTime is an offset from server time, and 0 means now. This is not saved until a later
		// saveToFile.
		lastTouchPetDate = ServerTimeUtil.getCurrentServerTime() + refTime;
	}
}

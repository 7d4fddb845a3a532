package com.qualavik.mylittlepet.ui.home;

import app.command.ApiRequest;
import app.command.Command;
import util.DateTimeUtils;
import util.Logger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.qualavik.mylittlepet.manager.AlarmScheduler;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.NewsManager;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.data.Problem;

/**
 * GetDailyData API를 호출해서 뉴스 등의 일자별 데이터를 가져오는 서비스이다.
 * 
 * 요청이 끝나면 다음 실행 시간으로 GetDailyData 요청을 예약한다.
 * 
 * - 요청중일때는 중복 요청을 보내지 않는다.
 * - 계정이 없는 경우에는 요청을 보내지 않는다.
 * 
 */
public class GetDailyDataService extends Service implements Command.CommandListener 
{
	/**
	 * Static, so the backoff survives across service instances; it is reset to 0 only on a
	 * successful call.
	 */
	static int failureCount = 0;
	
	ApiRequest	request;

	final long maxRetryDelay = 10 * 60 * 1000;	// 최대 재시도 간격 10분
	
	public GetDailyDataService() {
	}
	
	// GetDailyData를 실행시킬 수 있으면 실행한다.
	public static void startCheck(Context context) 
	{
		if(MyProfile.getInstance().hasAccount()) {
			Intent intent = new Intent(context, GetDailyDataService.class);
			context.startService(intent);
		}
	}
	
	void requestDailyData() 
	{
		// A request is non-null while a call is in flight; a repeated start command only logs and
		// waits for that call to complete.
		if(request != null) {
			if(Logger.canLog)
				Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataService sendGetDailyDataRequest - duplicate reqeust");
		}
		else if(MyProfile.getInstance().hasAccount() == false) {
			if(Logger.canLog)
				Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataService sendGetDailyDataRequest - no account");
			
			stopSelf();
		}
		else {
			// 예약된 시간 전이라면 요청하지 않고 다시 예약한다.
			long curTime = ServerTimeUtil.getCurrentServerTime();
			long reservedTime = NewsManager.getInstance().getNextDailyDataTime();
			if(Logger.canLog)
				Logger.writeLog("Reserved GetDailyData Time : " + DateTimeUtils.getDateTimeString(reservedTime));
			
			// Before the reserved time, nothing is sent; the same time is simply reserved again.
			if(curTime < reservedTime) {
				reserveNextRun(reservedTime);
			}
			else {
				// A stored time of 0 means no news yet, and updateDate is then left out of the
				// request.
				long lastUpdateTime = NewsManager.getInstance().getNewsTime();
				
				request = new ApiRequest(this, PetUtils.getAPIUrl("GetDailyData"));
				// 업데이트 시간 설정
				if(lastUpdateTime != 0)
					request.addPostBodyVariable("updateDate", "" + lastUpdateTime);
				// 기회가 없을 경우 기회를 받을 수 있도록 요청한다.
				if(ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.Empty)
					request.addPostBodyVariable("type", "chance");
				
				request.setOnCommandResult(this);
				request.execute();
				
				if(Logger.canLog)
					Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataService sendGetDailyDataRequest - request sent");
			}
		}
	}

	// 다음의 요청을 예약한다.
	void reserveNextRun(long time)
	{
		AlarmScheduler.getInstance().reserveGetDailyData(this, time);
		
		stopSelf();
		
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataService finishService");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 요청이 종료되면 알려줌
	@Override
	public void onCommandCompleted(Command cmd) 
	{
		long retryTime = 10 * 60 * 1000;		// 기본 재시도 간격은 10분 
		if(cmd.getErrorCode() == 0) {
			failureCount = 0;

			// DailyData 저장
			long nextTime = NewsManager.getInstance().updateNewsInfo(request.getBody());
			// reserveNextRun expects device time, so the server-supplied next time is converted
			// first.
			nextTime = ServerTimeUtil.convertServerToDeviceTime(nextTime);
			
			// 기회 정보 저장
			MyProfile.getProfile().updateChanceInfo(request.getBody());
			
			// 정상 실행 후 다음 요청 예약
			reserveNextRun(nextTime);
			ProblemStore.getInstance().removeProblem("DAILY");
		}
		else {
			failureCount++;
			// 에러가 발생하면 재시도 (최대 10분 간격으로 재시도)
			retryTime = (long) (Math.pow(2, failureCount) * 5 * 1000);
			if(retryTime > maxRetryDelay)
				retryTime = maxRetryDelay;
			
			// 강제 업데이트가 필요한 경우 12시간 후에 다시 체크한다.
			if(ApiRequest.isNeedAppUpdate()) {
				// A needed app update takes precedence over maintenance.
				retryTime = 12 * 60 * 60 * 1000;
			}
			else if(ApiRequest.isMaintenanceAPI(PetUtils.getAPIUrl("GetDailyData"))) {
				retryTime = 2 * 60 * 60 * 1000;		// 점검중이라면 2시간 뒤에 다시 시도
			}
			
			// Retries are scheduled from the device clock, matching the device-time convention of
			// reserveNextRun.
			reserveNextRun(System.currentTimeMillis() + retryTime);
			
			// A problem is recorded only when no news is cached; with cached data, failures stay
			// silent.
			if(!NewsManager.getInstance().hasNewsInfo()) {
				String desc = String.format("code : %d, retry : %d", cmd.getErrorCode(), failureCount);
				Problem problem = new Problem("DAILY", desc);
				ProblemStore.getInstance().writeProblem(problem);
			}
		}
		
		// Cleared last, so a later start command can send a new request.
		request = null;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataService onDestroy");
	}

	/**
	 * START_STICKY has the system restart the service if it is killed, which triggers a new check.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "GetDailyDataService onStartCommand");
		
		requestDailyData();

		// 종료되면 다시 시작되도록 한다.
		return START_STICKY;
	}
}

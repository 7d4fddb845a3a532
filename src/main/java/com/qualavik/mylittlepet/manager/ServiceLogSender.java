/*
 * Sends a "ServiceLog" API request that reports whether usage-stats access is on. It retries
 * failures using a remaining-attempt count persisted as "SLRetryRemainCount". sendServiceLog
 * starts a fresh run of 100 attempts, and each failure decrements the count and schedules a
 * DelayedCommand with a growing delay. init resumes a run left over from an earlier process, and
 * event 22 cuts any pending wait to 3 seconds. A non-null serviceLogRequest marks a request in
 * flight, and sendLog does nothing while one is.
 */
package com.qualavik.mylittlepet.manager;

import android.os.Build;

import app.command.ApiRequest;
import app.command.Command;
import app.command.Command.CommandListener;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import app.command.EventDispatcher.EventObserver;
import util.PrefStore;
import util.UrlUtil;

public class ServiceLogSender implements CommandListener, EventObserver {
	static ServiceLogSender instance;
	boolean initialized;
	ApiRequest serviceLogRequest;

	int retryCount;
	
	DelayedCommand retryTimer;
	
	final long minRetryDelay = 60000L;
	final long maxRetryDelay = 3600000L;
	final int maxRetryCount = 100;
	
	public static ServiceLogSender getInstance() {
		if (instance == null)
			instance = new ServiceLogSender();
		return instance;
	}
	
	void scheduleRetry(long delay) {
		// Overrides the requested delay: 12 hours when an app update is required, 2 hours when the
		// endpoint is under maintenance.
		if (ApiRequest.isNeedAppUpdate())
			delay = 12L * 60 * 60 * 1000;
		else if (ApiRequest.isMaintenanceAPI(PetUtils.getAPIUrl("ServiceLog")))
			delay = 2L * 60 * 60 * 1000;
		
		retryTimer = new DelayedCommand(delay);
		retryTimer.setOnCommandResult(new CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				retryTimer = null;
				sendLog();
			}
		});
		retryTimer.execute();
	}
	
	void retryIfNeeded() {
		// Nothing to do when no run is pending or a request is already in flight.
		if (retryCount == 0 || serviceLogRequest != null)
			return;

		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}

		scheduleRetry(3000L);
	}
	
	void sendLog() {
		if (serviceLogRequest != null)
			return;
		
		boolean helperService = false;
		// Usage stats are checked only on KitKat and later; older devices report "N".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			helperService = UrlUtil.checkUsageStatOn(AppState.getInstance().getContext());
		
		serviceLogRequest = new ApiRequest(AppState.getInstance().getContext(), PetUtils.getAPIUrl("ServiceLog"));
		serviceLogRequest.addPostBodyVariable("helper", helperService ? "Y" : "N");
		serviceLogRequest.setOnCommandResult(this);
		serviceLogRequest.execute();
	}
	
	public void init() {
		if (initialized)
			return;
		
		initialized = true;
		
		EventDispatcher.getInstance().registerObserver(22, this);
	
		retryCount = PrefStore.getIntValue(AppState.getInstance().getContext(), "SLRetryRemainCount", 0);
		if (retryCount > 0)
			sendLog();
	}
	
	public void logout() {
		if (!initialized)
			return;
		
		initialized = false;
		
		if (serviceLogRequest != null) {
			serviceLogRequest.cancel();
			serviceLogRequest = null;
		}
		
		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}

		EventDispatcher.getInstance().unregisterObserver(22, this);
		
		// The persisted count is left as it is, so the next init resumes the run.
		retryCount = 0;
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		serviceLogRequest = null;

		if (cmd.getErrorCode() == 0) {
			retryCount = 0;
			PrefStore.setIntValue(AppState.getInstance().getContext(), "SLRetryRemainCount", retryCount);
		} else {
			retryCount--;

			PrefStore.setIntValue(AppState.getInstance().getContext(), "SLRetryRemainCount", retryCount);
			if (retryCount == 0)
				return;
			
			// Exponential backoff, capped at maxRetryDelay
			double ratio = Math.pow(2.0, maxRetryCount - retryCount);
			double delay = minRetryDelay * ratio;
			scheduleRetry((long)delay > maxRetryDelay ? maxRetryDelay : (long)delay);
		}
	}

	@Override
	public void onEventDispatched(int eventCode, Object data) {
		retryIfNeeded();
	}

	public void sendServiceLog() {
		retryCount = 0;
		if (serviceLogRequest != null) {
			serviceLogRequest.cancel();
			serviceLogRequest = null;
		}
		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}
		
		retryCount = maxRetryCount;
		
		PrefStore.setIntValue(AppState.getInstance().getContext(), "SLRetryRemainCount", retryCount);
		
		sendLog();
	}
}

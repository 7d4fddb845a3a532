/*
 * Base for the app's activities: it ties lifecycle callbacks to the shared AppState, BitmapCache
 * and popup manager, and runs the GetUserData request that subclasses observe through
 * onUserDataLoaded. fetchUserData shows progress and calls requestUserData. That request's
 * completion stores login data on success, or sends the error through isApiErrorHandled and
 * handleApiError before the callback. The destroyed, paused and userDataRequesting flags are
 * shared between lifecycle methods and pending request callbacks. Back presses go to the popup
 * stack first, and checkCOPPA can block with a birthday picker that finishes the activity when
 * cancelled.
 */
package com.qualavik.mylittlepet.ui.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentActivity;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.BitmapCache;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupViewManager;

import app.command.ApiRequest;
import app.command.Command;
import util.Dialogs;
import util.Logger;
import util.PrefStore;

public abstract class BaseActivity extends FragmentActivity {
	/**
	 * Popup manager bound to this activity; back presses are routed through it and onDestroy
	 * dismisses every popup it holds.
	 */
	public PopupViewManager popupController = new PopupViewManager() {
		@Override
		public Activity getActivity() {
			return BaseActivity.this;
		}
	};
	protected boolean destroyed;
	protected boolean paused = true;
	protected boolean userDataRequesting;
	protected ApiRequest lastError;
	
	/**
	 * 서버로부터 받은 에러를 처리하고 주요한 에러는 어플리케이션에서 처리한다.
	 * 처리된 경우는 true를 리턴하며 이 경우 더이상 어플리케이션에서 에러처리를 하면 안된다.
	 * @param request 요청 객체
	 * @return 처리되었으면 true. (에러처리 불필요)
	 */
	protected boolean handleApiError(ApiRequest request) {
		int code = request.getErrorCode();
		// 97: 스토어로 이동, 98: 화면 종료
		if(code == 97) {
			Dialogs.showAlertOK(this, false, request.getErrorMsg(), R.string.common_button_update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openStore();
				}
			});
			return true;
		} else if(code == 98) {
			Dialogs.showAlertOK(this, false, request.getErrorMsg(), R.string.common_button_close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return true;
		}
		return false;
	}
	
	protected void openStore() {
		// The activity is finished only when the store intent was actually started; if nothing
		// handles the URL it stays open.
		if(openUrl("market://details?id=" + getPackageName()))
			finish();
	}
	
	protected boolean openUrl(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intent.setData(Uri.parse(url));
	    	startActivity(intent);
		} catch(Throwable t) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only when it shows the birthday picker, which needs COPPA to be applied and
	 * getBirthday to return 0. Picking a date calls saveBirthday, and cancelling the picker
	 * finishes this activity.
	 */
	public boolean checkCOPPA() {
		if(!RawDataCache.getInstance().isCOPPAApplied())
			return false;
		
		long birthday = PetUtils.getBirthday();
		if(birthday != 0L) // 생일이 있는 경우
			return false;

		Time now = new Time();
		now.setToNow();
        // The default date is today ten years back; normalize recomputes the fields, so a Feb 29
        // that doesn't exist in that year rolls over to a valid day.
        now.set(now.monthDay, now.month, now.year - 10);
        now.normalize(false);
        
        DatePickerDialog dialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
        	
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				saveBirthday(year, monthOfYear, dayOfMonth);
			}
		}, now.year, now.month, now.monthDay);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
        dialog.setTitle(R.string.common_ui_input_age);
        dialog.show();
        return true;
	}
	
	/**
	 * month is zero-based as DatePicker delivers it; the date is stored as local-time milliseconds
	 * at midnight under the preference key.
	 */
	protected void saveBirthday(int year, int month, int day) {
		Time selected = new Time();
		selected.set(day, month, year);
		selected.normalize(false);
		PrefStore.setConfigLong(this, "app.user.birthday.2", selected.toMillis(false));
	}
	
	@Override
	public void onBackPressed() {
		// A showing popup consumes the back press even when it isn't cancellable, so the activity
		// is not left while a blocking popup is up.
		if(tryDismissPopupView())
			return;

		super.onBackPressed();
	}
	
	protected abstract String getTrackingName();
	
	public BasePopup getLoadingPopupView() {
		if(popupController == null)
			return null;
		return popupController.getLoadingPopupView();
	}
	
	protected void onUserDataLoaded(boolean success) {
	}
	
	/**
	 * Activity내에서 API 에러를 처리하는 경우는 해당 프로퍼티를 true로 설정한다.
	 * @return true이면 에러처리를 직접 한다. 아무일도 하지 않음.
	 */
	protected boolean isApiErrorHandled() {
		return false;
	}
	/**
	 * Without an account no request is made and onUserDataLoaded(true) runs at once. Otherwise
	 * progress is shown when shouldShowProgress allows it, and requestUserData hides it on
	 * completion.
	 */
	protected void fetchUserData(boolean force, int serial) {
		MyProfile profile = MyProfile.getInstance();
		if(!profile.hasAccount()) {
			onUserDataLoaded(true);
			return;
		}
		if(shouldShowProgress()) {
			if(Logger.canLog)
				Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-requestUserAllData");
			Dialogs.showProgress(this);
		}
		requestUserData(serial);
	}
	void requestUserData(int nSerial) {
		// Only one GetUserData request runs at a time; a call made while one is pending returns
		// without a callback, and the pending request's completion delivers the single
		// onUserDataLoaded.
		if(userDataRequesting)
			return;
		
		userDataRequesting = true;
        ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("GetUserData"));
        MyProfile.getInstance().addUserDataSerial(req, nSerial, true);
        req.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command request) {
				// Cleared first so a new request can start even when this callback returns early
				// below.
				userDataRequesting = false;
				ApiRequest req = (ApiRequest)request;
				if(shouldShowProgress()) {
					if(Logger.canLog)
						Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-requestUserAllData");
					Dialogs.hideProgress(BaseActivity.this);
				}
				boolean success = false;
				int code = request.getErrorCode();
				if(code == 0) {
					MyProfile.getInstance().setLoginData(req.getBody(), false);
					success = true;
				} else {
					// Kept so subclasses can inspect the failed request from
					// onUserDataLoaded(false).
					lastError = req;
					if(!isApiErrorHandled()) {
						// When handleApiError consumes the code, its dialog takes over and
						// onUserDataLoaded is skipped. Subclasses returning true from
						// isApiErrorHandled get the failure callback instead.
						if(handleApiError(req))
							return;
					}
				}
				// The request can finish after onDestroy; the destroyed flag keeps the callback
				// away from a torn-down activity.
				if(!destroyed)
					onUserDataLoaded(success);
			}
        });
        req.execute();
	}
	protected boolean shouldShowProgress() {
		return true;
	}
	
	protected View inflateView(int resourceId) {
		LayoutInflater inflater = getLayoutInflater();
		return ViewAnimationHelper.safeInflate(inflater, resourceId, null);
	}

	protected View inflateView(int resourceId, ViewGroup parent) {
		LayoutInflater inflater = getLayoutInflater();
		return ViewAnimationHelper.safeInflate(inflater, resourceId, parent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long memorySize = AppState.getInstance().getTotalRAM();
		// When total RAM is below the fixed threshold or AppState reports low memory, cached
		// bitmaps are dropped before the new screen's layout loads.
		if(memorySize < 2000000L || AppState.getInstance().isLowMemory()) {
			BitmapCache.getInstance().clearCache();
		}
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "onCreate : " + this + " - " + savedInstanceState);
		// Restores shared app state from the bundle, which is null on a fresh start, and reports
		// the screen under the subclass's getTrackingName.
		AppState.getInstance().restoreInstanceState(savedInstanceState);
		AppState.getInstance().trackScreenView(getTrackingName());
	}

	@Override
	protected void onDestroy() {
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "onDestroy : " + this);
		popupController.dismissAllPopupView();
		destroyed = true;
		// Another activity may already have registered itself in its onResume, so this one clears
		// only its own entry.
		if(AppState.getInstance().getLastActivity() == this)
			AppState.getInstance().setLastActivity(null);
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		BitmapCache.getInstance().clearCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "onPause : " + this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, "onResume : " + this);
		// Marks this activity as the foreground one in AppState; onDestroy clears it only if it is
		// unchanged.
		AppState.getInstance().setLastActivity(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(Logger.canLog)
			Logger.writeLog(Logger.TAG_LIFECYCLE, this.getClass().getSimpleName() + " onSaveInstanceState");
		AppState.getInstance().saveInstanceState(outState);
	}

	public boolean requestPermission(String perm, int rationalResId, int reqCode) {
		return requestPermissionsWithRationale(new String[] { perm }, rationalResId, reqCode);
	}
	/**
	 * On API 23 and later this returns true and requests the permissions. If any of them needs a
	 * rationale, an OK-only alert shows the message first and the request runs from its button.
	 * Below API 23 it returns false and requests nothing, since permissions there are granted at
	 * install.
	 */
	public boolean requestPermissionsWithRationale(final String[] permissions, int message, final int reqCode) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for(String perm : permissions) {
				if(shouldShowRequestPermissionRationale(perm)) {
					Dialogs.showAlertOK(this, getString(message), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								requestPermissions(permissions, reqCode);
						}
					});
					return true;
				}
			}
			requestPermissions(permissions, reqCode);
			return true;
		}
		
		return false;
	}

	@Override
	public void setContentView(int layoutResID) {
		try {
			// If inflating the layout throws, for example by running out of memory on bitmaps, the
			// bitmap cache is cleared, a GC is hinted and the layout is tried once more; a second
			// failure propagates.
			super.setContentView(layoutResID);
		}catch(Throwable e) {
			BitmapCache.getInstance().clearCache();
			System.gc();
			super.setContentView(layoutResID);
		}
	}

	public boolean tryDismissPopupView() {
		// Returns true whenever a popup is showing, and dismisses only the top one, only when it
		// is cancellable.
		if(popupController.hasPopupView()) {
			if(popupController.isCancellable())
				popupController.dismissTopPopupView();
			return true;
		}
		return false;
	}
}

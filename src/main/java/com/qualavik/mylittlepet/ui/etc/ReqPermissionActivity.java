/*
 * Asks the user for the one runtime permission named by the "permission" extra. When the system
 * advises a rationale, it first shows the "message" extra in an alert and requests only after OK.
 * In the result callback, RESULT_OK is set only when the first result is granted. Event 78 is
 * dispatched with the permission name, and the activity finishes in every case.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.command.EventDispatcher;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import util.Dialogs;

public class ReqPermissionActivity extends BaseActivity {
	
	@TargetApi(Build.VERSION_CODES.M)
	void requestPermission2() {
		Intent intent1 = getIntent();

		String[] permissions = new String[] { intent1.getStringExtra("permission") };
		// Request code 25 ties this request to the check in onRequestPermissionsResult.
		requestPermissions(permissions, 25);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean shouldShow = shouldShowRequestPermissionRationale(getIntent().getStringExtra("permission"));
		if (shouldShow) {
			Dialogs.showAlertOK(this, getIntent().getStringExtra("message"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermission2();
				}
			});
		} else {
			requestPermission2();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 25) {
			// An empty result array finishes without setting a result or dispatching the event.
			if (grantResults == null || grantResults.length == 0) {
				finish();
				return;
			}
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setResult(RESULT_OK);
			}
			// The event goes out whether the permission was granted or denied.
			EventDispatcher.getInstance().dispatchEvent(78, permissions[0]);

			finish();
			return;
		}

		// Other request codes are passed to the superclass.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected String getTrackingName() {
		return "권한요청";
	}
}

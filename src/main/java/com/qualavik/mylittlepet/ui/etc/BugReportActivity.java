/*
 * Collects a free-text bug report and posts it with device and settings details to the "ReportBug"
 * API. onCreate wires the send and close buttons and loads the privacy text from assets.
 * sendReport requires the agreement checkbox and non-empty text, then appends any problems stored
 * in ProblemManager. It adds the email, OS level, model and a pipe-joined settings string, and
 * shows progress until the request completes. On success it shows an alert and finishes after OK;
 * on failure it shows the server's error message and stays open.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ProblemManager;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.ApiRequest;
import app.command.Command;
import util.Dialogs;
import util.FileUtils;
import util.PrefStore;
import util.UrlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BugReportActivity extends BaseActivity {


    void initPrivacyText() {
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Stays empty if the asset cannot be opened or read, because content is only assigned
        // after the whole loop finishes.
        String content = "";
        InputStream fIn = null;
        try {
            fIn = getAssets().open("privacy.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
            StringBuilder builder = new StringBuilder();
            String str;
            while ((str=reader.readLine()) != null) {
                // readLine strips line terminators, so '\n' is re-added after every line,
                // including the last one.
                builder.append(str); builder.append('\n');
            }
            content = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after both the success and the IOException path, so the stream is closed either
        // way.
        FileUtils.safeCloseInputStream(fIn);
        ((TextView)findViewById(R.id.tv_privacy)).setText(content);
    }

    /**
     * Reports true only when accessibility is globally on and one enabled service belongs to this
     * app's package. It matches entries of the form package/ServiceClass by prefix.
     */
    boolean isAccessibilityServiceEnabled(Context context) {
        String prefString = getPackageName() + "/";

        int accessibilityEnabled = 0;
        try {
            // A missing setting throws, and the empty catch leaves accessibilityEnabled at 0,
            // which reads as disabled.
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }

        TextUtils.SimpleStringSplitter mStringColonSplitter =	new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue != null) {
                TextUtils.SimpleStringSplitter mStringColonSplitter_ = mStringColonSplitter;
                // The alias refers to the same splitter object, so the loop below iterates over
                // the string set here.
                mStringColonSplitter_.setString(settingValue);

                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter
                            .next();



                    // The trailing "/" in prefString keeps a package whose name merely starts with
                    // this one from matching.
                    if (accessibilityService.startsWith(prefString)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Below API 19 usage-stat access is always reported as not allowed; from 19 up the check goes
     * to UrlUtil.
     */
    boolean isUsageStatAllowed() {
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            return UrlUtil.checkUsageStatOn(this);
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);

        initPrivacyText();
    }

    void sendReport() {
        CheckBox chk = (CheckBox) findViewById(R.id.check_agree);
        // The send is blocked until the user ticks the agreement box under the privacy text.
        if (!chk.isChecked()) {
            Dialogs.showAlertOK(this, getString(R.string.bug_report_ui_need_check));
            return;
        }

        EditText editText = (EditText)findViewById(R.id.edit_bug_report);
        String reportText = editText.getText().toString().trim();
        // The text is trimmed first, so input made only of whitespace counts as empty.
        if (reportText.length() == 0) {
            Dialogs.showAlertOK(this, getString(R.string.bug_report_ui_no_content));
            return;
        }

        // append problems if exist
        Problem[] problems = ProblemManager.getInstance().getProblems();
        // Each problem adds a line "\nkey : log"; two problems give "\nk1 : log1\nk2 : log2" after
        // the user's text.
        if (problems != null && problems.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (Problem problem : problems) {
                sb.append('\n');
                sb.append(problem.getKey());
                sb.append(" : ");
                sb.append(problem.getLog());
            }
            reportText += sb.toString();

            // Problems are cleared as soon as they are appended, before the request's outcome is
            // known.
            ProblemManager.getInstance().clearProblems();
        }

        // 이메일 입력
        EditText edtEmail = (EditText) findViewById(R.id.et_email);
        // The email is trimmed but not checked, and it is sent even when empty.
        String email = edtEmail.getText().toString().trim();

        // Hidden again as the first step of onCommandCompleted, on success and on failure alike.
        Dialogs.showProgress(this);

        ApiRequest apiRequest = new ApiRequest(this, PetUtils.getAPIUrl("ReportBug"));
        apiRequest.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                Dialogs.hideProgress(BugReportActivity.this);

                ApiRequest apiRequest = (ApiRequest)cmd;
                // An error code of 0 is treated as success; anything else shows getErrorMsg.
                if (apiRequest.getErrorCode() == 0) {
                    // 성공
                    Dialogs.showAlertOK(BugReportActivity.this, getString(R.string.bug_report_alert_reported), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    // 실패
                    Dialogs.showAlertOK(BugReportActivity.this, apiRequest.getErrorMsg());
                }
            }
        });
        apiRequest.addPostBodyVariable("text", reportText);
        // Sends the API level as text, for example "23", not the release name.
        apiRequest.addPostBodyVariable("osVersion", "" + Build.VERSION.SDK_INT);
        apiRequest.addPostBodyVariable("deviceModel", Build.MODEL);
        apiRequest.addPostBodyVariable("email", email);

        // Builds eleven positional fields joined by '|' with no names, so the order and count must
        // stay fixed. With every stored default, accessibility off and usage access on, the result
        // is "1|1|1|1|1|0|1|0|1|0|1".
        StringBuffer sb = new StringBuffer();
        sb.append(PrefStore.getConfigString(this, "setting.home.show_noti_control", "1"));
        sb.append('|');
        sb.append(PrefStore.getConfigString(this, "setting.home.enable_touch_pet", "1"));
        sb.append('|');
        sb.append(PrefStore.getConfigString(this, "setting.home.visible_pet", "1"));
        sb.append('|');
        sb.append(PrefStore.getConfigString(this, "setting.home.flee", "1"));
        sb.append('|');
        sb.append(PrefStore.getConfigString(this, "setting.home.use.fence", "1"));
        sb.append('|');
        sb.append(PrefStore.getConfigString(this, "setting.home.noti_always", "0"));
        sb.append('|');
        sb.append(PrefStore.getConfigString(this, "setting.noti.use_status_noti", "1"));
        sb.append('|');
        sb.append(PrefStore.getConfigString(this, "setting.noti.absent_noti", "0"));
        sb.append('|');
        sb.append(PrefStore.getConfigString(this, "setting.noti.pet_sound", "1"));
        sb.append('|');
        sb.append(isAccessibilityServiceEnabled(this) ? "1" : "0");
        sb.append('|');
        // The double negative still yields "1" when usage access is allowed and "0" otherwise.
        sb.append(!isUsageStatAllowed() ? "0" : "1");
        apiRequest.addPostBodyVariable("env", sb.toString());

        apiRequest.execute();
    }

    @Override
    protected String getTrackingName() {
        return "버그 리포트";
    }
}

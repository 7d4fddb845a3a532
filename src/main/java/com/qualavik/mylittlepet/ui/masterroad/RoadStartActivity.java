/*
 * Introduces the mission road before it starts. The start button calls the StartRoad API; on
 * success the returned mission data goes into RawDataCache, event 93 is dispatched and the screen
 * closes. The close button simply finishes. The hide-for-today button is shown unless it was
 * pressed today, and it stores the time under the preference key RoadActivity also reads before
 * finishing.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import util.Dialogs;
import util.PrefStore;

public class RoadStartActivity extends BaseActivity {

    @Override
    protected String getTrackingName() {
        return "RoadStart";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_start);
        setupViews();
    }

    void setupViews() {
        View btnStart = findViewById(R.id.btn_close);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnStart = findViewById(R.id.btn_bm_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRoad();
            }
        });

        TextView btnHideRoadUntil = findViewById(R.id.btn_hide_road_today);

        long lastHideRoadDate = PrefStore.getLongValue(this, "hideRoadDate", 0);
        // The same rule as in RoadActivity: show the button unless a hide was stored today in
        // local time.
        boolean bRoadUntiHide = ((lastHideRoadDate==0 || !DateUtils.isToday(lastHideRoadDate)));

        // 오늘 이미 숨기기를 누른 경우가 아니면 [오늘 더이상 로드패스 보지 않기] 버튼 노출
        if (bRoadUntiHide) {
            btnHideRoadUntil.setVisibility(View.VISIBLE);
            btnHideRoadUntil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any time stored today keeps the button hidden on both road screens until the
                    // local date changes.
                    PrefStore.setLongValue(RoadStartActivity.this, "hideRoadDate", System.currentTimeMillis());
                    finish();
                }
            });
        } else {
            btnHideRoadUntil.setVisibility(View.GONE);
        }
    }

    void startRoad() {
        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("StartRoad"));
        request.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // A late reply after the activity is destroyed is ignored, including the progress
                // dialog.
                if(destroyed)
                    return ;
                Dialogs.hideProgress(RoadStartActivity.this);

                // On error the server message is shown and the screen stays open, so pressing
                // start sends a new request.
                if(cmd.getErrorCode() != 0) {
                    Dialogs.showAlertOK(RoadStartActivity.this, ((ApiRequest)cmd).getErrorMsg());
                } else {
                    RawDataCache.getInstance().updateMissionData(((ApiRequest)cmd).getBody());
                    // Dispatched only after the cache update, so any observer of event 93 reads
                    // the new mission data; it carries no parameter.
                    EventDispatcher.getInstance().dispatchEvent(93, null);
                    AppState.getInstance().trackEvent("road_master", "stage0");
                    finish();
                }
            }
        });
        request.execute();
    }
}

/*
 * Runs the mission road screen: a ViewPager shows one MissionFragment per mission, plus a
 * RoadCompletedFragment page once every mission is done. Each user-data load calls
 * refreshMissionState, which reads missions from RawDataCache and stage and state from the
 * profile's RoadProc, then refreshes the pager. The first load also builds the pager and asks the
 * server for road data when the profile's road version is newer than the cached one. While
 * resumed, the activity listens for dispatcher events 25, 95, 96 and 97 to refresh, play a video
 * ad, show the tutorial or claim a stage reward.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.ads.AdNetwork;
import com.qualavik.mylittlepet.ads.TapjoyAd;
import com.qualavik.mylittlepet.billing.InAppBilling;
import com.qualavik.mylittlepet.data.MissionData;
import com.qualavik.mylittlepet.data.RoadProc;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.HeartManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import util.DisplayUtil;
import util.Dialogs;
import util.PrefStore;

public class RoadActivity extends BaseActivity implements AdNetwork.VideoAdListener, EventDispatcher.EventObserver {
    /**
     * Used only to close the billing session in onDestroy.
     */
    final int sessionId = 566626927;

    ViewPager viewPager;
    MissionData[] missions;
    int missionCount;
    RoadProc roadProc;
    int currentStage;

    String roadState;

    AdNetwork videoAd;
    boolean videoAdClosed;

    /**
     * Data is fetched in both onCreate and every onResume, so this flag limits pager setup and the
     * version check to the first load.
     */
    boolean firstLoad=true;

    @Override
    protected String getTrackingName() {
        return "MasterRoad";
    }

    @Override
    protected void onUserDataLoaded(boolean always) {
        super.onUserDataLoaded(always);

        // Runs before setupViewPager on the first load: the pager is still null, so refreshPager
        // does nothing, but currentStage is ready for the initial setCurrentItem.
        refreshMissionState();
        if(firstLoad) {
            firstLoad = false;
            setupViewPager();
            RoadProc roadProc = MyProfile.getProfile().getRoadProc();
            // The profile expects a newer road definition than the cache holds; onRoadDataResult
            // stores it and rereads the missions.
            if(roadProc.getVersion() > RawDataCache.getInstance().getRoadVersion())
                requestRoadData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road);
        fetchUserData(false, 0);
        initVideoAd();
        HeartManager.getInstance().syncCount(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseVideoAd();
        InAppBilling.getInstance().close(sessionId);
    }

    @Override
    public void onEventDispatched(int id, Object param) {
        switch (id) {
            case 25:
                refreshMissionState();
                break;
            case 96:
                showTutorialLayer();
                break;
            case 97:
                // The payload must be a Pair of an Integer stage and a String pet id; anything
                // else fails the casts.
                Pair p = (Pair)param;
                receiveReward((Integer)p.first, (String)p.second);
                break;
            case 95:
                showVideoAd();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Observers are removed while paused, so events sent then are not handled here; onResume
        // registers them again.
        EventDispatcher.getInstance().unregisterObserver(95, this);
        EventDispatcher.getInstance().unregisterObserver(96, this);
        EventDispatcher.getInstance().unregisterObserver(97, this);
        EventDispatcher.getInstance().unregisterObserver(25, this);
        if(videoAd != null)
            videoAd.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(videoAd != null)
            videoAd.onResume();

        fetchUserData(false, 0);
        EventDispatcher.getInstance().registerObserver(95, this);
        EventDispatcher.getInstance().registerObserver(96, this);
        EventDispatcher.getInstance().registerObserver(97, this);
        EventDispatcher.getInstance().registerObserver(25, this);
    }

    @Override
    public void onVideoAdResult(boolean success, boolean ad_not_available) {
        // Ad results can arrive after the activity is gone; nothing is shown then.
        if(destroyed)
            return;

        Dialogs.hideProgress(this);

        if(!success) {
            // A missing ad gets its own message; any other failure shows the generic server error.
            String msg = getString(ad_not_available ? R.string.mycookie_alert_no_video_ad : R.string.json_err_server_error);
            Dialogs.showAlertOK(this, msg);
        }
    }

    void releaseVideoAd() {
        // The flag makes close run at most once per started ad, whether it comes from showVideoAd
        // or onDestroy.
        if(!videoAdClosed) {
            videoAd.close();
            videoAdClosed = true;
        }
    }

    void onAdoptResult(ApiRequest request, String petId) {
        if(request.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, request.getErrorMsg());
            return;
        }

        // The successful response body replaces the login data before the confirmation is shown.
        MyProfile.getInstance().setLoginData(request.getBody(), false);

        String title = String.format(getString(R.string.road_pet_adopt_complete), petId);
        Dialogs.showAlertOK(this, false, title, R.string.menu_ui_myroom, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    void setupViewPager() {
        View btnStart = findViewById(R.id.btn_close);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = findViewById(R.id.view_pager);
        // The adapter reads missions and missionCount, so refreshMissionState must have run first,
        // as onUserDataLoaded ensures.
        viewPager.setAdapter(new RoadPagerAdapter(getSupportFragmentManager()));
        // With clipToPadding off, the side padding lets neighbouring pages show at the edges.
        viewPager.setPadding(DisplayUtil.PixelFromDP(20), DisplayUtil.PixelFromDP(17), DisplayUtil.PixelFromDP(20), DisplayUtil.PixelFromDP(20));
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(DisplayUtil.PixelFromDP(12));
        // Stages are 1-based and pages 0-based: stage 3 opens page index 2.
        viewPager.setCurrentItem(currentStage-1, true);

        TextView btnHideRoadUntil = findViewById(R.id.btn_hide_road_today);

        long lastHideRoadDate = PrefStore.getLongValue(this, "hideRoadDate", 0);
        // The button shows if no hide was ever stored or the stored time is not today in local
        // time.
        boolean bRoadUntiHide = ((lastHideRoadDate==0 || !DateUtils.isToday(lastHideRoadDate)));

        // 오늘 이미 숨기기를 누른 경우가 아니면 [오늘 더이상 로드패스 보지 않기] 버튼 노출
        if (bRoadUntiHide) {
            btnHideRoadUntil.setVisibility(View.VISIBLE);
            btnHideRoadUntil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key is shared with RoadStartActivity, so hiding on either screen hides
                    // both buttons until the day changes.
                    PrefStore.setLongValue(RoadActivity.this, "hideRoadDate", System.currentTimeMillis());
                    finish();
                }
            });
        } else {
            btnHideRoadUntil.setVisibility(View.GONE);
        }
    }

    void initVideoAd() {
        videoAd = new TapjoyAd("VideoAd");
        videoAd.init(this, null);
        // Marked closed right after init, so the first showVideoAd does not close this instance.
        videoAdClosed = true;
    }

    private class RoadPagerAdapter extends FragmentPagerAdapter {
        public RoadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // 모든 미션을 완료한 경우 마지막 페이지는 완료 화면
            if(missions.length < missionCount && position == missionCount-1)
                return RoadCompletedFragment.newInstance();

            MissionData mission = missions[position];
            return MissionFragment.newInstance(mission, currentStage, roadState);
        }

        @Override
        public int getCount() {
            return missionCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as POSITION_NONE makes notifyDataSetChanged remove and re-add
            // each page instead of keeping it in place.
            return POSITION_NONE;
        }
    }

    /**
     *  미션이 업데이트 되었을 때 호출됩니다
     **/
    void refreshPager() {
        // Both checks are needed because refreshMissionState also runs before setupViewPager has
        // created the pager.
        if(viewPager != null && viewPager.getAdapter() != null) {
            viewPager.getAdapter().notifyDataSetChanged();
            viewPager.setCurrentItem(currentStage-1, true);
        }
    }

    void receiveReward(final int stage, final String petId) {
        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("ReceiveRoadReward"));
        MyProfile.getInstance().addUserDataSerial(request, 191, false);
        request.addPostBodyVariable("stage", ""+stage);
        request.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                if(destroyed)
                    return ;
                Dialogs.hideProgress(RoadActivity.this);
                onAdoptResult((ApiRequest)cmd, petId);
                // Only a successful claim is tracked; onAdoptResult has already alerted on an
                // error.
                if(cmd.getErrorCode() == 0) {
                    AppState.getInstance().trackEvent("road_master", "stage"+stage);
                }
            }
        });
        request.execute();
    }

    void requestRoadData() {
        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(RoadActivity.this, PetUtils.getAPIUrl("GetRoadData"));
        request.setTag(1);
        request.addPostBodyVariable("roadVersion", ""+RawDataCache.getInstance().getRoadVersion());
        request.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                if(destroyed)
                    return ;
                Dialogs.hideProgress(RoadActivity.this);
                onRoadDataResult((ApiRequest)cmd);
            }
        });
        request.execute();
    }

    private void onRoadDataResult(ApiRequest request) {
        if(request.getErrorCode() != 0) {
            // Retry sends the same request again; cancel closes the screen, since the road cannot
            // be shown without the data.
            Dialogs.showAlertConfirm(this, true, request.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestRoadData();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
            return;
        }
        RawDataCache.getInstance().updateMissionData(request.getBody());
        // Clearing the field makes refreshMissionState read the new missions from the cache and
        // recount them.
        missions = null;
        refreshMissionState();
    }

    void showVideoAd() {
        releaseVideoAd();

        Dialogs.showProgress(this);
        // Marked open before starting, so the next releaseVideoAd, from another showVideoAd or
        // onDestroy, closes this ad.
        videoAdClosed = false;
        videoAd.start(this, this);
    }

    void showTutorialLayer() {
        View layout = findViewById(R.id.layer_popup);
        // The popup layer is hidden so the tutorial layer is the only one visible; tapping the
        // tutorial closes the activity.
        layout.setVisibility(View.GONE);
        layout = findViewById(R.id.layer_tutorial);
        layout.setVisibility(View.VISIBLE);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    void refreshMissionState() {
        // Missions are read from the cache when the field is null and then kept in the field.
        if(missions == null) {
            missions = RawDataCache.getInstance().getMissions();
            // missionCount is reset only when the missions are reread; the stage -1 branch below
            // may raise it by one.
            missionCount = missions.length;
        }

        roadProc = MyProfile.getProfile().getRoadProc();
        currentStage = roadProc.getStage();
        // -1: 모든 미션 완료
        if(currentStage == -1)
            currentStage = missionCount = missions.length+1;

        roadState = roadProc.getState();

        refreshPager();
    }
}

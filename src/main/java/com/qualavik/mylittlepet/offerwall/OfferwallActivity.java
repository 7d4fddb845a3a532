/*
 * Hosts the offerwall screen. It first loads pet info from the server, then binds the buttons,
 * builds one tab per adapter named in the cached free-offerwall list, and selects the first.
 * Lifecycle calls are forwarded both to a LocalActivityManager, which runs embedded offerwall
 * activities inside the ad container, and to every adapter through OfferwallManager. Selecting a
 * tab first secures any runtime permissions the adapter needs, and a deferred choice waits in
 * pendingOfferwall until onRequestPermissionsResult. The startActivity overrides intercept intents
 * that an adapter wants embedded and attach the resulting window's view to the ad container.
 */
package com.qualavik.mylittlepet.offerwall;

import android.animation.ValueAnimator;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.ChanceManager;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.main.PetChancePopup;
import com.qualavik.mylittlepet.ui.petpark.CookieHistoryActivity;
import com.qualavik.mylittlepet.offerwall.CookieChanceActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;
import util.StringHelper;
import util.UrlUtil;

import java.util.ArrayList;

//
// OfferwallActivity - 오퍼월 공통 액티비티
//
// 상단의 오퍼월 선택 탭에 각 오퍼월 어댑터를 연결하고 선택된 탭에 따라 오퍼월을 활성화시키고
// 실제 오퍼월은 Activity가 아니거나 구현을 위해 별도 Activity가 필요한 경우 LocalActivityManager를 통해 임베드한다.
//
public class OfferwallActivity extends BaseActivity implements EventDispatcher.EventObserver
{
    FrameLayout adContainer;
    LinearLayout tabLayout;
    LocalActivityManager activityManager;
    /**
     * The embeddable adapter whose tab is selected; it gets onDeactivate when it is replaced or
     * when this activity is destroyed.
     */
    OfferwallAdapter activeOfferwall;
    /**
     * The adapter whose selection waits on a runtime permission request;
     * onRequestPermissionsResult switches to it once every permission is granted.
     */
    OfferwallAdapter pendingOfferwall;
    /**
     * True while the GetPetInfo request runs, so onResume does not call fetchUserData before setup
     * has finished.
     */
    boolean loading;

    boolean topRegionCollapsed;
    /**
     * Full height of the top region in pixels; the collapse animation scales it between zero and
     * this value.
     */
    int topRegionHeight;
    View topRegion;

    /**
     * One-shot timer started once the tabs exist; when it fires it calls toggleTopRegion, and any
     * toggle, manual or timed, cancels it.
     */
    DelayedCommand refreshTimer;

    @Override
    protected String getTrackingName()
    {
        return "오퍼월";
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerwall);

        // Must be set before any toggle, because the animation listener multiplies by it.
        topRegionHeight = DisplayUtil.PixelFromDP(95);
        // Gives every registered adapter this activity before any other adapter callback, so their
        // activity field is set by the time onResume reaches them.
        OfferwallManager.getInstance().handleOnCreate(this);

        Bundle states = null;
        // Embedded activity state saved by onSaveInstanceState is restored under the same
        // "android:states" key; on a fresh start states stays null.
        if(savedInstanceState != null)
            states = savedInstanceState.getBundle("android:states");

        // Passing true runs the manager in single mode, so only one embedded activity is resumed
        // at a time.
        activityManager = new LocalActivityManager(this, true);
        activityManager.dispatchCreate(states);

        // Setup continues in handleInfoResponse only after this request succeeds; until then no
        // views are bound and no tabs exist.
        loadPetInfo();
        // Event 25 triggers updateChanceButtons through onEventDispatched; the observer is removed
        // in onDestroy.
        EventDispatcher.getInstance().registerObserver(25, this);
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Bundle states = activityManager.saveInstanceState();
        if(states != null)
            outState.putBundle("android:states", states);
    }

    protected void onResume()
    {
        super.onResume();
        activityManager.dispatchResume();
        OfferwallManager.getInstance().handleOnResume();

        // fetchUserData is skipped while the initial pet-info request is still pending;
        // finishSetup calls it once that request succeeds.
        if(loading == false)
            fetchUserData(true, 5);

        updateChanceButtons();
    }

    protected void onPause()
    {
        super.onPause();
        // isFinishing tells the embedded activities whether this pause comes before their
        // destruction.
        activityManager.dispatchPause(isFinishing());
        OfferwallManager.getInstance().handleOnPause();
    }

    protected void onStart()
    {
        super.onStart();
        OfferwallManager.getInstance().handleOnStart();
    }

    protected void onStop()
    {
        super.onStop();
        activityManager.dispatchStop();
        OfferwallManager.getInstance().handleOnStop();
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // The active adapter is deactivated before the adapters receive onDestroy, which clears
        // their activity reference.
        if(activeOfferwall != null)
            activeOfferwall.onDeactivate();

        OfferwallManager.getInstance().handleOnDestroy();
        // Passing true marks the embedded activities as finishing along with this host.
        activityManager.dispatchDestroy(true);
        EventDispatcher.getInstance().unregisterObserver(25, this);

        // Stops a pending auto toggle; its callback also checks destroyed.
        cancelRefreshTimer();
    }

    @Override
    public void onEventDispatched(int eventId, Object info)
    {
        if (eventId == 25)
            updateChanceButtons();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Adapters get the first chance at the result; the first adapter that returns true
        // consumes it, and the base class never sees it.
        if(OfferwallManager.getInstance().handleOnActivityResult(requestCode, resultCode, data))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 29 is the request code that checkPermissions passes to requestPermissions.
        if (requestCode == 29) {
            // An empty result array leaves the pending offerwall unselected and the screen open.
            if (grantResults.length == 0)
                return;
            for(int result : grantResults) {
                // A single denial closes the whole offerwall screen rather than falling back to
                // another tab.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            }
            // switchNow false skips the permission check, which was just satisfied, and switches
            // directly.
            selectOfferwall(pendingOfferwall, false);
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reached only after a successful GetPetInfo response; it resets the CookieCharge exclamation
     * and refreshes user data once the views are bound.
     */
    void finishSetup()
    {
        bindViews();
        ExclamationManager.getInstance().resetExclamation(ExclamationData.ExclamationType.CookieCharge);
        fetchUserData(true, 5);
    }

    void bindViews()
    {
        findViewById(R.id.btn_cookie_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCookieHistory();
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UrlUtil.executeUrl(OfferwallActivity.this, getString(R.string.etc_url_help_cookie));
            }
        });

        findViewById(R.id.btn_pet_chance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPetChancePopup();
            }
        });

        findViewById(R.id.btn_cookie_chance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCookieChance();
            }
        });

        findViewById(R.id.btn_toggle_updown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTopRegion();
            }
        });

        topRegion = findViewById(R.id.layer_top_region);

        tabLayout = (LinearLayout) findViewById(R.id.layer_tabs);
        adContainer = (FrameLayout) findViewById(R.id.layer_ad_container);

        // Tabs are built now unless COPPA applies and checkCOPPA returns true; in that case they
        // are built later by the saveBirthday override.
        if(RawDataCache.getInstance().isCOPPAApplied() == false || checkCOPPA() == false) {
            populateTabs();
        }
    }

    void populateTabs()
    {
        OfferwallAdapter firstOfferwall = null;

        // Under age means COPPA applies and the user's age is below the COPPA age; such users only
        // see adapters whose isAuthorized returns true.
        boolean underAge = RawDataCache.getInstance().isCOPPAApplied() && PetUtils.getUserAge() < PetUtils.getCOPPAAge();
        String[] adws = RawDataCache.getInstance().getFreeOfferWalls();
        OfferwallManager om = OfferwallManager.getInstance();

        if(adws != null) {
            // The order of the cached list decides tab order and the default tab. For example, the
            // list ["fyber", "zz"] gives an under-age user no tabs: the Fyber adapter is not
            // authorized and "zz" has no registered adapter, so the message branch below runs.
            for (String adw : adws) {
                OfferwallAdapter offerwall = om.getAdapter(adw);
                if (offerwall == null || (underAge && !offerwall.isAuthorized()))
                    continue;
                if(firstOfferwall == null)
                    firstOfferwall = offerwall;
                addOfferwallTab(offerwall, tabLayout);
            }
        }

        // With no usable adapter, a centered gray message fills the ad container in place of tabs.
        if(firstOfferwall == null) {
            TextView errorMsg = new TextView(getApplicationContext());
            errorMsg.setText(R.string.mycookie_no_offerwall);
            errorMsg.setTextSize(15);
            errorMsg.setTextColor(0xFF999999);
            errorMsg.setGravity(Gravity.CENTER);
            int pad = DisplayUtil.PixelFromDP(20);
            errorMsg.setPadding(pad, pad, pad, pad);
            adContainer.addView(errorMsg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        else {
            // The first usable adapter is selected with switchNow true, so its permissions are
            // checked first; the timer starts whatever that check returns.
            selectOfferwall(firstOfferwall, true);
            scheduleRefresh();
        }
    }

    void scheduleRefresh() {
        cancelRefreshTimer();
        // A previous timer is cancelled first, so only one is ever pending; 5000 is the delay
        // given to DelayedCommand.
        refreshTimer = new DelayedCommand(5000);
        refreshTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // The callback may fire after the activity is gone, so destroyed is checked before
                // touching views.
                if(destroyed)
                    return;
                toggleTopRegion();
            }
        });
        refreshTimer.execute();
    }

    void cancelRefreshTimer() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    View addOfferwallTab(OfferwallAdapter offerwall, LinearLayout layout)
    {
        // 선택 탭을 추가
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(DisplayUtil.PixelFromDP(5), 0, DisplayUtil.PixelFromDP(5), 0);
        TextView tabButton = (TextView) inflateView(R.layout.view_offerwall_tab);
        tabButton.setText(offerwall.getDisplayName());
        layout.addView(tabButton, lp);
        // The tag carries the adapter, so the click handler and the selection loop in
        // switchOfferwall can map a button back to it.
        tabButton.setTag(offerwall);
        tabButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                OfferwallAdapter offerwall = (OfferwallAdapter) view.getTag();
                selectOfferwall(offerwall, true);
            }
        });

        // LinearLayout,layout_weight hack
        View spacer = new View(this);
        // Zero width with weight 1 makes each spacer share the leftover row width equally,
        // spreading the tabs. Spacers have no tag, so switchOfferwall never marks them selected.
        lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        layout.addView(spacer, lp);

        return tabButton;
    }

    void selectOfferwall(OfferwallAdapter offerwall, boolean switchNow)
    {
        // offerwall이 요구하는 권한을 얻고 오퍼월 선택
        String[] permissions = offerwall.getNeededPermission();
        // switchNow true runs the permission check; when it returns false a request is in flight
        // and the adapter waits in pendingOfferwall.
        if (switchNow == false || checkPermissions(offerwall, permissions)) {
            switchOfferwall(offerwall);
        }
        else
            pendingOfferwall = offerwall;
    }

    void switchOfferwall(OfferwallAdapter offerwall)
    {
        // An adapter that cannot embed only launches its own screen; the selected tab,
        // activeOfferwall and the container stay as they were.
        if(!offerwall.canEmbed()) {
            offerwall.startOfferwall(this, adContainer);
            return;
        }

        if(activeOfferwall != null)
            activeOfferwall.onDeactivate();

        activeOfferwall = offerwall;
        int length = tabLayout.getChildCount();
        // Walks every child of the tab row, tabs and spacers alike; only the child whose tag is
        // this adapter ends up selected.
        for(int i = 0; i < length; i++) {
            View btn = tabLayout.getChildAt(i);
            // 현재 선택된 오퍼월 탭 버튼을 select되도록 한다
            btn.setSelected(btn.getTag() == offerwall);
        }

        // 현재 선택된 오퍼월 액티비티를 표시
        activityManager.removeAllActivities();
        // Embedded activities and container views are cleared before the new offerwall starts, so
        // only its content shows; onActivate runs after the start call.
        adContainer.removeAllViews();
        offerwall.startOfferwall(this, adContainer);

        activeOfferwall.onActivate();
    }

    boolean checkPermissions(final OfferwallAdapter offerwall, String[] permissions)
    {
        // Before Android M, permissions are granted at install, so no runtime check is needed; a
        // null permission list also means there is nothing to ask for.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (permissions == null)
            return true;

        final ArrayList<String> requestPermissions = new ArrayList<>();
        boolean showAlert = false;
        // Collects each permission not yet granted; if any of them needs a rationale, an
        // explanation alert comes before the system request.
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permission);
                if (shouldShowRequestPermissionRationale(permission)) {
                    showAlert = true;
                }
            }
        }
        // True means every needed permission is already held and the caller can switch now.
        if (requestPermissions.isEmpty())
            return true;

        if (showAlert) {
            // The alert text inserts the adapter's permission names; the system request is made
            // only after the user taps OK.
            util.Dialogs.showAlertOK(this, String.format(getString(R.string.etc_permission_offerwall), offerwall.getNeededPermissionNames()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // 오퍼월 사용에 필요한 퍼미션 요청 - 확인후 런타임 권한부여 팝업이 출력된다
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        return;
                    requestPermissions(requestPermissions.toArray(new String[0]), 29);
                }
            });
        } else {
            requestPermissions(requestPermissions.toArray(new String[0]), 29);
        }
        // False tells selectOfferwall that a request is outstanding and the switch must wait for
        // onRequestPermissionsResult.
        return false;
    }

    void toggleTopRegion() {
        // Any toggle, including the timed one, cancels the pending timer so it cannot toggle
        // again.
        cancelRefreshTimer();

        final View layer = findViewById(R.id.layer_top_region);
        topRegionCollapsed = !topRegionCollapsed;
        findViewById(R.id.btn_toggle_updown).setSelected(topRegionCollapsed);

        ValueAnimator animator = new ValueAnimator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();

                // Height scales with the animated fraction; for example, a value of 0.5 with a
                // topRegionHeight of 190 gives 95 pixels.
                int height = (int) (topRegionHeight * value);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topRegion.getLayoutParams();
                lp.height = height;
                topRegion.setLayoutParams(lp);
                // The region is hidden only when a collapse reaches exactly zero; an expand makes
                // it visible before the animation starts so the growth can be seen.
                if(topRegionCollapsed && value == 0)
                    topRegion.setVisibility(View.GONE);
            }
        });
        // Runs for 100 milliseconds in either direction.
        animator.setDuration(100);
        animator.setTarget(layer);

        if(topRegionCollapsed)
            animator.setFloatValues(1, 0);
        else {
            topRegion.setVisibility(View.VISIBLE);
            animator.setFloatValues(0, 1);
        }

        animator.start();
    }

    void updateChanceButtons()
    {
        // The chance type decides which of the two chance buttons is visible; the other is set to
        // GONE.
        boolean isPetChance = (ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance);

        if(isPetChance) {
            ImageView petChance = (ImageView) findViewById(R.id.btn_pet_chance);
            petChance.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cookie_chance).setVisibility(View.GONE);

            // Failures while setting or starting the frame animation are swallowed, so the button
            // is still shown, without animation.
            try {
                petChance.setImageResource(R.drawable.anim_pet_chance);
                AnimationDrawable drawable = (AnimationDrawable) petChance.getDrawable();
                drawable.start();
            }
            catch(Throwable t) {
            }
        }
        else {
            findViewById(R.id.btn_pet_chance).setVisibility(View.GONE);
            findViewById(R.id.btn_cookie_chance).setVisibility(View.VISIBLE);

            String procInfo = MyProfile.getProfile().getC2Proc();
            if(StringHelper.isEmpty(procInfo))
                ViewAnimationHelper.setTextView(this, R.id.tv_best_count, "-");
            else {
                // Only the part before the first slash is shown, so "3/10" displays "3"; a value
                // that StringHelper.isEmpty accepts shows "-".
                String[] proc = procInfo.split("/");
                ViewAnimationHelper.setTextView(this, R.id.tv_best_count, String.format("%s", proc[0]));
            }

            procInfo = MyProfile.getProfile().getPProc();
            if(StringHelper.isEmpty(procInfo))
                ViewAnimationHelper.setTextView(this, R.id.tv_pet_count, "-");
            else {
                // The pet count uses the same rule: "2/5" shows "2".
                String[] proc = procInfo.split("/");
                ViewAnimationHelper.setTextView(this, R.id.tv_pet_count, String.format("%s", proc[0]));
            }
        }
    }

    void openCookieChance()
    {
        // super.startActivity bypasses this class's embedding override and launches the screen
        // normally.
        super.startActivity(new Intent(this, CookieChanceActivity.class));
    }

    void openPetChancePopup()
    {
        boolean isPetChance = (ChanceManager.getInstance().getCurrentChanceType() == ChanceManager.ChanceType.PetChance);

        // The popup opens only while the current chance type is PetChance; otherwise the click
        // does nothing.
        if(isPetChance == false)
            return;

        PetChancePopup popup = new PetChancePopup(OfferwallActivity.this, popupController, null, false);
        popup.show();
    }

    void openCookieHistory()
    {
        super.startActivity(new Intent(this, CookieHistoryActivity.class));
    }

    @Override
    protected void saveBirthday(int year, int month, int day)
    {
        super.saveBirthday(year, month, day);

        // Building the tabs after a birthday is saved covers the case where bindViews skipped
        // populateTabs for COPPA.
        populateTabs();
    }

    void loadPetInfo()
    {
        // Marks the request as pending, so onResume skips fetchUserData until it completes.
        loading = true;
        Dialogs.showProgress(this);

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("GetPetInfo"));
        // Sends the cached pet data date as updateDate; the "" + turns the value into a string.
        request.addPostBodyVariable("updateDate", "" + RawDataCache.getInstance().getRawDataPetsDate());
        request.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // The response is ignored after destroy; otherwise the progress dialog is hidden
                // before the response is handled.
                if(destroyed)
                    return;
                loading = false;
                Dialogs.hideProgress(OfferwallActivity.this);
                handleInfoResponse((ApiRequest) cmd);
            }
        });
        request.execute();
    }

    void handleInfoResponse(ApiRequest request)
    {
        // A nonzero error code offers a retry, which repeats loadPetInfo, or a cancel, which
        // closes the screen; setup does not continue on error.
        if(request.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, true, request.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadPetInfo();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            return;
        }

        // The response body updates the cached sale info before the views are bound and the tabs
        // built.
        RawDataCache.getInstance().updateSaleInfo(request.getBody());

        finishSetup();
    }

    @Override
    public void startActivity(Intent intent)
    {
        ComponentName component = intent.getComponent();
        // Intents whose component some adapter claims through needEmbed run inside the ad
        // container; an intent without a component takes the normal route.
        if(component != null && OfferwallManager.getInstance().needEmbed(component.getShortClassName())) {
            // The embed runs from the DelayedCommand callback rather than inline, with the intent
            // carried as the command's data.
            DelayedCommand cmd = new DelayedCommand(1);
            cmd.setData(intent);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    Intent intent = (Intent) cmd.getData();
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    // All embeds share one id string; the returned window's decor view, when
                    // present, is added full size to the ad container.
                    Window w = activityManager.startActivity("unique_per_activity_string", intent);
                    View v = (w != null) ? w.getDecorView() : null;
                    if (v != null) {
                        adContainer.addView(v, lp);
                    }
                }
            });
            cmd.execute();
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        ComponentName component = intent.getComponent();
        // Mirrors startActivity; on the embedded path requestCode is not passed on.
        if(component != null && OfferwallManager.getInstance().needEmbed(component.getShortClassName())) {
            DelayedCommand cmd = new DelayedCommand(1);
            cmd.setData(intent);
            cmd.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    Intent intent = (Intent) cmd.getData();
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    Window w = activityManager.startActivity("unique_per_activity_string", intent);
                    View v = (w != null) ? w.getDecorView() : null;
                    if (v != null) {
                        adContainer.addView(v, lp);
                    }
                }
            });
            cmd.execute();
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }
}

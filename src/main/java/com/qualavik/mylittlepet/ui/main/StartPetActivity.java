/*
 * Runs the first-launch tutorial as a series of intro pages, one for each Step. Each page's layout
 * goes into introBody along with a balloon message. From the Select page the user picks one of two
 * starting pets and names it, which sends RegisterMember. Instead, the SNS panel can connect a
 * Google or Facebook account, which sends SyncExternalAuth. Either success stores loginData and
 * memberUid and then fetches GetPetInfo, where syncMode decides whether to jump straight to the
 * end or to play the pet's event action first. The activity finishes with RESULT_OK after the
 * Finish page, and it finishes early from onCreate or onResume whenever MyProfile already has an
 * account.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.RegisterPetDialog;
import com.qualavik.mylittlepet.popup.SnsConnectPopup;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.Scenario;
import com.qualavik.mylittlepet.sns.SNSActivity;
import com.facebook.appevents.AppEventsLogger;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import app.command.ThreadCommand;

import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.Logger;
import util.PrefStore;

import java.util.Hashtable;

import org.json.JSONObject;

public class StartPetActivity extends SNSActivity implements ObjControlBase.ObjResourceListener, Command.CommandListener, View.OnClickListener, UICommandListener {

    /**
     * Set in onCreate and cleared in onDestroy, so hasInstance reports whether a start screen is
     * currently alive.
     */
    static StartPetActivity instance;

    public static boolean hasInstance() {
        return instance != null;
    }

    /*
     *	제1단계 - 백그라운드에서 Pet Start 정보 읽기
     */
    RawDataPet[] startingPets;

    /*
     *	제2단계 - SNS 등록 요청
     *	1) SNS 로그인 - 회원가입(RegisterMember) or 데이타동기화(SyncExternalAuth)
     */
    //1) SNS 로그인
    void connectSnsAccount(SNSActivity.SNSType type) {
        // Clears the chosen pet and entered name so the sync path does not carry over a
        // half-finished registration.
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "connectSNSAccount");

        registerName = null;
        petId = null;

        connectSNS(type, false);
    }

    @Override
    public void handleSNSConnected(SNSResult result) {
        SNSType type = result.getSnsAccountType();

        // Hides the progress dialog first, since both the success and failure branches either
        // start a new request or show an alert.
        Dialogs.hideProgress(this);

        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleConnectSNSResult : " + result);

        if (result.isSucceeded()) {
            sendSyncExternalAuthRequest(result);

        } else {
            String msg = result.getErrorMsg();
            // A failure without a message is dropped silently, and the user stays on the current
            // page.
            if (msg != null) {
                Dialogs.showAlertOK(this, msg);
            }
        }
    }

    /**
     * Kept so handleRegisterResult can either show the server error inside the open dialog or
     * dismiss it.
     */
    RegisterPetDialog registerDialog;
    String registerName;

    String petId;

    void onPetSelected(String aPetId) {
        petId = aPetId;

        ObjResourceManager om = ObjResourceManager.getInstance();
        ObjResource obj = om.loadObjResource(this, "pet", petId);
        if (obj == null) return;

        // The name shown in the dialog comes from the loaded resource; a pet whose resource cannot
        // be loaded opens no dialog at all.
        String petName = obj.getObjInfo().getName();

        // 인텐트 데이터에 memberUid가 있으면 함께 전달함.
        Intent intent = getIntent();
        Uri data = intent.getData();

        // This local shadows the memberUid field, which stays untouched until a server reply sets
        // it. It is null when the intent has no data URI or the URI lacks the parameter.
        String memberUid = null;
        if (data != null) {
            memberUid = data.getQueryParameter("memberUid");
        }

        registerDialog = new RegisterPetDialog(this, popupController, petName, memberUid, new RegisterPetDialog.RegisterListener() {
            @Override
            public void onRegisterReady(String name) {
                registerName = name;
                // Runs only once the dialog reports a name, so petId and registerName are both set
                // before the request is built.
                sendRegisterRequest();
            }
        });
        registerDialog.show();
    }

    void sendRegisterRequest() {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "sendRegisterRequest");

        // The progress shown here is hidden in onCommandCompleted once the reply arrives.
        Dialogs.showProgress(this);

        ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("RegisterMember"));
        req.setTag(REQ_REGISTERPET);
        req.addPostBodyVariable("petId", petId);
        req.addPostBodyVariable("name", registerName);
        req.setOnCommandResult(this);
        req.execute();
    }

    void sendSyncExternalAuthRequest(SNSResult result) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "sendSyncExternalAuthRequest");

        Dialogs.showProgress(this);

        ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("SyncExternalAuth"));
        // Adds the serialized user data from MyProfile before the auth fields are appended.
        MyProfile.getInstance().addUserDataSerial(req, 191, false);

        // 저장된 광고 ID가 있으면 함께 전송.
        String adId = PrefStore.getConfigString(this, "GoogleAdId", null);
        // The advertising ID is sent only when one was stored earlier under "GoogleAdId".
        if (adId != null) {
            req.addPostBodyVariable("adid", adId);
        }

        req.setTag(REQ_SYNC_EXTERNALAUTH);
        req.setOnCommandResult(this);
        req.addPostBodyVariable("userId", result.getMyProfile().getUid());
        req.addPostBodyVariable("token", result.getAuthToken());
        req.addPostBodyVariable("type", result.getSNSAccountTypeStr());
        // loginType is added only for Google sign-ins; Facebook requests go without it.
        if (result.getSnsAccountType() == SNSType.Google) {
            req.addPostBodyVariable("loginType", "S");
        }
        req.execute();
    }

    /*
     *	제3단계 - 서버 응답 처리
     *  2) 서버 응답 - 등록 응답(RegisterMember) or 동기화 응답 처리(SyncExternalAuth)
     */

    final int REQ_REGISTERPET =              1;
    /**
     * All three requests share this activity as their listener, so these tags are the only thing
     * routing each reply to its handler.
     */
    final int REQ_SYNC_EXTERNALAUTH =        2;
    final int REQ_GETPETINFO =               3;

    /**
     * syncMode records which path produced loginData, and handleGetPetInfoResult uses it to choose
     * how to finish.
     */
    String memberUid;
    boolean syncMode;

    @Override
    public void onCommandCompleted(Command cmd) {
        // Replies that arrive after the activity is destroyed are ignored, so no dialogs are shown
        // on a dead window.
        if (destroyed) return;

        Dialogs.hideProgress(this);
        // When handleApiError reports true, the reply is not passed on to any handler. Tags other
        // than the three are ignored.
        if (handleApiError((ApiRequest) cmd)) return;

        switch (cmd.getTag()) {
            case REQ_REGISTERPET:                   handleRegisterResult((ApiRequest) cmd); break;
            case REQ_SYNC_EXTERNALAUTH:             handleSyncResult((ApiRequest) cmd); break;
            case REQ_GETPETINFO:                    handleGetPetInfoResult((ApiRequest) cmd); break;
        }
    }

    /**
     * Held between the register or sync reply and the GetPetInfo reply. Only then is it handed to
     * MyProfile, so a failed GetPetInfo leaves the profile without an account.
     */
    JSONObject loginData;

    void handleRegisterResult(ApiRequest req) {
        // Without an open register dialog there is nowhere to report into, so the reply is
        // dropped.
        if (registerDialog == null) return;

        if (req.getErrorCode() != 0) {
            // On error the dialog stays open and shows the message, letting the user change the
            // name and try again.
            registerDialog.setRegisterError(req.getErrorMsg());

        } else {
            registerDialog.dismiss();
            registerDialog = null;

            loginData = req.getBody();
            memberUid = JsonUtil.getJsonString(loginData, "memberUid");
            syncMode = false;

            // Registration is not complete until GetPetInfo succeeds; the analytics events below
            // are logged as soon as the member is created.
            requestPetInfo();

            AppState.getInstance().trackEvent("register_member", (Bundle) null);
            AppEventsLogger.newLogger(this).logEvent("register_member", null);
        }
    }

    void handleSyncResult(ApiRequest req) {
        if (req.getErrorCode() != 0) {
            // A failed sync only shows an alert; the user can reconnect from the SNS panel.
            Dialogs.showAlertOK(this, true, req.getErrorMsg(), getString(R.string.common_button_ok), null);

        } else {
            loginData = req.getBody();
            memberUid = JsonUtil.getJsonString(loginData, "memberUid");
            syncMode = true;

            requestPetInfo();

            AppState.getInstance().trackEvent("sync_member", (Bundle) null);
            AppEventsLogger.newLogger(this).logEvent("sync_member", null);
        }
    }

    void requestPetInfo() {
        Dialogs.showProgress(this);

        ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("GetPetInfo"));
        req.setTag(REQ_GETPETINFO);
        req.setOnCommandResult(this);
        req.addPostBodyVariable("memberUid", memberUid);
        req.addPostBodyVariable("updateDate", "0");
        req.execute();
    }

    /**
     * On failure, the Retry button calls requestPetInfo again with the same memberUid and Cancel
     * does nothing. Because loginData and syncMode are kept, a later success still takes the
     * correct branch.
     */
    void handleGetPetInfoResult(ApiRequest req) {
        if (req.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, true, req.getErrorMsg(), getString(R.string.common_button_retry), getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPetInfo();
                }
            }, null);
            return;

        } else {
            // Both branches store loginData and the sale info from this reply and dispatch event
            // 15. The register branch also dispatches 79, checks DAU and plays the pet's event
            // action.
            if (syncMode) {
                MyProfile.getInstance().setLoginData(loginData, true);
                RawDataCache.getInstance().updateSaleInfo(req.getBody());
                EventDispatcher.getInstance().dispatchEvent(15, null);

                Dialogs.showAlertOK(this, getString(R.string.start_alert_loaded_existing_account), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting Finish before goToNextPage makes that call store the start time
                        // and close the activity right away, so a synced account never sees the
                        // Finish page.
                        currentStep = Step.Finish;
                        goToNextPage();
                    }
                });

            } else {
                if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleRegisterCommand Succeeded");

                MyProfile.getInstance().setLoginData(loginData, true);
                RawDataCache.getInstance().updateSaleInfo(req.getBody());
                EventDispatcher.getInstance().dispatchEvent(79, null);
                EventDispatcher.getInstance().dispatchEvent(15, null);
                AppState.getInstance().checkReportDAU();

                // playEventAction later calls goToNextPage from the Select step (index 9), which
                // shows Finish (index 10).
                playEventAction();

                Bundle params = new Bundle();
                params.putString("fb_registration_method", "basic");
                AppEventsLogger.newLogger(this).logEvent("fb_mobile_complete_registration", params);
            }
        }
    }

    /*
     * Introduction Pages
     */

    enum Step {
        /**
         * Ordinals index introPages directly, so the order and count (eleven) of these constants
         * must match that array entry for entry.
         */
        Start,
        Pets,
        Touch,
        Voice,
        Info,
        MyRoom,
        PetCafe,
        PetPark,
        Ready,
        Select,
        Finish
    }
    Step currentStep = Step.Start;

    /**
     * Select is the only page marked not skippable. There the next button is hidden and back does
     * nothing, so a pet must be picked to move on.
     */
    IntroPage[] introPages = new IntroPage[]{
            new IntroPage(R.layout.view_intro_page_start, true, R.string.start_intro_message_start),
            new IntroPage(R.layout.view_intro_page_pets, true, R.string.start_intro_message_pets),
            new IntroPage(R.layout.view_intro_page_touch, true, R.string.start_intro_message_touch),
            new IntroPage(R.layout.view_intro_page_voice, true, R.string.start_intro_message_voice),
            new IntroPage(R.layout.view_intro_page_info, true, R.string.start_intro_message_info),
            new IntroPage(R.layout.view_intro_page_myroom, true, R.string.start_intro_message_myroom),
            new IntroPage(R.layout.view_intro_page_petcafe, true, R.string.start_intro_message_petcafe),
            new IntroPage(R.layout.view_intro_page_petpark, true, R.string.start_intro_message_petpark),
            new IntroPage(R.layout.view_intro_page_ready, true, R.string.start_intro_message_ready),
            new IntroPage(R.layout.view_intro_page_select, false, R.string.start_intro_message_select),
            new IntroPage(R.layout.view_intro_page_finish, true, R.string.start_intro_message_finish)
    };

    FrameLayout introBody;
    FrameLayout balloonLayer;
    TextView balloonText;
    TextView nextButton;
    LinearLayout snsPanel;

    void initViews() {
        // Hides the main-screen layers that share this layout and are not used by the tutorial.
        findViewById(R.id.layer_menu_balloon).setVisibility(View.GONE);
        findViewById(R.id.layer_hide_menu).setVisibility(View.GONE);
        findViewById(R.id.layer_func_menu).setVisibility(View.GONE);
        findViewById(R.id.layer_my_profile).setVisibility(View.GONE);
        findViewById(R.id.layer_bottom_buttons).setVisibility(View.GONE);

        FrameLayout stageContent = (FrameLayout) findViewById(R.id.layer_stage);
        // Scales the stage by the display size over the PixelFromDP values for 360 and 640. For
        // example, a 1440-pixel width against PixelFromDP(360) of 1080 gives scaleX 1.333.
        float scaleX = (float)DisplayUtil.getDisplayWidth(false) / DisplayUtil.PixelFromDP(360.0f);
        float scaleY = (float)DisplayUtil.getDisplayHeight(false) / DisplayUtil.PixelFromDP(640.0f);
        stageContent.setScaleX(scaleX);
        stageContent.setScaleY(scaleY);

        snsPanel = (LinearLayout) findViewById(R.id.layer_sns_panel);
        findViewById(R.id.tv_connect_sns).setOnClickListener(this);

        introBody = (FrameLayout) findViewById(R.id.layer_intro_body);
        balloonLayer = (FrameLayout) findViewById(R.id.layer_balloon);
        balloonText = (TextView) balloonLayer.findViewById(R.id.tv_balloon);
        nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        showPage(Step.Start.ordinal());
    }

    void showPage(int stepIndex) {
        // stepIndex must lie between 0 and 10; goToNextPage never passes 11 because Finish ends
        // the activity instead.
        currentStep = Step.values()[stepIndex];
        // The SNS panel stays visible on every page except Finish.
        snsPanel.setVisibility(stepIndex < Step.Finish.ordinal() ? View.VISIBLE: View.INVISIBLE);

        View newView = inflateView(introPages[stepIndex].layoutRes);
        // Removes the previous page before adding the new one, so introBody holds exactly one
        // page.
        introBody.removeAllViews();
        introBody.addView(newView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        startPageAnimation(newView);

        // Newlines become <BR/> because Html.fromHtml treats a raw newline as plain whitespace.
        String message = getString(introPages[stepIndex].messageRes).replace("\n","<BR/>");
        balloonText.setText(Html.fromHtml(message));

        // The next button's visibility follows the page's skippable flag; on Finish its label
        // changes to the my-room text.
        nextButton.setVisibility(introPages[stepIndex].skippable ? View.VISIBLE : View.INVISIBLE);

        if (currentStep == Step.Finish) {
            nextButton.setText(R.string.start_ui_to_my_room);
        }
    }

    void startPageAnimation(View pageView) {
        switch (currentStep) {
            // The cup animation on the PetCafe page is stopped. The catch covers a missing view or
            // a drawable that is not an AnimationDrawable.
            case PetCafe:
                try {
                    ImageView anim = (ImageView) pageView.findViewById(R.id.iv_anim_cup);
                    AnimationDrawable ad = (AnimationDrawable) anim.getDrawable();
                    ad.stop();
                } catch (Throwable ignore) {
                }
                break;

            case Select:
                setupSelectPage(pageView);
                break;
        }

        // 튜토리얼 애니메이션 시작
        ImageView animView = (ImageView) pageView.findViewById(R.id.iv_tutorial_anim);
        if (animView != null) {
            try {
                AnimationDrawable ad = (AnimationDrawable) animView.getDrawable();
                ad.start();
            } catch (Throwable ignore) {
            }
        }
    }

    void setupSelectPage(View pageView) {
        // Both pets use the same offset, each inside its own control. startingPets must hold at
        // least two entries here.
        int mx = DisplayUtil.PixelFromDP(75.5f);
        int my = DisplayUtil.PixelFromDP(63.5f);
        Point petPos = new Point(mx, my);

        PetControl pet1 = (PetControl) pageView.findViewById(R.id.pet_control_1);
        pet1.setCanMove(false);
        pet1.setTouchable(false);
        // The activity receives the resource callbacks, which fill in the pet names once each
        // resource is ready.
        pet1.setObjResourceEvent(this);
        pet1.setNeedCache(false);
        pet1.moveObjPosition(petPos, true);
        // setResInfo comes after the position and flags are configured on the control.
        pet1.setResInfo("pet", startingPets[0].getObjId());

        pageView.findViewById(R.id.layer_first_pet).setOnClickListener(this);

        PetControl pet2 = (PetControl) pageView.findViewById(R.id.pet_control_2);
        pet2.setCanMove(false);
        pet2.setTouchable(false);
        pet2.setObjResourceEvent(this);
        pet2.setNeedCache(false);
        pet2.moveObjPosition(petPos, true);
        pet2.setResInfo("pet", startingPets[1].getObjId());

        pageView.findViewById(R.id.layer_second_pet).setOnClickListener(this);
    }

    // 펫 리소스가 준비되면 선택 화면에 펫 이름을 표시함
    @Override
    public void onObjResourceReady(ObjControlBase objView) {
        // Any object whose id is not the first starting pet's id is labeled as the second pet.
        if (objView.getObjId().equals(startingPets[0].getObjId())) {
            ViewAnimationHelper.setTextView(this, R.id.text_pet_name_1, objView.getObjResource().getObjInfo().getName());
        } else {
            ViewAnimationHelper.setTextView(this, R.id.text_pet_name_2, objView.getObjResource().getObjInfo().getName());
        }
    }

    @Override
    public void onObjResourceFailed(ObjControlBase objView) {

    }

    @Override
    protected String getTrackingName() {
        return "시작화면";
    }

    @Override
    public void onUICommand(int cmd, Object userData, int id, int param2) {
        // Only command 7 is handled, and only for the Google and Facebook button ids;
        // SnsConnectPopup is given this activity as its listener.
        switch (cmd)
        {
            case 7:
                if (id == R.id.btn_connect_google) {
                    connectSnsAccount(SNSType.Google);

                } else if (id == R.id.btn_connect_facebook) {
                    connectSnsAccount(SNSType.Facebook);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                goToNextPage();
                break;

            case R.id.layer_first_pet:
                onPetSelected(startingPets[0].getObjId());
                break;

            case R.id.layer_second_pet:
                onPetSelected(startingPets[1].getObjId());
                break;

            case R.id.tv_connect_sns:
                showSnsConnectDialog();
                break;
        }
    }

    void showSnsConnectDialog() {
        SnsConnectPopup dialog = new SnsConnectPopup(this, popupController, this);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // An open popup is closed first. Otherwise back only moves forward on skippable pages: it
        // never returns to an earlier page, and on Finish it completes the tutorial.
        if (tryDismissPopupView()) return;
        if (canGoNext()) goToNextPage();
    }

    void goToNextPage() {
        if (currentStep == Step.Finish) {
            // Records when the tutorial was completed, under "app.start.pet.time", before the
            // result is returned.
            PrefStore.setConfigLong(this, "app.start.pet.time", System.currentTimeMillis());
            setResult(RESULT_OK);
            finish();
        } else {
            showPage(currentStep.ordinal() + 1);
        }
    }

    boolean canGoNext() {
        IntroPage page = introPages[currentStep.ordinal()];
        return page.skippable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.activity_start_tutorial);

        initViews();

        // The Tapjoy consent flag is set only when COPPA applies, and it comes before
        // Tapjoy.connect.
        if (RawDataCache.getInstance().isCOPPAApplied()) {
            boolean belowConsent = PetUtils.getUserAge() < PetUtils.getCOPPAAge();
            Tapjoy.belowConsentAge(belowConsent);
        }

        Hashtable<String, Object> connectFlags = new Hashtable<>();
        Tapjoy.connect(this, getString(R.string.tapjoy_key), connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {}

            @Override
            public void onConnectFailure() {}
        });

        // Even when this finishes the activity, the rest of onCreate still runs.
        finishIfLoggedIn();

        // 스타팅 펫 정보 읽기
        startingPets = RawDataCache.getInstance().getStartingPets();

        PreloadPetTask job = new PreloadPetTask();
        job.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also checked on resume, so returning to this screen after an account exists closes it.
        finishIfLoggedIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    boolean finishIfLoggedIn() {
        // 이미 로그인이 끝난 상태면 시작화면은 스킵함
        MyProfile profile = MyProfile.getInstance();
        if (profile.hasAccount()) {
            finish();
            return false;
        }

        return true;
    }

    // 펫 프로파일 리소스를 미리 로딩해둠
    class PreloadPetTask extends ThreadCommand {

        @Override
        public void handleCommand() {
            // Uses the application context from AppState rather than the activity, and loads only
            // the first two starting pets.
            Context context = AppState.getInstance().getContext();
            ObjResourceManager res = ObjResourceManager.getInstance();
            res.loadObjResource(context, startingPets[0].getResType(), startingPets[0].getObjId());
            res.loadObjResource(context, startingPets[1].getResType(), startingPets[1].getObjId());
        }
    }

    /*
     * 선택한 펫의 이벤트 액션을 재생하고, 다음 액션으로 넘어가면 다음 페이지로 이동한다.
     */
    void playEventAction() {
        ObjResourceManager objMan = ObjResourceManager.getInstance();
        ObjResource petRes = objMan.loadObjResource(this, "pet", petId);
        // Takes the pet's action in the "event" category, which is then fixed on the control
        // below.
        ObjAction action = petRes.getObjActionByCategory("event");

        FrameLayout layer = (FrameLayout) findViewById(R.id.layer_pet_action);
        layer.removeAllViews();
        layer.setVisibility(View.VISIBLE);

        PetControl objView = new PetControl(this, false);
        layer.addView(objView);
        objView.setTouchable(false);

        // The base image is scaled so 1280 units span the PixelFromDP value for 640. At a 3x
        // density that is 1920 / 1280 = 1.5, with the pet centred at half the 360 and 640 widths.
        int petSize = DisplayUtil.PixelFromDP(640.0f);
        float scale = petSize / 1280.0f;
        objView.changeBaseImageScale(scale);
        objView.moveObjPosition(new Point(DisplayUtil.PixelFromDP(360.0f) / 2, petSize / 2), true);
        objView.setFixedActionId(action.getActionId());

        objView.setObjScenarioEvent(new ObjControl.ScenarioListener() {
            // The first new action is the fixed event action starting, so it is skipped. The next
            // one means the event has ended: the layer is cleared, the hidden views are shown
            // again, and the tutorial advances.
            boolean first = true;
            @Override
            public void onObjPlayNewScenario(ObjControl objControl, Scenario scenario) {
            }

            @Override
            public void onObjPlayNewAction(ObjControl objControl, ObjAction action) {
                if (first) {
                    first = false;
                    return;
                }
                FrameLayout layer = (FrameLayout) findViewById(R.id.layer_pet_action);
                layer.removeAllViews();
                layer.setVisibility(View.GONE);

                findViewById(R.id.layer_intro_body).setVisibility(View.VISIBLE);
                findViewById(R.id.layer_character).setVisibility(View.VISIBLE);
                goToNextPage();
            }

            @Override
            public void onObjHasNoScenario(ObjControl objControl, String startActionId) {
            }
        });

        objView.setResInfo("pet", petId);

        // Hides the tutorial views while the event action plays. The SNS panel is not restored
        // afterwards, and showPage keeps it invisible on Finish.
        findViewById(R.id.layer_sns_panel).setVisibility(View.INVISIBLE);
        findViewById(R.id.layer_intro_body).setVisibility(View.INVISIBLE);
        findViewById(R.id.layer_character).setVisibility(View.INVISIBLE);
    }

    // 설명 Page
    class IntroPage {
        int layoutRes;
        boolean skippable;
        int messageRes;

        public IntroPage(int layoutRes, boolean skippable, int messageRes) {
            this.layoutRes = layoutRes;
            this.skippable = skippable;
            this.messageRes = messageRes;
        }
    }
}

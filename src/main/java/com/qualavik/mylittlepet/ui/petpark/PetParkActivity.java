/*
 * Shows the pet park screen: a list of pets, two per row, loaded from the server, under a banner
 * that fades and grows as the list scrolls. On first resume, user data is fetched;
 * onUserDataLoaded then requests the pet list, and every API reply comes back through
 * onCommandCompleted, which routes it by tag. A successful pet list builds the rows and then
 * either claims a special gift or checks billing for an unfinished purchase, and with no purchase
 * pending it checks for resource downloads. A pending purchase is synced with the server, then
 * consumed through the billing event observer, and if the profile then holds an unnamed pet the
 * user is asked to name it. Billing is opened with storeKey and closed with the same key in
 * onDestroy.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.billing.InAppBilling;
import com.qualavik.mylittlepet.data.RawDataBase;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.DownloadResPopup;
import com.qualavik.mylittlepet.popup.RewardPopup;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.Logger;
import util.PrefStore;
import util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the callback for API replies (onCommandCompleted), pet resource loading
 * (onObjResourceReady), billing events (onEventDispatched), popup commands (onUICommand), taps on
 * row cells (onClick) and list scrolling (onScroll), so each of these arrives on the same instance
 * and shares its fields.
 */
public class PetParkActivity extends BaseActivity implements ObjControlBase.ObjResourceListener, Command.CommandListener, EventDispatcher.EventObserver, UICommandListener, View.OnClickListener, AbsListView.OnScrollListener {
    SimpleDraweeView bannerView;
    ListView listView;
    View actionBarView;
    FrameLayout.LayoutParams actionBarParams;
    int statusBarHeight;
    ArrayAdapter<RawDataPet> petAdapter;
    boolean skipIncomplete; // 미완성 결제를 나중에 처리 선택시 true
    /**
     * Banner height minus status bar height, set in initViews; it is both the height of the list's
     * header spacer (plus 54dp) and the scroll distance over which the banner fades.
     */
    int scrollRange;
    /**
     * Set on the first call to checkResourceUpdate and cleared only by that method's retry button,
     * so the download check runs once per screen even when nothing needs updating.
     */
    boolean checkingUpdate;
    /**
     * Non-null only while the download popup waits for a result; command 38 clears it, so a later
     * close command (7) from the same popup no longer finishes the activity.
     */
    DownloadResPopup updatePopup;
    /**
     * Read from the launching intent and forwarded only when a row cell is tapped.
     */
    String targetUid;
    /**
     * Set by showPetNameDialog and read by setPetName and onAdoptResult, so the naming dialog must
     * run before either of them.
     */
    UserPetInfo selectedPet;
    String petName;
    /**
     * Request tags that onCommandCompleted switches on to route each API reply.
     */
    final int TAG_PET_LIST = 1;
    final int TAG_SYNC_PURCHASE = 2;
    final int TAG_SET_PET_NAME = 3;
    /**
     * Passed to both InAppBilling.init and InAppBilling.close; the two calls must use the same
     * value.
     */
    final int storeKey = 2031171512;

    /**
     * Filled by setupPetList in server order, keeping only ids found in RawDataCache; the adapter
     * reads it two entries per row.
     */
    ArrayList<RawDataPet> pets = new ArrayList<>();
    /**
     * Taken from the pet list reply and used when the header spacer is tapped.
     */
    String linkUrl = null;

    boolean firstResume = true;

    @Override
    protected String getTrackingName() {
        return "펫파크";
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            fetchUserData(true, 191);
        } else {
            updateCookieCount();
        }
    }

    @Override
    protected void onUserDataLoaded(boolean success) {
        super.onUserDataLoaded(success);
        updateCookieCount();

        requestPetList();
    }

    /**
     * Does nothing until setupPetList has created the adapter.
     */
    void refreshAdapter() {
        if (petAdapter != null) {
            petAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the date of the cached pet raw data; the reply reaches onCommandCompleted under
     * TAG_PET_LIST, which hides the progress shown here.
     */
    void requestPetList() {
        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("GetPetInfo"));

        request.addPostBodyVariable("updateDate", "" + RawDataCache.getInstance().getRawDataPetsDate());
        request.setTag(TAG_PET_LIST);
        request.setOnCommandResult(this);
        request.execute();
    }

    /**
     * Returns true only when a gift request was started; onPetListResult runs checkPurchaseState
     * only on false, so one list reply never starts both the gift request and the purchase check.
     */
    boolean handleEventGift(JSONObject jsonResult) {
        JSONObject eventGift = JsonUtil.getJsonObject(jsonResult, "eventGift");
        if (eventGift == null)
            return false;

        return handleSpecialGift(eventGift);
    }

    boolean handleSpecialGift(JSONObject specialData) {
        String eventUid = JsonUtil.getJsonString(specialData, "eventUid");
        // A gift whose eventUid equals the last stored one is skipped. The uid is stored only
        // after a successful reply, so after a failure the same gift is requested again the next
        // time the list loads.
        if (eventUid == null || eventUid.equals(PrefStore.getStrValue(this, "LastSpecialGiftUid", null)) == true)
            return false;

        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("GetSpecialReward"));
        // The gift JSON rides along as request data so the callback can read eventUid back from
        // the request itself.
        request.setData(specialData);
        MyProfile.getInstance().addUserDataSerial(request, 191, false);
        request.addPostBodyVariable("eventUid", eventUid);
        request.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                Dialogs.hideProgress(PetParkActivity.this);

                // 이건 실패해도 다시 호출하지 않음
                if (cmd.getErrorCode() != 0) {
                    Dialogs.showAlertOK(PetParkActivity.this, ((ApiRequest)cmd).getErrorMsg());
                    return;
                }

                JSONObject jsonResult = ((ApiRequest)cmd).getBody();
                // Applying the reply as login data updates the profile and the cookie count before
                // any reward popup opens.
                applyLoginData(jsonResult);
                JSONObject origCmdData = (JSONObject)cmd.getData();
                String eventUid = JsonUtil.getJsonString(origCmdData, "eventUid");
                PrefStore.setStrValue(PetParkActivity.this, "LastSpecialGiftUid", eventUid);

                JSONObject reward = JsonUtil.getJsonObject(jsonResult, "reward");
                if (reward != null) {
                    showRewardPopup(reward);
                }
            }
        });
        request.execute();
        return true;
    }

    /**
     * Needs both stored purchase data and a current product id, and returns silently if either is
     * missing. A product id starting with "cookie_" is sent whole as itemId; one starting with
     * "package" sends neither field; any other loses its first four characters to form petId, so
     * "pet_dog1" sends "dog1".
     */
    void syncPurchase() {
        JSONObject purchaseData = InAppBilling.getInstance().getPurchaseData();
        if (purchaseData == null)
            return;
        String productId = InAppBilling.getInstance().getCurrentProductId();
        if (productId == null)
            return;

        Dialogs.showProgress(this);
        boolean isCookie = productId.startsWith("cookie_");
        String petId = null;
        if (!isCookie && !productId.startsWith("package")) {
            petId = productId.substring(4);
        }

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SyncPurchaseInfo"));
        MyProfile.getInstance().addUserDataSerial(request, 0, false);
        if (petId != null)
            request.addPostBodyVariable("petId", petId);
        if (isCookie)
            request.addPostBodyVariable("itemId", productId);
        // Every key of the purchase data is forwarded as a string post variable next to the ids
        // above.
        for(Iterator<String> it = purchaseData.keys(); it.hasNext();) {
            String key = it.next();
            request.addPostBodyVariable(key, JsonUtil.getJsonString(purchaseData, key));
        }
        request.setTag(TAG_SYNC_PURCHASE);
        request.setOnCommandResult(this);
        request.execute();
    }

    void setPetName(String name) {
        // The name is also attached as request data, which is what onAdoptResult uses for the
        // local rename.
        petName = name;

        Dialogs.showProgress(this);
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(request, 1, false);
        // selectedPet must already be set by showPetNameDialog, or this line fails.
        request.addPostBodyVariable("petUid", selectedPet.getObjId());
        request.addPostBodyVariable("name", name);
        request.setData(name);
        request.setTag(TAG_SET_PET_NAME);
        request.setOnCommandResult(this);
        request.execute();
    }

    /**
     * Used by the reward popup's command 1, with the popup's first parameter passed on as the
     * action id.
     */
    void openPetDetail(String petId, int actionId) {
        Intent intent = new Intent(PetParkActivity.this, PetDetailActivity.class);
        intent.putExtra("petId", petId);
        intent.putExtra("actionId", actionId);

        PetUtils.getProductId(petId);

        startActivity(intent);
    }

    /**
     * Command 1 from the popup opens a pet's detail screen; command 7 reloads the pet list.
     */
    void showRewardPopup(JSONObject rewardInfo) {
        RewardPopup popup = new RewardPopup(this, popupController, rewardInfo, false);
        popup.setUiCommandListener(new UICommandListener() {
            @Override
            public void onUICommand(int nCommand, Object data, int nParam1, int nParam2) {
                switch (nCommand) {
                    case 1: {
                        final String petId = (String) data;
                        openPetDetail(petId, nParam1);
                        break;
                    }
                    case 7:
                        requestPetList();
                        break;
                }
            }
        });
        popup.show();
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        // Replies can arrive after the screen is gone, and nothing on it is touched then.
        if (destroyed)
            return;

        Dialogs.hideProgress(this);
        // Once handleApiError reports true, no tag-specific handler runs.
        if (handleApiError((ApiRequest)cmd))
            return;
        switch (cmd.getTag()) {
            case TAG_SYNC_PURCHASE:
                onPurchaseResult((ApiRequest)cmd);
                break;
            case TAG_SET_PET_NAME:
                onAdoptResult((ApiRequest)cmd);
                break;
            case TAG_PET_LIST:
                onPetListResult((ApiRequest)cmd);
                break;
        }
    }

    /**
     * Cancelling leaves the pet unnamed; the pet can be offered again the next time a consume
     * succeeds and getUnnamedPetInfo finds it.
     */
    void showPetNameDialog(UserPetInfo petInfo) {
        selectedPet = petInfo;
        Dialogs.showAlertEdit(this, PetUtils.getUnnamedPetAlertMessage(petInfo),
                "", "", getString(R.string.myroom_ui_pet_name),
                new Dialogs.AlertEditListener() {
                    @Override
                    public void onAlertEditResult(int nButtonId, Object data, String text) {
                        setPetName(text);
                    }

                    @Override
                    public void onAlertEditCancelled(int nButtonId, Object data) {
                    }
                });
    }

    void openMyCookie() {
        Intent intent = new Intent(this, MyCookieActivity.class);
        intent.putExtra("hidePetPark", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Both cells carry the RawDataPet set as their tag in initItemContainer.
        switch (view.getId()) {
            case R.id.fl_left_container:
            case R.id.fl_right_container: {
                RawDataPet petData = (RawDataPet) view.getTag();
                openPetDetailFor(petData);
                break;
            }
        }

    }

    void openPetDetailFor(RawDataPet petData) {
        Intent intent = new Intent(PetParkActivity.this, PetDetailActivity.class);
        intent.putExtra("petId", petData.getObjId());
        if (targetUid != null)
            intent.putExtra("targetUid", targetUid);
        startActivity(intent);
    }

    @Override
    public void onEventDispatched(int evtType, Object data) {
        // Event type 4 is the one registered in consumePurchase3, and its data is the Boolean
        // consume result.
        if (evtType == 4) {
            onConsumeResult((Boolean)data);
        }
    }

    /**
     * On success the user names a newly adopted pet if there is one, and otherwise sees a
     * completion alert; on failure the user may retry the consume.
     */
    void onConsumeResult(boolean success) {
        Dialogs.hideProgress(this);
        if (success) {
            UserPetInfo unnamedPet = MyProfile.getPets().getUnnamedPetInfo();
            if (unnamedPet != null) {
                showPetNameDialog(unnamedPet);
            } else {
                Dialogs.showAlertOK(this, getString(R.string.park_alert_consume_completed), null);
            }
        } else {
            Dialogs.showAlertConfirm(this, true, getString(R.string.park_alert_retry_transaction),
                    R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            consumePurchase3();
                        }
                    }, null);
        }
    }

    /**
     * The observer is registered before consuming so the result event cannot be dispatched before
     * it is listened for.
     */
    void consumePurchase3() {
        Dialogs.showProgress(this);
        EventDispatcher.getInstance().registerObserver(4, this);
        InAppBilling.getInstance().consumePurchase(this);
    }

    void onPurchaseResult(ApiRequest cmd) {
        // Error codes 0 and 211 are both handled as synced: the reply is applied and the purchase
        // consumed. Any other code shows the message and then checkPurchaseState runs again, which
        // asks about the purchase once more.
        if (cmd.getErrorCode() == 0 || cmd.getErrorCode() == 211) {
            applyLoginData(cmd.getBody());
            consumePurchase3();
        } else {
            Dialogs.showAlertOK(this, cmd.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkPurchaseState();
                }
            });
        }
    }

    void onAdoptResult(ApiRequest cmd) {
        if (cmd.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, cmd.getErrorMsg());
        } else {
            JSONObject jsonResult = cmd.getBody();
            // A reply without a pets object renames the pet locally and saves the pet list;
            // otherwise the server's data replaces the profile through applyLoginData.
            if (jsonResult == null || JsonUtil.getJsonObject(jsonResult, "pets") == null) {
                selectedPet.renamePet((String)cmd.getData());
                MyProfile.getPets().saveToFile(this, true);
            } else {
                applyLoginData(cmd.getBody());

            }
            Dialogs.showAlertOK(this, getString(R.string.park_alert_adopt_completed));
        }
    }

    /**
     * On error the user can retry the request or leave the screen.
     */
    void onPetListResult(ApiRequest cmd) {
        if (cmd.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, true, cmd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPetList();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            // Sale info is updated before the rows are built, and the list then renders through
            // setupPetList.
            RawDataCache.getInstance().updateSaleInfo(cmd.getBody());
            setupPetList(cmd.getBody());

            String bannerUrl = JsonUtil.getJsonString(cmd.getBody(), "banner");
            linkUrl = JsonUtil.getJsonString(cmd.getBody(), "linkUrl");
            // The banner image is changed only when the reply carries a non-empty URL; linkUrl is
            // replaced either way.
            if (bannerUrl != null && bannerUrl.length() > 0) {
                bannerView.setImageURI(Uri.parse(bannerUrl));
            }

            if (!handleEventGift(cmd.getBody())) {
                checkPurchaseState();
            }
        }

    }

    // ---- ObjResourceListener 구현
    @Override
    public void onObjResourceReady(ObjControlBase objControl) {
        // 이미 화면이 닫혔으면 그냥 종료
        if (destroyed)
            return;

        // parent 의 parent 의 view 들에 데이터를 세팅한다.
        View viewContainer = null;
        // The row cell is the PetControl's grandparent; a detached control makes getParent()
        // return null, and the resulting exception ends the callback.
        try {
            viewContainer = (View)objControl.getParent().getParent();
        } catch (Throwable t) {
            return;
        }
        ObjResource objRes = objControl.getObjResource();
        PetInfo petInfo = (PetInfo)objRes.getObjInfo();
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "onObjResourceReady : " + objControl.getObjId() + "(" + petInfo.getName() + ")");

        // Replaces the loading text that initItemContainer put in the cell.
        ViewAnimationHelper.setTextView(viewContainer, R.id.tv_row_title, petInfo.getName());

        // 이미지 로딩
        String animName = "stand";
        // The stand frame is loaded only to measure its height; if it is missing, the control
        // keeps the fixed position set in initItemContainer.
        Bitmap imgFrame = ObjResourceManager.getInstance().loadPetImage(this, objRes, animName, true);
        if (imgFrame == null)
            return;

        PetControl pc = (PetControl)objControl;
        pc.setFixedPosition(false);

        int pxHeight = imgFrame.getHeight();
        // The image's pixel height is passed through PixelFromDP as if it were dp. If PixelFromDP
        // doubles its input, a 100px frame gives 192 - 200/4 = 142, and a 1080px display gives
        // (1080 - 60) / 2 = 510, so x is 255.
        int posY = DisplayUtil.PixelFromDP(96) - DisplayUtil.PixelFromDP(pxHeight) / 4;
        int pxMargin = (DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(30)) / 2;
        pc.moveObjPosition(new Point(pxMargin / 2, posY), true);
    }

    @Override
    public void onObjResourceFailed(ObjControlBase objControl) {
        // DO nothing
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Without this check the first child could be absent on an empty list.
        if (totalItemCount == 0)
            return;

        View firstItemView = listView.getChildAt(0);
        int firstPosition = listView.getFirstVisiblePosition();
        // Scroll offset, estimated by assuming every row is as tall as the first visible one; it
        // is exact while the header row is the first visible row, since it is then just minus its
        // top.
        int listHeight = firstPosition * firstItemView.getHeight() - firstItemView.getTop();

        int contentHeight = scrollRange;

        int marginTop = statusBarHeight;
        // The action bar sits below the banner and rises as the list scrolls, until it stops under
        // the status bar. With scrollRange 500, status bar 50 and 200 scrolled, the margin is 50 +
        // 250 = 300.
        if (listHeight + statusBarHeight < contentHeight) {
            marginTop += (contentHeight - listHeight - statusBarHeight);
        }
        if (marginTop < statusBarHeight)
            marginTop = statusBarHeight;

        actionBarParams.setMargins(0, marginTop, 0, 0);
        actionBarView.setLayoutParams(actionBarParams);

        // The same numbers give a ratio of 250/500 = 0.5, so alpha is 0.5 and scale 1.25; once
        // scrolled past the range, alpha is 0 and scale 1.5.
        float alpha = (float)(listHeight + statusBarHeight) / (float)contentHeight;
        if (alpha > 1.0f) alpha = 1.0f;
        alpha = 1 - alpha;

        float scale = 1.0f + (0.5f * (1 - alpha));
        bannerView.setAlpha((float) alpha);
        bannerView.setScaleX(scale);
        bannerView.setScaleY(scale);
    }


    void applyLoginData(JSONObject jsonResult) {
        // Every reply that changes the profile comes through here, so the cookie label stays
        // current.
        MyProfile.getInstance().setLoginData(jsonResult, false);
        updateCookieCount();
    }

    void checkPurchaseState() {
        // If billing is not open, this method listens for event type 2, starts init, and re-enters
        // only once the state is Opened. Events while Opening are ignored, and any other state
        // just hides the progress and stops.
        if (InAppBilling.getInstance().getState() != InAppBilling.State.Opened) {
            Dialogs.showProgress(this);
            EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.EventObserver() {
                @Override
                public void onEventDispatched(int evtType, Object data) {
                    InAppBilling.State state = InAppBilling.getInstance().getState();
                    if (state == InAppBilling.State.Opening)
                        return;
                    Dialogs.hideProgress(PetParkActivity.this);
                    EventDispatcher.getInstance().unregisterObserver(2, this);
                    if (state == InAppBilling.State.Opened) {
                        checkPurchaseState();
                    }
                }
            });
            InAppBilling.getInstance().init(this, InAppBilling.Store.Google, storeKey);
        } else {
            // With no pending purchase, or after the user chose to finish later, the flow goes on
            // to resource downloads.
            if (skipIncomplete || InAppBilling.getInstance().getPurchaseData() == null) {
                checkResourceUpdate();
                return;
            }

            // A "complete" extra syncs at once and is removed, so it acts only once per launching
            // intent.
            boolean bComplete = getIntent().getBooleanExtra("complete", false);
            if (bComplete) {
                getIntent().removeExtra("complete");
                syncPurchase();
            } else {
                Dialogs.showAlertConfirm(this, true, getString(R.string.park_alert_has_incomplete_transaction),
                        R.string.common_button_complete, R.string.common_button_later,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                syncPurchase();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                skipIncomplete = true;
                            }
                        });
            }
        }
    }

    /**
     * Returns true only when the download popup is shown; the guard stays set even when the update
     * list is empty.
     */
    boolean checkResourceUpdate() {
        if (checkingUpdate)
            return false;

        checkingUpdate = true;

        ArrayList<RawDataBase> updateList = ObjResourceManager.getInstance().getUpdateNeededFiles();
        if (updateList.size() == 0)
            return false;

        updatePopup = new DownloadResPopup(this, popupController, updateList);
        updatePopup.setUiCommandListener(new UICommandListener() {
            @Override
            public void onUICommand(int nCommand, Object data, int nParam1, int nParam2) {
                if (nCommand == 7) {
                    if (updatePopup != null) {
                        updatePopup = null;
                        finish();
                    }
                } else if (nCommand == 38) {
                    updatePopup = null;
                    // On success the adapter is refreshed so rows reload pet resources.
                    if (nParam1 == 0) { // success
                        refreshAdapter();
                    } else {
                        // failed
                        Dialogs.showAlertConfirm(PetParkActivity.this, getString(R.string.etc_alert_download_res_failed), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 다시 한번 더
                                        checkingUpdate = false;
                                        if (checkResourceUpdate() == false)
                                            refreshAdapter();
                                    }
                                },
                                null);
                    }
                }
            }
        });
        updatePopup.show();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes billing with the same key used to open it in checkPurchaseState.
        InAppBilling.getInstance().close(storeKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only reads the intent and builds views here; data loading waits for the first onResume.
        targetUid = getIntent().getStringExtra("targetUid");
        setContentView(R.layout.activity_petpark);
        initViews();

    }

    void updateCookieCount() {
        // Shows the profile's cookie count with comma grouping.
        ViewAnimationHelper.setTextView(this, R.id.tv_cookie_count, StringHelper.getCommaNumber(MyProfile.getProfile().getCookieCount()));
    }

    // ------ 초기화 ---------//
    void setupPetList(JSONObject jsonResult) {
        // Row 0 is a header spacer and each later row shows two pets from the pets list.
        petAdapter = new ArrayAdapter<RawDataPet>(this, 0) {
            @Override
            public int getCount() {
                // One header row plus half the pets rounded up: 5 pets give 6/2 + 1 = 4 rows
                // (header, 0–1, 2–3, 4 alone), and no pets gives just the header.
                int nCount = (pets.size() + 1) / 2 + 1;
                return nCount;
            }

            @Override
            public int getItemViewType(int nIndex) {
                if (nIndex == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public View getView(int nIndex, View viewItem, ViewGroup viewGroup) {
                if (nIndex == 0) {
                    if (viewItem == null) {
                        viewItem = new FrameLayout(getContext());
                        View viewSpace = new View(getContext());
                        // Spacer height is scrollRange plus the 54dp action bar height set in
                        // initViews; a tap on it goes to openLinkOrPet.
                        int pxHeight = scrollRange + DisplayUtil.PixelFromDP(54);
                        ((FrameLayout)viewItem).addView(viewSpace, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, pxHeight));
                        viewSpace.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openLinkOrPet();
                            }
                        });
                    }
                    return viewItem;
                }
                if (viewItem == null) {
                    viewItem = inflateView(R.layout.row_petpark_list, viewGroup);
                }
                // Row n holds pets 2(n-1) and 2(n-1)+1, so row 3 shows pets 4 and 5.
                int nRealIndex = (nIndex - 1) * 2;
                RawDataPet petData = pets.get(nRealIndex);
                View viewContainer = viewItem.findViewById(R.id.fl_left_container);
                initItemContainer(viewContainer, petData);
                RawDataPet petRight;
                if (nRealIndex + 1 < pets.size()) {
                    petRight = pets.get(nRealIndex + 1);
                } else
                    petRight = null;
                viewContainer = viewItem.findViewById(R.id.fl_right_container);
                if (petRight != null) {
                    viewContainer.setVisibility(View.VISIBLE);
                    initItemContainer(viewContainer, petRight);
                } else {
                    // INVISIBLE keeps the empty right cell's space in the layout, unlike GONE.
                    viewContainer.setVisibility(View.INVISIBLE);
                }

                // Bottom padding is reused as the vertical gap and left padding for both sides;
                // only the first pet row keeps top padding, so later rows are spaced by one gap.
                int nTop = viewItem.getPaddingBottom();
                int nRight = viewItem.getPaddingLeft();
                if (nIndex == 1)
                    viewItem.setPadding(nRight, nTop, nRight, nTop);
                else
                    viewItem.setPadding(nRight, 0, nRight, nTop);
                return viewItem;
            }
        };

        // Filled after the adapter is created but before it is attached; ids missing from
        // RawDataCache are dropped.
        pets.clear();
        JSONArray ownerPets = JsonUtil.getJsonArray(jsonResult, "pets");

        int nPets = ownerPets.length();
        for (int i = 0; i < nPets; i++) {
            JSONObject jsonPet = JsonUtil.getJsonObject(ownerPets, i);
            String petId = JsonUtil.getJsonString(jsonPet, "id");
            RawDataPet petData = RawDataCache.getInstance().findPetData(petId);
            if (petData != null) {
                // List 에 추가
                pets.add(petData);
            }
        }
        listView.setAdapter(petAdapter);
    }

    void openLinkOrPet() {
        // A link of the form "pet:abc" opens the detail of pet "abc"; anything else is opened as a
        // URL, and an empty link does nothing.
        if (linkUrl == null || linkUrl.length() == 0)
            return;
        if (linkUrl.startsWith("pet:") == true) {
            String petId = linkUrl.substring(4);
            Intent intent = new Intent(this, PetDetailActivity.class);
            intent.putExtra("petId", petId);
            startActivity(intent);
        } else {
            openUrl(linkUrl);
        }
    }


    void initViews() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bannerView = findViewById(R.id.iv_banner);
        // The banner height drives scrollRange below, which the header spacer and the scroll fade
        // both depend on.
        float nBannerHeight = AppState.getInstance().VpToPixel(354);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)nBannerHeight);
        bannerView.setLayoutParams(params);

        actionBarView = findViewById(R.id.fl_action_bar);
        // Created here and applied on every onScroll call to move the action bar.
        actionBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.PixelFromDP(54));

        statusBarHeight = DisplayUtil.getStatusBarHeight();
        scrollRange = (int)nBannerHeight - statusBarHeight;
        listView = (ListView)findViewById(R.id.list_view);
        listView.setOnScrollListener(this);

        updateCookieCount();

        findViewById(R.id.tv_cookie_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyCookie();
            }
        });

    }

    /**
     * Every tag, label and control is reset because list rows are recycled and may still show
     * another pet. The cell is shown with loading text until the pet resource loads and
     * onObjResourceReady fills in the name.
     */
    void initItemContainer(View viewItem, RawDataPet petData) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "initItemContainer : " + petData.getObjId());

        View viewContainer = viewItem;
        viewContainer.setTag(petData);
        viewContainer.setOnClickListener(this);

        int nHeart = petData.getHeartCnt();
        boolean bHeart = nHeart > 0;

        ViewAnimationHelper.setTextView(viewContainer, R.id.tv_row_title, getString(R.string.common_ui_loading));
        boolean bLimitTime = petData.isLimit();

        viewContainer.findViewById(R.id.iv_pet_tag_limited).setVisibility(bLimitTime ? View.VISIBLE : View.GONE);

        boolean bSpecial = petData.isSpecial();
        boolean bHot = petData.isHot();

        // special 이 hot 보다 우선
        viewContainer.findViewById(R.id.iv_pet_tag_special).setVisibility(bSpecial ? View.VISIBLE : View.GONE);
        // A pet that is both special and hot shows only the special tag.
        viewContainer.findViewById(R.id.iv_pet_tag_hot).setVisibility(!bSpecial && bHot ? View.VISIBLE : View.GONE);

        boolean bNew = petData.isNew();
        viewContainer.findViewById(R.id.tv_pet_tag_new).setVisibility(bNew ? View.VISIBLE : View.GONE);
        // The short line appears only when the new and limited tags are both visible.
        viewContainer.findViewById(R.id.view_short_line).setVisibility(bNew && bLimitTime ? View.VISIBLE : View.GONE);

        // heart, event pet 처리
        boolean bEvent = bHeart ? false : petData.isEvent();

        viewContainer.findViewById(R.id.iv_event_tag).setVisibility(bEvent ? View.VISIBLE : View.GONE);
        ImageView img = (ImageView)viewContainer.findViewById(R.id.iv_heart_pet);
        img.setVisibility(bHeart ? View.VISIBLE : View.GONE);
        if (bHeart) {
            AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
            anim.start();
        }

        // 쿠키가격
        if (!bHeart && !petData.isPaid() && petData.getSocialPoint() <= 0) {
            int cookieCost = petData.getCookieCost();
            ViewAnimationHelper.setTextView(viewContainer, R.id.tv_cookie_cost, cookieCost > 0 ? String.format("%s", StringHelper.getCommaNumber(cookieCost)) : "");
            viewContainer.findViewById(R.id.tv_cookie_cost).setVisibility(View.VISIBLE);
        } else {
            viewContainer.findViewById(R.id.tv_cookie_cost).setVisibility(View.GONE);
        }
        
        PetControl leftControl = viewContainer.findViewById(R.id.pet_control);
        // Cleared first so a recycled control drops the previous pet; it stays at a fixed position
        // until onObjResourceReady switches that off and moves it.
        leftControl.clearAll(true);
        leftControl.setObjResourceEvent(this);
        leftControl.setCanMove(false);
        leftControl.setFixedPosition(true);
        leftControl.setIgnorePositionOffset(false);
        leftControl.setTouchable(false);
        leftControl.setNeedCache(false);
        leftControl.setResInfo("pet", petData.getObjId());

        ImageView animTag = viewContainer.findViewById(R.id.iv_tag_anim);
        // The animated tag follows the same rule as the static ones, with special winning over
        // hot.
        if (bHot || bSpecial) {
            animTag.setVisibility(View.VISIBLE);
            try {
                if (bSpecial)
                    animTag.setImageResource(R.drawable.tag_speical_anim);
                else
                    animTag.setImageResource(R.drawable.tag_hot_anim);
            } catch (Throwable t) {

            }
            AnimationDrawable anim = (AnimationDrawable) animTag.getDrawable();
            if (anim != null) {
                anim.start();
            }
        } else {
            animTag.setVisibility(View.GONE);
        }
    }



    @Override
    public void onUICommand(int nCommand, Object data, int nParam1, int nParam2) {
        if (nCommand == 1) {
            final String petId = (String) data;
            openPetDetailById(petId, nParam1);
        }
    }

    void openPetDetailById(final String petId, int actionId) {
        Intent intent = new Intent(this, PetDetailActivity.class);
        intent.putExtra("petId", petId);
        intent.putExtra("actionId", actionId);
        startActivity(intent);
    }

}

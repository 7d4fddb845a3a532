/*
 * Runs a popup where the user picks one of several pets, given as a comma-separated id extra, and
 * adopts it either by a store purchase or with in-game currency. On resume, checkPurchaseState
 * drives a loading chain: server sale info from GetPetInfo, then store prices through an
 * InAppBilling session, which builds the pager and finally calls startAdoptCheck. A pet page
 * click, arriving directly or as event 98, loads that pet's data into shared fields, and both
 * payment paths pass through CheckServer before SyncPurchaseInfo is sent. After the server
 * confirms, any held store purchase is consumed, the user may be asked to name an unnamed pet, and
 * the pet is placed at home. Results arrive through EventDispatcher ids and ApiRequest tags, and
 * observers for ids 2, 3 and 4 are registered when their step starts.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.l_2;
import androidx.viewpager.widget.ViewPager;

import com.qualavik.mylittlepet.billing.InAppBilling;
import com.qualavik.mylittlepet.data.IdObject;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.popup.NewPetBadgePopup;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.EditTextDialog;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.NoActionDialog;
import com.facebook.appevents.AppEventsLogger;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.Logger;
import util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The activity is its own EventDispatcher observer, click listener for pet pages, ApiRequest
 * result listener, and UI command target handed to NoActionDialog.
 */
public class AdoptPopupActivity extends BaseActivity implements EventDispatcher.EventObserver, View.OnClickListener, Command.CommandListener, UICommandListener
{
    /**
     * Tag of the GetPetInfo request, and also the request code passed to requestPurchase.
     */
    final int codeFour = 4;

    /**
     * Every split of this string must give the same order, because page index, road state
     * character and product id are matched by position.
     */
    String petIds;
    String roadState;
    /**
     * First holds the unnamed pet found by promptUnnamedPet, then the pet whose badges and room
     * are shown after renaming.
     */
    UserPetInfo selectedPet;
    ViewPager pager;

    /**
     * petInfo, rawDataPet and petId are set together in onClick, and every cost and purchase
     * method reads them.
     */
    PetInfo petInfo;
    RawDataPet rawDataPet;
    String petId;
    /**
     * Server time taken on the first SyncPurchaseInfo attempt and reused as orderId on retries; 0
     * means no order has started.
     */
    long orderTime;
    /**
     * Chosen by startPurchase and read only after CheckServer succeeds, to pick the store path or
     * the currency path.
     */
    boolean useInApp;

    /**
     * Kept so the retry button in onPetNameResult can resend the same name.
     */
    String newPetName;
    /**
     * Server error message held while a store purchase is consumed; onConsumeDone shows it in
     * place of the naming prompt.
     */
    String pendingError;
    /**
     * checkPurchaseState stops the loading chain when this is true.
     */
    boolean finished;
    /**
     * Set once GetPetInfo succeeds, so later checkPurchaseState calls go straight to the price
     * check.
     */
    boolean saleInfoLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_mission_adopt);
        this.petIds = getIntent().getStringExtra("pets");
        this.roadState = getIntent().getStringExtra("state");

        // Only views are wired here; data loading waits for checkPurchaseState in onResume.
        J();

        // These four stay registered for the activity's life and are removed in onDestroy, unlike
        // ids 2, 3 and 4, which are registered around single steps.
        EventDispatcher.getInstance().registerObserver(5, this);
        EventDispatcher.getInstance().registerObserver(25, this);
        EventDispatcher.getInstance().registerObserver(82, this);
        EventDispatcher.getInstance().registerObserver(98, this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventDispatcher.getInstance().unregisterObserver(5, this);
        EventDispatcher.getInstance().unregisterObserver(25, this);
        EventDispatcher.getInstance().unregisterObserver(82, this);
        EventDispatcher.getInstance().unregisterObserver(98, this);

        // Ends the store session opened under billingId by queryItemPrice or startInAppRequest.
        InAppBilling.getInstance().close(this.billingId);
    }

    /**
     * One page per pet id; count and items are recomputed by splitting petIds on each call, so the
     * string must not change while the pager shows it.
     */
    private class AdoptPagerAdapter extends l_2
    {
        public AdoptPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            String[] pets = petIds.split(",");
            return pets.length;
        }

        @Override
        public Fragment getItem(int i)
        {
            String[] pets = petIds.split(",");
            String petId = pets[i];
            String productId = PetUtils.getProductId(petId);
            String state = MyProfile.getProfile().getRoadProc().getState();
            // The road state string is aligned to the end of the id list: ids "a,b,c" with state
            // "01" give diff 1, so page 0 gets false, page 1 reads '0' and gets false, page 2
            // reads '1' and gets true.
            int diff = getCount() - state.length();

            if(i < diff)
            {
                // Pets that sit before the start of the state string always get false.
                return PetRewardFragment.newInstance(false, petId, InAppBilling.getInstance().getItemPrice(productId));
            }
            else
            {
                char ch = state.charAt(i - diff);
                return PetRewardFragment.newInstance(ch == '1', petId, InAppBilling.getInstance().getItemPrice(productId));
            }
        }
    }

    private void J()
    {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        String names = ObjResourceManager.getInstance().getPetNames(this.petIds);
        // Appends the suffix StringHelper.getBottomLetterEulRul returns for the joined names
        // before they are formatted into the message.
        names += StringHelper.getBottomLetterEulRul(names);
        String msg = getResources().getString(R.string.mission_adopt_message, names);
        ((TextView)findViewById(R.id.tv_message)).setText(msg);

        pager = (ViewPager)findViewById(R.id.view_pager);
        // With clipToPadding off, the 25 dp side padding and 12 dp page margin let neighbouring
        // pages show at the edges.
        pager.setPadding(DisplayUtil.PixelFromDP(25.0f), 0, DisplayUtil.PixelFromDP(25.0f), DisplayUtil.PixelFromDP(20.0f));
        pager.setClipToPadding(false);
        pager.setPageMargin(DisplayUtil.PixelFromDP(12.0f));
    }

    @Override
    protected String getTrackingName()
    {
        return "AdoptPopupActivity";
    }

    @Override
    public void onClick(View v)
    {
        // The view's tag must hold a pet id string, or the cast fails; event 98 also lands here
        // with its view as the param.
        petId = (String) v.getTag();
        rawDataPet = RawDataCache.getInstance().findPetData(petId);
        objResource = ObjResourceManager.getInstance().loadObjResource(this, "pet", petId);
        petInfo = (PetInfo) objResource.getObjInfo();
        // Only general actions count toward the owned-action numbers used for pricing.
        actions = objResource.getActionsByType(ObjAction.ActionType.General);

        // The money button goes to the store purchase; any other clicked view takes the currency
        // cost check.
        if (v.getId() == R.id.btn_money)
        {
            onMoneyClick(true);
        }
        else
        {
            checkAdoptCost(false, true);
        }
    }

    /**
     * Guards run in order: an unnamed pet blocks adoption with a prompt to open the room, a
     * currency shortfall opens NoActionDialog, and only otherwise a cost confirmation leads to
     * startPurchase(false).
     */
    void checkAdoptCost(boolean inApp, boolean allowCookie)
    {
        if (allowCookie && MyProfile.getPets().getUnnamedPetInfo() != null)
        {
            Dialogs.showAlertConfirm(AdoptPopupActivity.this, true, getString(R.string.pet_alert_has_no_name_pet),
                    R.string.pet_button_check_my_room, R.string.common_button_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            goToMyRoom(null);
                        }
                    }, null);
        }
        else if (getCookieShortage() > 0)
        {
            // The shortfall is measured against getCookieDiscount, which equals the social
            // discount, not the full cookie cost.
            new NoActionDialog(this, this.popupController, objResource, this).show();
        }
        else
        {
            String textCost, textRemain, msg;
            // Worked example: cookie cost 100, four general actions, one owned gives social
            // discount 100*3/4 = 75, netCost 25, textCost "25" and textRemain "75".
            int actionTotal = getOwnedActionCount(true);
            int netCost = getNetCookieCost();

            textCost = StringHelper.getCommaNumber(netCost);
            textRemain = StringHelper.getCommaNumber(rawDataPet.getCookieCost() - netCost);
            // The message is chosen in order: remaining amount zero, pet already owned, no actions
            // owned, then the general text with both amounts.
            if(rawDataPet.getCookieCost() - netCost == 0)
            {
                msg = getString(R.string.pet_alert_confirm_buy_with_cookie_full);
            }
            else if (MyProfile.getPets().hasPetId(petId))
            {
                String petName = petInfo.getName();
                String s2 = StringHelper.getBottomLetterEunNun(petName);
                msg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_mine), petName, s2, textRemain);
            }
            else if(actionTotal == 0)
            {
                msg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie_empty), textRemain);
            }
            else
            {
                msg = String.format(getString(R.string.pet_alert_confirm_buy_with_cookie), actionTotal, textCost, textRemain);
            }

            Dialogs.showAlertConfirm(AdoptPopupActivity.this, true, msg, R.string.common_button_ok, R.string.common_button_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Confirming starts the currency path: CheckServer, then SyncPurchaseInfo with
                    // type H, S or C.
                    startPurchase(false);
                }
            }, null);
        }
    }

    @Override
    public void onEventDispatched(int eventId, Object param)
    {
        // Cases 3 and 4 fire only after startInAppRequest or consumePendingPurchase has registered
        // this activity for them.
        switch(eventId)
        {
        case 98:
            onClick((View)param);
            break;

        case 5:
            onInventoryResult((Boolean)param);
            break;

        case 82:
            // Event 82 reruns the adopt check with the same arguments checkPurchaseState uses once
            // all prices are known.
            startAdoptCheck(true, 191);
            break;

        case 3:
            onInAppPurchaseResult((Boolean)param);
            break;

        case 4:
            onInAppConsumeResult((Boolean)param);
            break;
        }
    }

    @Override
    public void onCommandCompleted(Command command)
    {
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-commandCompleted");
        }
        // Progress is hidden before anything else, so every result and error path leaves the
        // screen usable; handleApiError, from the base class, may end handling here.
        Dialogs.hideProgress(this);

        if (handleApiError((ApiRequest)command)) return;

        // Tag 1 comes from sendBuyPetRequest, 4 from requestPetInfo and 3 from requestPetRename.
        switch (command.getTag())
        {
        case codeOne:
            {
                handleAdoptResult((ApiRequest)command);
            }
            break;

        case codeFour:
            {
                onSaleInfoResult((ApiRequest)command);
            }
            break;

        case 3:
            onPetNameResult((ApiRequest)command);
            break;
        }
    }

    void onSaleInfoResult(ApiRequest request)
    {
        // Failing to load sale info closes the popup once the user dismisses the alert.
        if (request.getErrorCode() != 0)
        {
            Dialogs.showAlertOK(this, request.getErrorMsg(), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
            return;
        }
        // The flag is set before checkPurchaseState so the chain moves on to the store prices.
        saleInfoLoaded = true;
        RawDataCache.getInstance().updateSaleInfo(request.getBody());
        checkPurchaseState();
    }

    void handleAdoptResult(ApiRequest request)
    {
        if (request.getErrorCode() != 0)
        {
            // Error 211 still consumes the held store purchase, carrying the message so it is
            // shown after the consume in place of the naming prompt.
            if (request.getErrorCode() == 211)
            {
                consumePendingPurchase(request.getErrorMsg());
            }
            else
            {
                Dialogs.showAlertConfirm(this, true, request.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Retry resends with whatever purchase data billing holds at that moment;
                        // when it holds none, the request is rebuilt as a currency purchase from
                        // rawDataPet.
                        sendBuyPetRequest(InAppBilling.getInstance().getPurchaseData());
                    }
                }, null);
            }
            return;
        }
        // The profile is refreshed from the response first; the consume step then reaches
        // promptUnnamedPet, which reads pets from that profile.
        applyLoginData(request.getBody());
        consumePendingPurchase(null);

        // Request data is set only in the type C branch of sendBuyPetRequest, holding the pet's
        // cookie cost, so only cookie purchases are tracked here.
        Integer cookieUse = (Integer)request.getData();
        if(cookieUse != null)
        {
            // 결제-쿠키 구매 사용자 이벤트
            AppState.getInstance().trackCookieEvent("pet", cookieUse);
        }
    }

    /**
     * Handles the CheckServer response; on success it continues into startInAppRequest, which
     * branches on useInApp.
     */
    class CheckServerCallback implements Command.CommandListener
    {
        @Override
        public void onCommandCompleted(Command command)
        {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-checkServer");
            Dialogs.hideProgress(AdoptPopupActivity.this);

            ApiRequest request = (ApiRequest) command;
            if (handleApiError(request))
                return;

            // A non-zero error that handleApiError did not take is shown, and the purchase stops
            // here.
            if (command.getErrorCode() != 0)
            {
                Dialogs.showAlertOK(AdoptPopupActivity.this, request.getErrorMsg());
                return;
            }

            startInAppRequest();
        }
    }

    void checkServer()
    {
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-checkServer");
        }
        // Every purchase starts with this server check; CheckServerCallback hides the progress
        // dialog.
        Dialogs.showProgress(this);

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("CheckServer"));
        request.setOnCommandResult(new CheckServerCallback());
        request.execute();
    }

    void onInAppConsumeResult(boolean success)
    {
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_IAB, "handleInAppConsumeResult");
        }
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-consumePurchaseItem");
        }
        Dialogs.hideProgress(this);

        // One-shot observer: removed on the first consume result, and consumePendingPurchase
        // registers it again for each consume.
        EventDispatcher.getInstance().unregisterObserver(4, this);

        if (success)
        {
            onConsumeDone();
        }
        else
        {
            // On failure, retry reruns the consume with the held error message, and exit closes
            // the popup.
            Dialogs.showAlertConfirm(this, true, getString(R.string.common_alert_error_userinfo), R.string.common_button_retry, R.string.common_button_exit, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    consumePendingPurchase(pendingError);
                }
            }, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
        }
    }

    void onConsumeDone()
    {
        // Cleared so the next purchase takes a fresh server time as its order id.
        orderTime = 0L;

        if(pendingError != null)
        {
            Dialogs.showAlertOK(this, pendingError);
            pendingError = null;
        }
        else
        {
            promptUnnamedPet();
        }
    }

    void promptUnnamedPet()
    {
        // Naming and the success flow run only when the profile has an unnamed pet; otherwise
        // nothing more happens after the purchase.
        selectedPet = MyProfile.getPets().getUnnamedPetInfo();
        if (selectedPet == null)
            return;

        // Names are capped at 8 characters; cancelling leaves the pet unnamed and onAdoptSuccess
        // is not reached.
        EditTextDialog.setMaxTextLength(8);
        Dialogs.showAlertEdit(this, getString(R.string.pet_alert_name_new_pet), "", "", getString(R.string.myroom_ui_pet_name), new Dialogs.AlertEditListener()
        {
            @Override
            public void onAlertEditResult(int which, Object param, String text)
            {
                requestPetRename(text);
            }

            @Override
            public void onAlertEditCancelled(int which, Object param)
            {

            }
        });
    }

    void onInAppPurchaseResult(boolean success)
    {
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-handleInAppPurchaseResult");
        }
        Dialogs.hideProgress(this);

        // Same one-shot pattern as the consume observer; startInAppRequest registers it before
        // each purchase.
        EventDispatcher.getInstance().unregisterObserver(3, this);

        if (success)
        {
            JSONObject json = InAppBilling.getInstance().getPurchaseData();
            // A reported success without purchase data returns quietly, with progress already
            // hidden.
            if (json == null)
            {
                return;
            }
            sendBuyPetRequest(json);
        }
    }

    void onPetNameResult(ApiRequest request)
    {
        if (request.getErrorCode() != 0)
        {
            Dialogs.showAlertConfirm(AdoptPopupActivity.this, true, request.getErrorMsg(),
                    R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestPetRename(newPetName);
                        }
                    }, null);
            return;
        }
        JSONObject body = request.getBody();
        // Without a "pets" object the rename is applied locally from the request data and saved;
        // with one, the whole profile is replaced, so selectedPet is looked up again by uid in the
        // refreshed pets.
        if (body == null || JsonUtil.getJsonObject(body, "pets") == null)
        {
            selectedPet.renamePet((String) request.getData());
            MyProfile.getPets().saveToFile(this, true);
        }
        else
        {
            applyLoginData(request.getBody());
            selectedPet = MyProfile.getPets().findMyPetInfoFromPetUid(selectedPet.getObjId());
        }

        onAdoptSuccess();
    }

    void onAdoptSuccess()
    {
        markPetAtHome();

        // Five or fewer badges for this pet open the badge popup; more show the default room name
        // with a button that opens the room on the new pet.
        int myBadgeCount = MyProfile.getPets().getMyBadgeCount(selectedPet.getPetId());
        if(myBadgeCount <= 5)
        {
            // 마이룸에서 뱃지를 획득하세요.
            new NewPetBadgePopup(this, this.popupController, selectedPet.getPetId(), selectedPet.getObjId(), false).show();
        }
        else
        {
            // 방 이름 표시, 방으로 이동
            String roomName = MyProfile.getRooms().getDefaultRoomInfo().getRoomName();
            String msg = String.format(getString(R.string.pet_alert_adopt_finished), roomName);
            Dialogs.showAlertOK(this, true, msg, getString(R.string.popup_ui_goto_see), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    goToMyRoom(selectedPet.getObjId());
                }
            });
        }
    }

    void onInventoryResult(boolean success)
    {
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-handleInventoryResult");
        }
        Dialogs.hideProgress(this);

        if(success)
        {
            // The pager is built only after the store query, because each page receives its
            // product price when it is created.
            setupPager();

            // Analytics for the page shown first; any failure is swallowed so it cannot stop
            // checkPurchaseState below.
            try
            {
                String viewedPetId = petIds.split(",")[pager.getCurrentItem()];
                String productId = PetUtils.getProductId(viewedPetId);
                Bundle params = new Bundle();
                params.putString("fb_content_type", "product");
                params.putString("fb_content_id", viewedPetId);
                params.putString("fb_currency", InAppBilling.getInstance().getItemPriceCurrency(productId));

                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("fb_mobile_content_view", InAppBilling.getInstance().getItemPriceDouble(productId), params);
            }
            catch (Throwable t)
            {
            }
        }

        // Called on failure too, which finds prices still missing and queries the store again.
        checkPurchaseState();
    }

    void checkPurchaseState()
    {
        // Returns while Dialogs reports a dialog showing, so a resume does not restart the chain
        // over an open alert or progress dialog.
        if (this.finished || Dialogs.isShowing(this))
            return;

        if (!saleInfoLoaded)
        {
            requestPetInfo();
        }
        else
        {
            String[] ids = this.petIds.split(",");
            boolean priceOK = true;
            // Every pet's product must have a store price; one missing sends the chain back to the
            // store query.
            for (int i = 0; i < ids.length; i++)
            {
                if (!InAppBilling.getInstance().hasItemPrice(PetUtils.getProductId(ids[i])))
                {
                    priceOK = false;
                    break;
                }
            }

            if (!priceOK)
            {
                queryItemPrice();
            }
            else
            {
                startAdoptCheck(true, 191);
            }
        }
    }

    void queryItemPrice()
    {
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-queryItemPrice");
        }
        Dialogs.showProgress(this);

        // Any earlier session under billingId is closed first, so init starts from a closed
        // session.
        InAppBilling.getInstance().close(this.billingId);
        EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.EventObserver()
        {
            @Override
            public void onEventDispatched(int eventId, Object param)
            {
                // Event 2 can fire while billing is still Opening; the observer stays registered
                // until the state settles on anything else, then removes itself.
                InAppBilling.State state = InAppBilling.getInstance().getState();
                if (state == InAppBilling.State.Opening)
                {
                    return;
                }
                EventDispatcher.getInstance().unregisterObserver(2, this);

                if (state == InAppBilling.State.Opened)
                {
                    ArrayList<String> itemIds = new ArrayList<>();
                    String[] ids = petIds.split(",");
                    for(int i = 0; i < ids.length; i++)
                    {
                        itemIds.add(PetUtils.getProductId(ids[i]));
                    }
                    // The inventory result returns as event 5 and goes to onInventoryResult.
                    InAppBilling.getInstance().queryInventory(itemIds);
                }
                else
                {
                    if (Logger.canLog)
                    {
                        Logger.writeLog(Logger.TAG_LIFECYCLE, "hide-queryItemPrice");
                    }
                    // If billing could not open, the session is closed and checkPurchaseState runs
                    // again, which retries the price query.
                    Dialogs.hideProgress(AdoptPopupActivity.this);
                    InAppBilling.getInstance().close(AdoptPopupActivity.this.billingId);
                    checkPurchaseState();
                }
            }
        });
        InAppBilling.getInstance().init(AdoptPopupActivity.this, InAppBilling.Store.Google, this.billingId);
    }

    void setupPager()
    {
        String[] ids = this.petIds.split(",");
        String state = MyProfile.getProfile().getRoadProc().getState();
        // State "110" with three ids gives diff 0 and opens page 2, the first '0'; when the
        // lengths differ, the pager starts at page 0.
        int selIndex = 0;
        int diff = ids.length - state.length();
        if(diff == 0)
        {
            int findIndex = state.indexOf("0");
            selIndex = findIndex == -1 ? 0 : findIndex;
        }

        pager.setAdapter(new AdoptPagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(selIndex, true);
    }

    void requestPetInfo()
    {
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-requestPetInfo");
        }
        Dialogs.showProgress(this);

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("GetPetInfo"));
        // Sends the date of the cached pet raw data; onSaleInfoResult merges the response body
        // into that cache with updateSaleInfo.
        request.addPostBodyVariable("updateDate", "" + RawDataCache.getInstance().getRawDataPetsDate());
        request.setTag(codeFour);
        request.setOnCommandResult(this);
        request.execute();
    }

    void applyLoginData(JSONObject body)
    {
        MyProfile.getInstance().setLoginData(body, false);
    }

    void startPurchase(boolean inApp)
    {
        // The path is recorded before checkServer, because it is read only after CheckServer
        // succeeds.
        this.useInApp = inApp;
        checkServer();
    }

    void startInAppRequest()
    {
        // The currency path skips billing and goes straight to SyncPurchaseInfo without purchase
        // data.
        if (!this.useInApp)
        {
            sendBuyPetRequest(null);
            return;
        }

        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-callInAppRequest");
        }
        Dialogs.showProgress(this);

        // Registered before billing opens, so the purchase result can reach onInAppPurchaseResult.
        EventDispatcher.getInstance().registerObserver(3, this);
        InAppBilling.getInstance().close(this.billingId);
        EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.EventObserver()
        {
            @Override
            public void onEventDispatched(int eventId, Object param)
            {
                InAppBilling.State s = InAppBilling.getInstance().getState();

                if (s == InAppBilling.State.Opening)
                {
                    return;
                }
                EventDispatcher.getInstance().unregisterObserver(2, this);

                if (s == InAppBilling.State.Opened)
                {
                    // codeFour is the request code; the store result is passed to InAppBilling in
                    // onActivityResult, and this activity waits for it as event 3.
                    InAppBilling.getInstance().requestPurchase(AdoptPopupActivity.this, PetUtils.getProductId(petId), null, codeFour);
                }
                else
                {
                    if (Logger.canLog)
                    {
                        Logger.writeLog(Logger.TAG_LIFECYCLE, "hideProgress-callInAppRequest");
                    }
                    Dialogs.hideProgress(AdoptPopupActivity.this);

                    InAppBilling.getInstance().close(AdoptPopupActivity.this.billingId);
                    // When billing cannot open, the purchase stops here with an alert.
                    Dialogs.showAlertOK(AdoptPopupActivity.this, getString(R.string.pet_alert_error_billing_module));
                }
            }
        });
        InAppBilling.getInstance().init(AdoptPopupActivity.this, InAppBilling.Store.Google, this.billingId);
    }

    void sendBuyPetRequest(JSONObject json)
    {
        // Only the first attempt takes the server time; retries reuse it until onConsumeDone
        // clears it.
        if (orderTime == 0)
        {
            orderTime = ServerTimeUtil.getCurrentServerTime();
        }
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-sendBuyPetRequest");
        }
        Dialogs.showProgress(this);

        pendingError = null;
        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SyncPurchaseInfo"));

        MyProfile.getInstance().addUserDataSerial(request, 0, false);

        boolean hasOrderId = false;
        // The currency type is chosen by the first positive cost field of the pet data: hearts,
        // then social points, else cookies.
        if (json == null)
        {
            if(rawDataPet.getHeartCnt() > 0)
            {
                request.addPostBodyVariable("type", "H");
            }
            else if(rawDataPet.getSocialPoint() > 0)
            {
                request.addPostBodyVariable("type", "S");
            }
            else
            {
                request.addPostBodyVariable("type", "C");
                request.setData(rawDataPet.getCookieCost());
            }
        }

        request.addPostBodyVariable("petId", this.petInfo.getObjId());
        if (json != null)
        {
            // Every field of the store purchase data is copied as a string; if it carries an
            // orderId, that one is sent and the orderTime fallback below is skipped.
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                if ("orderId".equals(key))
                {
                    hasOrderId = true;
                }
                request.addPostBodyVariable(key, JsonUtil.getJsonString(json, key));
            }
        }

        if (!hasOrderId)
        {
            // For a currency purchase this sends the saved server time as the order id, so a retry
            // sends the same value.
            request.addPostBodyVariable("orderId", "" + orderTime);
        }

        request.setTag(codeOne);
        request.setOnCommandResult(this);
        request.execute();
    }

    void requestPetRename(String newName)
    {
        this.newPetName = newName;

        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-sendSetPetNameRequest");
        }
        Dialogs.showProgress(this);

        ApiRequest request = new ApiRequest(this, PetUtils.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(request, 1, false);
        request.addPostBodyVariable("petUid", selectedPet.getObjId());
        request.addPostBodyVariable("name", newName);
        request.setTag(3);
        // The name is stored on the request so a response without pet data can rename selectedPet
        // locally.
        request.setData(newName);
        request.setOnCommandResult(this);
        request.execute();
    }

    void markPetAtHome()
    {
        // Nothing is placed when no pet was selected.
        if (selectedPet == null)
            return;

        selectedPet.setNewAdopted(true);
        // With three or more pets at home, the pet returned by getFirstHomePetInfo(true) is taken
        // out first when one is found, so the new pet takes its place.
        if (MyProfile.getPets().getHomePetCount() >= 3)
        {
            IdObject petInfo = MyProfile.getPets().getFirstHomePetInfo(true);
            if (petInfo != null)
            {
                MyProfile.getPets().setIsPetAtHome(petInfo.getObjId(), false);
            }
        }
        MyProfile.getPets().setIsPetAtHome(selectedPet.getObjId(), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Billing sees the result first; only results it does not handle reach the base class.
        if (InAppBilling.getInstance().handleActivityResult(resultCode, requestCode, data))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume reruns the loading chain, so it carries on after returning from the store
        // dialog, the offerwall or the cookie screen.
        checkPurchaseState();
    }

    protected void openOfferwall()
    {
        Intent intent = new Intent(this, OfferwallActivity.class);
        startActivity(intent);
    }

    void goToMainMenu()
    {
        Intent intent = MainActivity.getMainMenuIntent(this, "petpark");
        // Reached from the incomplete-transaction prompt; opens the main menu on "petpark" with
        // "complete" set.
        intent.putExtra("complete", true);
        startActivity(intent);
    }

    void openMyCookie()
    {
        Intent intent = new Intent(this, MyCookieActivity.class);
        startActivity(intent);
    }

    void goToMyRoom(String newPetUid)
    {
        // With a uid, the room screen receives it as "newPetUid"; the unnamed-pet prompts pass
        // null.
        Intent intent = MainActivity.getMainMenuIntent(this, "myroom");
        if (newPetUid != null)
        {
            intent.putExtra("newPetUid", newPetUid);
        }
        startActivity(intent);
    }

    @Override
    public void onUICommand(int command, Object param, int intParam, int intParam2)
    {
        // Commands sent back by NoActionDialog, which gets this activity as its listener: 3 shows
        // the given text, 18 opens the cookie screen.
        switch (command)
        {
        case 3:
            Dialogs.showAlertOK(this, (String)param);
            break;

        case 12:
            // 오퍼월 실행
            openOfferwall();
            break;

        case 18:
            openMyCookie();
            break;
        }
    }

    void consumePendingPurchase(String errorMsg)
    {
        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_IAB, "consumePurchaseItem Called : " + errorMsg);
        }
        // The message is stored before either branch, so onConsumeDone can show it whether or not
        // a store purchase was held.
        this.pendingError = errorMsg;

        // With no store purchase held, the consume step is skipped and the flow goes on at once.
        if (InAppBilling.getInstance().getPurchaseData() == null)
        {
            if (Logger.canLog)
            {
                Logger.writeLog(Logger.TAG_IAB, "No consume info");
            }
            onConsumeDone();
            return;
        }

        if (Logger.canLog)
        {
            Logger.writeLog(Logger.TAG_LIFECYCLE, "showProgress-consumePurchaseItem");
        }
        Dialogs.showProgress(this);

        EventDispatcher.getInstance().registerObserver(4, this);
        InAppBilling.getInstance().consumePurchase(this);
    }

    int getNetCookieCost()
    {
        // Full cookie cost minus the social discount, e.g. 100 - 75 = 25.
        return getCookieCost() - getSocialDiscount();
    }

    int getCookieCost()
    {
        return rawDataPet.getCookieCost();
    }

    int getOwnedActionCount(boolean allowSocial)
    {
        // For a pet priced in social points, the owned count is the profile's social points
        // instead of owned actions.
        if (rawDataPet.getSocialPoint() > 0)
        {
            return MyProfile.getProfile().getSocialPoint();
        }

        int emptyActionCount = 0;
        int totalActionCount = actions.length;
        for (int i = 0; i < totalActionCount; i++)
        {
            // Counts general actions the profile lacks for this pet; the owned count is the total
            // minus these.
            if (!MyProfile.getActions().hasPetAction(petId, actions[i].getActionId()))
            {
                emptyActionCount++;
            }
        }
        return totalActionCount - emptyActionCount;
    }

    int getCookieShortage()
    {
        int cost = getCookieDiscount();
        int cookieCount = MyProfile.getProfile().getCookieCount();

        // Example: 60 cookies against a discount of 75 gives a shortage of 15; 75 or more gives 0.
        if (cookieCount >= cost)
            return 0;
        else
            return cost - cookieCount;
    }

    int getActionTotal()
    {
        int socialPoint = rawDataPet.getSocialPoint();
        // The divisor of getSocialDiscount: the pet's social point cost when positive, else the
        // number of general actions.
        if (socialPoint > 0)
            return socialPoint;
        else
            return actions.length;
    }

    int getCookieDiscount()
    {
        int cost = getCookieCost();
        int netCost = getNetCookieCost();
        // Works out to getSocialDiscount, since cost - (cost - discount) = discount.
        return cost - netCost;
    }

    // share of the cookie cost for the actions not owned yet
    int getSocialDiscount()
    {
        int cost = rawDataPet.getCookieCost();
        int actionTotal = getActionTotal();
        // Multiplying before dividing keeps integer precision; truncation still applies, e.g. cost
        // 100, three actions, one owned gives 100*2/3 = 66.
        return cost * (actionTotal - getOwnedActionCount(true)) / actionTotal;
    }

    void onMoneyClick(boolean allowCookie)
    {
        // A held store purchase must be finished first; the prompt shown by
        // checkNoPendingTransaction ends this click.
        if (!checkNoPendingTransaction())
            return;

        if (allowCookie && MyProfile.getPets().getUnnamedPetInfo() != null)
        {
            Dialogs.showAlertConfirm(AdoptPopupActivity.this, true, getString(R.string.pet_alert_has_no_name_pet),
                    R.string.pet_button_check_my_room, R.string.common_button_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            goToMyRoom(null);
                        }
                    }, null);
        }
        else
        {
            // Store path: CheckServer, then billing init and requestPurchase for the current pet's
            // product.
            startPurchase(true);
        }
    }

    boolean checkNoPendingTransaction()
    {
        JSONObject json = InAppBilling.getInstance().getPurchaseData();
        // Purchase data still held by billing means an earlier purchase was not consumed; the user
        // is offered the main menu, and false stops the new purchase.
        if (json != null)
        {
            Dialogs.showAlertConfirm(this, true, getString(R.string.park_alert_has_incomplete_transaction), R.string.common_button_complete, R.string.common_button_later, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    goToMainMenu();
                }
            }, null);
            return false;
        }
        return true;
    }

    /**
     * Identifies this activity's session in every InAppBilling init and close call.
     */
    final int billingId = 164674091;

    /**
     * Tag of the SyncPurchaseInfo request, routed to handleAdoptResult.
     */
    final int codeOne = 1;
    final int codeThree = 3;
    /**
     * Loaded in onClick for the clicked pet; NoActionDialog receives it too.
     */
    ObjResource objResource;
    /**
     * General actions of the clicked pet, counted by getOwnedActionCount and getActionTotal.
     */
    ObjAction[] actions;
}

/*
 * A cookie store screen that lists cookie items and discounted pet packages from RawDataCache,
 * buys them through InAppBilling, and offers rewarded video ads with a cooldown. On the first
 * resume, GetPetInfo is fetched. Its success caches sale info and opens billing. An observer on
 * event 2 then queries store prices, and event 5 writes those prices back into the cached items
 * before the lists are rebuilt. A purchase runs in order: requestPurchase, then event 3 triggers a
 * server sync, then a consume, then event 4 shows the result. The fields pendingItem and
 * purchasing carry state between these asynchronous steps.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.ads.AdColonyAd;
import com.qualavik.mylittlepet.ads.AdNetwork;
import com.qualavik.mylittlepet.ads.TapjoyAd;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.billing.InAppBilling;
import com.qualavik.mylittlepet.data.CookieInfo;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.PackageItemInfo;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AchievementManager;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import util.DisplayUtil;
import util.Dialogs;
import util.JsonUtil;
import util.StringHelper;
import util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Receives results from three sources: ApiRequest completions through onCommandCompleted,
 * EventDispatcher events through onEventDispatched, and video ad outcomes through onVideoAdResult.
 * All three drive the same activity fields, so their order matters.
 */
public class MyCookieActivity extends BaseActivity
        implements Command.CommandListener, EventDispatcher.EventObserver, AdNetwork.VideoAdListener
{
    /**
     * Set to true only when GetPetInfo succeeds. onResume reads it to choose between the full path
     * (fetch pet info, then start billing) and just reloading user data.
     */
    boolean saleInfoLoaded;
    LinearLayout packageList;
    LinearLayout cookieList;
    /**
     * Holds either a CookieInfo or a PackageItemInfo. The purchase methods set it, and the
     * observer, syncPurchase and onPurchaseResult read it. These use instanceof checks or casts,
     * so any other type would fail the cast. When it is null, onPurchaseResult goes to the
     * unnamed-pet prompt.
     */
    Object pendingItem;

    /**
     * Set by showPetNameDialog before the rename request is sent. onPetNameResult either renames
     * it in place or swaps it for the entry found by uid in the reloaded data.
     */
    UserPetInfo selectedPet;
    String newPetName;
    /**
     * True from the moment requestPurchase is issued until onBillingReady. While it is true,
     * onResume returns early, so coming back from the store's purchase screen does not start a
     * refetch.
     */
    boolean purchasing;
    /**
     * The one pending 200 ms delayed command that redraws the video ad cooldown. scheduleRefresh
     * replaces it and cancelRefresh clears it.
     */
    DelayedCommand refreshTimer;
    /**
     * The ad network currently playing, taken from adProviders. onActivityResult, onPause and
     * onResume forward to it while it is non-null.
     */
    AdNetwork adProvider;
    /**
     * Assigned only in createPackageHeader. Until the package section has been built,
     * updatePackageRemainTime does nothing.
     */
    View packageHeaderView;

    /**
     * These tags are set on each ApiRequest and read back in onCommandCompleted to route the
     * response to its handler.
     */
    final int TAG_SYNC_PURCHASE = 1;
    final int TAG_RENAME_PET = 2;
    final int TAG_PET_INFO = 3;

    /**
     * The same request code goes to every init and close call on InAppBilling, so a close always
     * targets the connection this screen opened.
     */
    final int BILLING_REQUEST_CODE = -1118601601;

    /**
     * Keyed by the strings "tapjoy" and "adcolony". These are the same keys that playVideoAd
     * receives from the buttons and that updateVideoAdLayer searches for in
     * RawDataCache.getVideoAds().
     */
    HashMap<String, AdNetwork> adProviders = new HashMap<String, AdNetwork>();

    // 도그쿠키 구매
    void purchaseCookie(CookieInfo cookie)
    {
        // Refuses to start a new purchase while billing still holds receipt data from an earlier
        // one. In that case the user is offered the main menu instead.
        if (! checkNoPendingTransaction()) return;

        pendingItem = cookie;

        Dialogs.showProgress(this);
        // Closes any open billing connection first, so init always starts from a fresh connection.
        // The observer is registered before init so it cannot miss the state change that init
        // triggers.
        InAppBilling.getInstance().close(BILLING_REQUEST_CODE);

        // Ignores every event while the state is still Opening, then unregisters itself. It
        // therefore acts once per init, with either Opened or a failure state.
        EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.EventObserver() {
            @Override
            public void onEventDispatched(int eventType, Object data) {
                InAppBilling.State state = InAppBilling.getInstance().getState();
                if (state == InAppBilling.State.Opening) return;
                EventDispatcher.getInstance().unregisterObserver(2, this);

                if (state == InAppBilling.State.Opened) {
                    // Set before requestPurchase, because the store purchase screen pauses this
                    // activity and onResume must not reload data while the purchase is in flight.
                    purchasing = true;
                    InAppBilling.getInstance().requestPurchase(MyCookieActivity.this, ((CookieInfo)pendingItem).getItemId(), null, 4);
                }
                else {
                    Dialogs.hideProgress(MyCookieActivity.this);
                    InAppBilling.getInstance().close(BILLING_REQUEST_CODE);
                    // On a failed connection the spinner is removed and the connection closed, so
                    // a later tap can retry from a clean state.
                    Dialogs.showAlertOK(MyCookieActivity.this, getString(R.string.pet_alert_error_billing_module));
                }
            }
        }
        );
        InAppBilling.getInstance().init(MyCookieActivity.this, InAppBilling.Store.Google, BILLING_REQUEST_CODE);
    }

    // 번들 구매
    void purchasePackage(PackageItemInfo item)
    {
        // Follows the same connect-then-purchase sequence as purchaseCookie. Only the cast on
        // pendingItem differs, so pendingItem must still be a PackageItemInfo when the observer
        // fires.
        if (! checkNoPendingTransaction()) return;

        pendingItem = item;

        Dialogs.showProgress(this);
        InAppBilling.getInstance().close(BILLING_REQUEST_CODE);

        EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.EventObserver() {
                @Override
                public void onEventDispatched(int eventType, Object data) {
                    InAppBilling.State state = InAppBilling.getInstance().getState();
                    if (state == InAppBilling.State.Opening) return;
                    EventDispatcher.getInstance().unregisterObserver(2, this);

                    if (state == InAppBilling.State.Opened) {
                        purchasing = true;
                        InAppBilling.getInstance().requestPurchase(MyCookieActivity.this, ((PackageItemInfo)pendingItem).getItemId(), null, 4);
                    }
                    else {
                        Dialogs.hideProgress(MyCookieActivity.this);
                        InAppBilling.getInstance().close(BILLING_REQUEST_CODE);
                        Dialogs.showAlertOK(MyCookieActivity.this, getString(R.string.pet_alert_error_billing_module));
                    }
                }
            }
        );
        InAppBilling.getInstance().init(MyCookieActivity.this, InAppBilling.Store.Google, BILLING_REQUEST_CODE);
    }

    /**
     * Builds one SKU list in order: every cookie id, then every package id. That list goes to a
     * single inventory query, whose outcome arrives as event 5 in onProductInfoResult.
     */
    void queryProducts()
    {
        CookieInfo[] cookies = RawDataCache.getInstance().getCookieInfos();
        // Without cookie data the store cannot be priced, so the error dialog is shown. Dismissing
        // it finishes the activity. A missing package array is simply skipped.
        if (cookies == null) {
            Dialogs.hideProgress(this);
            showPriceQueryError();
            return;
        }

        ArrayList<String> skuList = new ArrayList<String>();
        for (CookieInfo info : cookies) {
            skuList.add(info.getItemId());
        }

        PackageItemInfo[] packages = RawDataCache.getInstance().getPackages();
        if (packages != null) {
            for (PackageItemInfo info : packages) {
                skuList.add(info.getItemId());
            }
        }

        // The spinner stays up until onProductInfoResult hides it, on both success and failure.
        Dialogs.showProgress(this);
        InAppBilling.getInstance().queryInventory(skuList);
    }

    /**
     * Posts the cached raw pet data date as updateDate. The reply returns through
     * onCommandCompleted under TAG_PET_INFO to onPetInfoResult, which either offers a retry or
     * starts billing.
     */
    protected void fetchPetInfo()
    {
        Dialogs.showProgress(this);

        ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("GetPetInfo"));
        req.addPostBodyVariable("updateDate", "" + RawDataCache.getInstance().getRawDataPetsDate());
        req.setTag(TAG_PET_INFO);
        req.setOnCommandResult(this);
        req.execute();
    }

    // 펫 이름 설정하기
    void requestPetRename(String name)
    {
        // The name is kept both in newPetName and as the request's data. onPetNameResult reads it
        // back with req.getData() when it renames locally. selectedPet must already be set,
        // because its object id is posted.
        newPetName = name;

        Dialogs.showProgress(this);

        ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("SetPetName"));
        MyProfile.getInstance().addUserDataSerial(req, 1, false);
        req.addPostBodyVariable("petUid", selectedPet.getObjId());
        req.addPostBodyVariable("name", name);
        req.setTag(TAG_RENAME_PET);
        req.setData(name);
        req.setOnCommandResult(this);
        req.execute();
    }

    /**
     * Sends the purchased item id, then copies every top-level key of the billing receipt JSON
     * into its own post variable. For example, a receipt {"a":"x","b":"y"} adds a=x and b=y. A
     * retry from onSyncPurchaseResult rebuilds the same request from the current pendingItem and
     * receipt.
     */
    void syncPurchase()
    {
        Dialogs.showProgress(this);

        ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("SyncPurchaseInfo"));
        req.setTag(TAG_SYNC_PURCHASE);

        // Any pendingItem that is not a CookieInfo is cast as a package, which relies on the
        // purchase methods having set only these two types.
        if (pendingItem instanceof CookieInfo) {
            req.addPostBodyVariable("itemId", ((CookieInfo) pendingItem).getItemId());
        }
        else {
            req.addPostBodyVariable("itemId", ((PackageItemInfo) pendingItem).getItemId());
        }
        MyProfile.getInstance().addUserDataSerial(req, 0, false);

        JSONObject receipt = InAppBilling.getInstance().getPurchaseData();
        if (receipt != null) {
            Iterator<String> it = receipt.keys();
            while(it.hasNext()) {
                String name = it.next();
                req.addPostBodyVariable(name, JsonUtil.getJsonString(receipt, name));
            }
        }

        req.setOnCommandResult(this);
        req.execute();
    }

    /**
     * A null info happens for the right slot of the last pair when the cookie count is odd. It is
     * hidden with INVISIBLE rather than GONE, so the slot keeps its layout space. The info is
     * stored as the view tag, and the click handler reads the item back from there.
     */
    void bindCookieItem(View view, CookieInfo info)
    {
        view.setVisibility(info == null ? View.INVISIBLE : View.VISIBLE);
        view.setTag(info);
        if (info == null) return;

        String cookieCount = StringHelper.getCommaNumber(info.getCount());
        int bonus = info.getBonus();
        // A zero bonus leaves the bonus label empty instead of formatting a zero count.
        String bonusCount = bonus == 0 ? "" : String.format(getString(R.string.store_ui_bonus_count), StringHelper.getCommaNumber(bonus));

        ViewAnimationHelper.setTextView(view, R.id.tv_cookie_count, cookieCount);
        ViewAnimationHelper.setTextView(view, R.id.tv_bonus_count, bonusCount);
        ViewAnimationHelper.setTextView(view, R.id.tv_cookie_price, info.getPrice());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseCookie((CookieInfo)v.getTag());
            }
        });
    }

    /**
     * Fills the package row's title, cookie and spin counts, discount percent and price. It also
     * sets up a static pet preview: movement, touch, dragging and speech balloons are disabled and
     * the preview is scaled to 0.8.
     */
    void bindPackageItem(View view, PackageItemInfo info)
    {
        ViewAnimationHelper.setTextView(view, R.id.tv_package_name, String.format(getString(R.string.mycookie_ui_package_title), ObjResourceManager.getInstance().getPetName(info.getPetId())));
        ViewAnimationHelper.setTextView(view, R.id.tv_cookie_count, String.format(getString(R.string.mycookie_ui_package_cookie_count), StringHelper.getCommaNumber(info.getCookie())));
        ViewAnimationHelper.setTextView(view, R.id.tv_spin_count, String.format(getString(R.string.mycookie_ui_package_spin_count), StringHelper.getCommaNumber(info.getSpin())));

        PetControl pet = (PetControl)view.findViewById(R.id.pet_control);
        pet.setCanMove(false);
        pet.setTouchable(false);
        pet.setDraggable(false);
        pet.setViewScale(0.8f);
        pet.setBlockPetBalloon(true);

        // Places the pet at the center of a 75 x 83.5 dp box by using half of each size. For
        // example, on a display with 2 px per dp, the pet lands at (75, 83).
        int imgW = DisplayUtil.PixelFromDP(75), imgH = DisplayUtil.PixelFromDP(83.5f);
        pet.moveObjPosition(new Point(imgW / 2, imgH / 2), true);
        pet.setResetEvent("petpark");
        pet.setResInfo("pet", info.getPetId());

        ViewAnimationHelper.setTextView(view, R.id.tv_pet_name, ObjResourceManager.getInstance().getPetName(info.getPetId()));
        // The discount is built from the percent value with a literal suffix. For example, 30
        // becomes "30% off".
        ViewAnimationHelper.setTextView(view, R.id.tv_org_price, info.getPercent() + "% off");
        ViewAnimationHelper.setTextView(view, R.id.tv_cookie_price, info.getPrice());

        view.setTag(info);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchasePackage((PackageItemInfo)v.getTag());
            }
        });
    }

    protected void openRefundAgreement()
    {
        UrlUtil.executeUrl(this, getString(R.string.etc_url_refund_agreement));
    }

    // 쿠키 초기 찬스 창
    void showCookieChanceDialog()
    {
        Dialogs.showAlertOK(this, true, getString(R.string.mycookie_alert_cookie_chance),
                getString(R.string.common_button_event_detail), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than the negative one opens the first-purchase event
                        // page. The negative button only dismisses.
                        if (which != DialogInterface.BUTTON_NEGATIVE) {
                            UrlUtil.executeUrl(getApplicationContext(), getString(R.string.etc_url_first_buy));
                        }
                    }
                });
    }

    void openCookieHistory()
    {
        Intent intent = new Intent(this, CookieHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Shown when prices cannot be prepared. Its OK handler finishes the activity, so the store is
     * never left open without prices.
     */
    void showPriceQueryError()
    {
        Dialogs.showAlertOK(this, PetUtils.getResString(R.string.store_ui_failed_price_query), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Opens the main menu with "petpark" and a complete=true extra. checkNoPendingTransaction
     * sends the user here to finish an incomplete purchase.
     */
    void goToMainMenu()
    {
        Intent intent = MainActivity.getMainMenuIntent(this, "petpark");
        intent.putExtra("complete", true);
        startActivity(intent);
    }

    // 이름 없는 펫의 이름을 입력받는다.
    void showPetNameDialog(UserPetInfo pet)
    {
        // Stored before the dialog opens, because requestPurchase-independent rename logic in
        // requestPetRename and onPetNameResult both use it. Cancelling the dialog leaves it set
        // but sends nothing.
        selectedPet = pet;
        Dialogs.showAlertEdit(this, PetUtils.getUnnamedPetAlertMessage(pet), "", "", getString(R.string.myroom_ui_pet_name), new Dialogs.AlertEditListener() {
            @Override
            public void onAlertEditCancelled(int tag, Object data) {
            }

            @Override
            public void onAlertEditResult(int tag, Object data, String editText) {
                requestPetRename(editText);
            }
        });
    }

    /**
     * Cancels any earlier timer first, so at most one refresh is ever pending. Because
     * updateVideoAdLayer calls this method again while a cooldown remains, the result is a loop
     * about every 200 ms. The loop ends when the cooldown reaches zero or onPause cancels it.
     */
    void scheduleRefresh()
    {
        cancelRefresh();

        refreshTimer = new DelayedCommand(200);
        refreshTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                updateVideoAdLayer();
            }
        });
        refreshTimer.execute();
    }

    void playVideoAd(String network)
    {
        // Closes the previous provider before switching. An unknown network key leaves adProvider
        // null and returns before the spinner is shown.
        closeAdProvider();
        adProvider = adProviders.get(network);
        if (adProvider == null) return;

        Dialogs.showProgress(this);
        // The spinner shown here is hidden in onVideoAdResult. This activity serves as both
        // context and listener.
        adProvider.start(this, this);
    }

    void cancelRefresh()
    {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    void updateFirstChanceLayer()
    {
        // The "cookie" achievement controls this layer. Before it is achieved, the first-chance
        // text and the animated chance button are shown and the dog image is hidden. After it is
        // achieved, the plain description and the dog image are shown and the button is removed.
        boolean showFirstDialog = ! AchievementManager.getInstance().isAchieved("cookie");
        TextView textView = (TextView)findViewById(R.id.tv_first_chance);
        if (showFirstDialog) {
            textView.setText(getString(R.string.mycookie_ui_first_chance_desc));
        }
        else {
            textView.setText(getString(R.string.mycookie_ui_cookie_desc));
        }

        // The button drawable is cast to AnimationDrawable and started even when the button will
        // be hidden, so the layout must supply an animation drawable.
        ImageButton btnCookieChance = (ImageButton)findViewById(R.id.btn_cookie_chance);
        ((AnimationDrawable)btnCookieChance.getDrawable()).start();
        btnCookieChance.setVisibility(showFirstDialog ? View.VISIBLE : View.GONE);
        btnCookieChance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCookieChanceDialog();
            }
        });

        findViewById(R.id.iv_dog_with_cookie).setVisibility(showFirstDialog ? View.GONE : View.VISIBLE);
    }

    protected void refreshCookieCount()
    {
        // The cookie count is shown as the text of the history button. The first-chance layer is
        // then re-evaluated, because the achievement can change with the same profile update.
        ViewAnimationHelper.setTextView(this, R.id.btn_cookie_history, String.format("%s", StringHelper.getCommaNumber(MyProfile.getProfile().getCookieCount())));
        updateFirstChanceLayer();
    }

    // 패키지, 쿠키 아이템들
    void refreshItemList()
    {
        packageList.removeAllViews();
        LinearLayout.LayoutParams lpWW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (MyProfile.getProfile().isShowPackage()) {
            View packageHeader = createPackageHeader();
            packageList.addView(packageHeader, lpWW);

            PackageItemInfo[] items = RawDataCache.getInstance().getPackages();
            String achvPetName = getString(R.string.achievement_reward_pet);

            for (PackageItemInfo info : items) {
                // 업적 보상 펫은 목록에 넣지 않는다
                if (achvPetName.equals(ObjResourceManager.getInstance().getPetName(info.getPetId()))) continue;

                View view = inflateView(R.layout.row_package_item);
                bindPackageItem(view, info);
                packageList.addView(view, lpWW);
            }

            if (! AchievementManager.getInstance().isAchieved("cookie")) {
                TextView tv = new TextView(this);
                tv.setTextSize(10);
                tv.setTextColor(0xff000000);
                tv.setText(getString(R.string.mycookie_ui_package_info));
                tv.setPadding(0, DisplayUtil.PixelFromDP(10), 0, 0);
                packageList.addView(tv, lpWW);
            }
        }

        cookieList.removeAllViews();
        CookieInfo[] cookies = RawDataCache.getInstance().getCookieInfos();
        if (cookies != null) {
            // Two cookies go in each row, rounding up. For example, 5 cookies give (5+1)/2 = 3
            // rows. On row i=2, item1 is index 4 and index 5 is past the end, so item2 is null and
            // its slot is hidden.
            int cnt = (cookies.length + 1) / 2;
            for (int i = 0; i < cnt; i ++) {
                View view = inflateView(R.layout.row_cookie_item_pair);
                cookieList.addView(view, lpWW);

                CookieInfo item1 = cookies[i * 2], item2 = (i * 2+1 >= cookies.length) ? null : cookies[i * 2 + 1];
                bindCookieItem(view.findViewById(R.id.view_item_1), item1);
                bindCookieItem(view.findViewById(R.id.view_item_2), item2);
            }
        }

        updateFirstChanceLayer();
    }

    // 로그인 데이터 적용
    void applyLoginData(JSONObject data)
    {
        MyProfile.getInstance().setLoginData(data, false);
        refreshCookieCount();
    }

    /**
     * Computes the time left until the package end date from server time, clamped at zero, and
     * splits it into days, hours, minutes and seconds. For example, 90,061,000 ms gives 90,061 s,
     * which is 1,501 min, 25 h and 1 day, so the display shows 1 d 1 h 1 m 1 s. It then calls
     * itself again after 250 ms.
     */
    void updatePackageRemainTime()
    {
        if (packageHeaderView == null) return;

        final TextView tv = (TextView)packageHeaderView.findViewById(R.id.tv_package_remain_time);
        long remainTime = MyProfile.getProfile().getPackageEndDate() - ServerTimeUtil.getCurrentServerTime();
        if (remainTime < 0) remainTime = 0;
        int rem = (int)(remainTime / 1000);
        int remainMinute = rem / 60;
        int remainHour = remainMinute / 60;
        int remainDay = remainHour / 24;

        // The format string is parsed as HTML, so the resource can style the numbers. Each unit
        // subtracts the next larger one to get a remainder, for example 25 - 1*24 = 1 hour.
        tv.setText(Html.fromHtml(String.format(getString(R.string.mycookie_ui_package_remain_time), remainDay, remainHour - remainDay * 24, remainMinute - remainHour * 60, rem - remainMinute * 60)));
        DelayedCommand cmd = new DelayedCommand(250);
        cmd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // The countdown loop stops while the activity is paused. onResume starts it again.
                if (paused) return;
                updatePackageRemainTime();
            }
        });
        cmd.execute();
    }

    void updateVideoAdLayer()
    {
        // This method also runs from the delayed refresh timer, so it must not touch views after
        // the activity is destroyed.
        if (destroyed) return;

        boolean canVideoAd = RawDataCache.getInstance().canVideoAd();
        if (canVideoAd) {
            findViewById(R.id.layer_video_ad).setVisibility(View.VISIBLE);

            // Splits the configured video ad view string on "/" and passes its second and third
            // parts to the description format. The string must therefore contain at least three
            // parts.
            String[] vals = RawDataCache.getInstance().getVideoAdView().split("/");
            ViewAnimationHelper.setTextView(this, R.id.tv_video_ad_desc, String.format(getString(R.string.mycookie_ui_video_ad_desc), vals[1], vals[2]));

            // 쿨타임 중이면 버튼 대신 쿨타임 텍스트를 출력한다.
            long now = System.currentTimeMillis();
            // A return of 0 means no cooldown. Any other value is the cooldown end time in
            // milliseconds, which the branch below compares against now.
            long coolTime = MyProfile.getUserActionData().getVideoAdCoolTime(now);

            if (coolTime == 0) {
                // 쿨타임 텍스트 제거, 버튼 함께 출력
                findViewById(R.id.layer_video_cooletime).setVisibility(View.GONE);
                findViewById(R.id.layer_video_ad_buttons).setVisibility(View.VISIBLE);

                boolean showTapjoy = RawDataCache.getInstance().getVideoAds().contains("tapjoy");
                findViewById(R.id.btn_tapjoy_video_ad).setVisibility(showTapjoy ? View.VISIBLE : View.GONE);

                boolean showAdColony = RawDataCache.getInstance().getVideoAds().contains("adcolony");
                findViewById(R.id.btn_adcolony_video_ad).setVisibility(showAdColony ? View.VISIBLE : View.GONE);

                // The separator is shown only when both network buttons are visible.
                findViewById(R.id.view_video_ad_separator).setVisibility(showTapjoy && showAdColony ? View.VISIBLE : View.GONE);
            }
            else {
                // 쿨타임 텍스트 출력, 버튼 제거
                findViewById(R.id.layer_video_cooletime).setVisibility(View.VISIBLE);
                findViewById(R.id.layer_video_ad_buttons).setVisibility(View.GONE);

                // Remaining whole seconds are split into minutes and seconds. For example, 125,000
                // ms gives 125 s, which is 2 min 5 s. Under one minute, the seconds-only string is
                // used.
                int remainSec = (int)((coolTime - now) / 1000);
                int minute = remainSec / 60;
                int second = remainSec - minute * 60;
                String text;
                if (minute == 0) {
                    text = String.format(getString(R.string.mycookie_ui_tapjoy_video_cooltime_2), second);
                }
                else {
                    text = String.format(getString(R.string.mycookie_ui_tapjoy_video_cooltime), minute, second);
                }
                ((TextView)findViewById(R.id.tv_video_ad_cooltime)).setText(text);

                // 쿨타임 표시를 주기적으로 갱신한다
                scheduleRefresh();
            }
        }
        else {
            findViewById(R.id.layer_video_ad).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUserDataLoaded(boolean succeeded)
    {
        // After user data reloads, the video ad layer is rebuilt from the newly loaded cooldown
        // and availability values. The reload comes from onResume or event 83.
        super.onUserDataLoaded(succeeded);

        updateVideoAdLayer();
    }

    /**
     * Returns true when billing holds no purchase data. Otherwise it shows a confirm dialog whose
     * complete button goes to the main menu and whose later button does nothing, and returns false
     * so the caller aborts.
     */
    boolean checkNoPendingTransaction()
    {
        JSONObject data = InAppBilling.getInstance().getPurchaseData();
        if (data == null) return true;

        Dialogs.showAlertConfirm(this, true, getString(R.string.park_alert_has_incomplete_transaction), R.string.common_button_complete, R.string.common_button_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToMainMenu();
            }
        }, null);
        return false;
    }

    /**
     * Closes the running ad provider and clears the reference. Afterwards, activity results and
     * lifecycle calls are no longer forwarded to it.
     */
    void closeAdProvider()
    {
        if (adProvider != null) {
            adProvider.close();
            adProvider = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The ad provider gets the first chance at the result, then billing. Only a result that
        // neither of them claims reaches the superclass. Note that handleActivityResult takes the
        // result code before the request code.
        if (adProvider != null && adProvider.onActivityResult(requestCode, resultCode, data)) return;

        // In app billing
        if (InAppBilling.getInstance().handleActivityResult(resultCode, requestCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // Command.CommandListener
    //
    @Override
    public void onCommandCompleted(Command command) {
        // The spinner is hidden for every command before routing by tag. A tag not listed below
        // only hides the spinner.
        Dialogs.hideProgress(this);

        switch (command.getTag()) {
            case TAG_SYNC_PURCHASE:
                onSyncPurchaseResult((ApiRequest)command);
                break;
            case TAG_RENAME_PET:
                onPetNameResult((ApiRequest)command);
                break;
            case TAG_PET_INFO:
                onPetInfoResult((ApiRequest)command);
                break;
        }
    }

    //
    // override methods
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_cookie);

        // The providers are registered and initialized before initViews. This ensures the video
        // buttons wired there always find their network in the map.
        adProviders.put("tapjoy", new TapjoyAd("VideoAd"));
        adProviders.put("adcolony", new AdColonyAd("YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID"));
        initAdProviders();

        // view initialize
        initViews();

        // Subscribes to event types 3, 4, 5, 83 and 25, which onEventDispatched routes. onDestroy
        // removes exactly the same set.
        EventDispatcher.getInstance().registerObserver(3, this);
        EventDispatcher.getInstance().registerObserver(4, this);
        EventDispatcher.getInstance().registerObserver(5, this);
        EventDispatcher.getInstance().registerObserver(83, this);
        EventDispatcher.getInstance().registerObserver(25, this);
    }

    /**
     * Wires the header buttons, assigns the two list containers, builds the item lists and sets up
     * the ad pet preview and video buttons.
     */
    protected void initViews()
    {
        // header cookie button
        refreshCookieCount();
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_cookie_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCookieHistory();
            }
        });
        findViewById(R.id.btn_show_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRefundAgreement();
            }
        });

        // billing
        packageList = (LinearLayout)findViewById(R.id.package_list_view);
        // Both containers must be assigned before refreshItemList, which clears and fills them.
        cookieList = (LinearLayout)findViewById(R.id.cookie_list_view);

        refreshItemList();

        // The ad pet preview is fixed at a 45 dp point with resource id "2002", and moving and
        // touching are disabled.
        int pixel = DisplayUtil.PixelFromDP(45);
        PetControl pet = (PetControl)findViewById(R.id.ad_pet_control);
        pet.setCanMove(false);
        pet.setTouchable(false);
        pet.moveObjPosition(new Point(pixel, pixel), true);
        pet.setResInfo("pet", "2002");

        updateVideoAdLayer();

        findViewById(R.id.btn_tapjoy_video_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideoAd("tapjoy");
            }
        });
        findViewById(R.id.btn_adcolony_video_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideoAd("adcolony");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same five event types that onCreate registered, closes billing with this
        // screen's request code and closes any running ad provider.
        super.onDestroy();

        EventDispatcher.getInstance().unregisterObserver(3, this);
        EventDispatcher.getInstance().unregisterObserver(4, this);
        EventDispatcher.getInstance().unregisterObserver(5, this);
        EventDispatcher.getInstance().unregisterObserver(83, this);
        EventDispatcher.getInstance().unregisterObserver(25, this);

        // 빌링 종료처리
        InAppBilling.getInstance().close(BILLING_REQUEST_CODE);

        closeAdProvider();
    }

    /**
     * Uses the same connect-then-wait observer pattern as the purchase methods. On Opened,
     * however, it queries product prices instead of purchasing.
     */
    void initBilling()
    {
        // 빌링 초기화 (마켓 연결)
        InAppBilling.getInstance().close(BILLING_REQUEST_CODE);

        EventDispatcher.getInstance().registerObserver(2, new EventDispatcher.EventObserver() {

            @Override
            public void onEventDispatched(int eventType, Object data) {
                InAppBilling.State state = InAppBilling.getInstance().getState();
                if (state == InAppBilling.State.Opening) return;
                EventDispatcher.getInstance().unregisterObserver(2, this);

                if (state == InAppBilling.State.Opened) {
                    queryProducts();
                }
                else {
                    Dialogs.hideProgress(MyCookieActivity.this);
                    InAppBilling.getInstance().close(BILLING_REQUEST_CODE);
                    Dialogs.showAlertOK(MyCookieActivity.this, getString(R.string.pet_alert_error_billing_module));
                }
            }
        });

        // This spinner stays up until onProductInfoResult, or until the failure branch of the
        // observer hides it.
        Dialogs.showProgress(this);
        InAppBilling.getInstance().init(this, InAppBilling.Store.Google, BILLING_REQUEST_CODE);
    }

    void initAdProviders()
    {
        for (AdNetwork provider : adProviders.values()) {
            provider.init(this, null);
        }
    }

    //
    // EventObserver
    //
    @Override
    public void onEventDispatched(int eventType, Object data) {
        // Events 3, 4 and 5 must carry a Boolean, because data is cast without checks. Event 25
        // only redraws the cookie count, and event 83 reloads user data.
        switch (eventType) {
            case 3:
                onBillingReady((Boolean) data);
                break;
            case 4:
                onPurchaseResult((Boolean) data);
                break;
            case 5:
                onProductInfoResult((Boolean) data);
                break;
            case 25:
                refreshCookieCount();
                break;
            case 83:
                fetchUserData(true, 28);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Forwards the pause to the ad provider and stops the cooldown refresh. The package
        // countdown stops by itself through the paused flag.
        super.onPause();

        if (adProvider != null) {
            adProvider.onPause();
        }
        cancelRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adProvider != null) {
            adProvider.onResume();
        }

        // While a purchase is in flight, this skips the reload and redraws below, leaving
        // onBillingReady to continue the flow.
        if (purchasing) return;

        // The first resume fetches pet info, which leads to billing setup and price queries. Later
        // resumes only reload user data.
        if (saleInfoLoaded) {
            fetchUserData(true, 28);
        }
        else {
            fetchPetInfo();
        }

        updateVideoAdLayer();
        updatePackageRemainTime();
    }

    @Override
    protected String getTrackingName() {
        return "쿠키 스토어";
    }

    //
    // AdNetwork.VideoAdListener
    //
    @Override
    public void onVideoAdResult(boolean success, boolean no_video) {
        // Ignores results that arrive after the activity is destroyed. Otherwise it hides the
        // spinner from playVideoAd and, on failure, picks the no-video message or a generic server
        // error based on no_video.
        if (destroyed) return;
        Dialogs.hideProgress(this);
        if (!success) {
            Dialogs.showAlertOK(this, getString((no_video) ? R.string.mycookie_alert_no_video_ad : R.string.json_err_server_error));
        }
    }

    public static String hello() {
        return "";
    }

    //
    // game logic
    //

    // 이름 없는 펫이 있으면 이름을 붙이는 프로세스를 실행한다
    void promptUnnamedPet()
    {
        // Called after a successful consume when no item was pending. If there is no unnamed pet,
        // only the completion alert is shown. Otherwise the naming dialog opens.
        UserPetInfo petInfo = MyProfile.getPets().getUnnamedPetInfo();
        if (petInfo == null) {
            Dialogs.showAlertOK(this, getString(R.string.park_alert_consume_completed), null);
        } else {
            showPetNameDialog(petInfo);
        }
    }

    //
    // helpers
    //
    View createPackageHeader()
    {
        // The view is kept in packageHeaderView so the remaining-time loop can find its label, and
        // the loop starts immediately.
        packageHeaderView = inflateView(R.layout.view_package_header);
        updatePackageRemainTime();
        return packageHeaderView;
    }

    //
    // event handlers
    //

    // 구매 후 컨슘 처리 결과
    void onPurchaseResult(final boolean consumeSucceeded)
    {
        // Handles the consume outcome that arrives as event 4.
        Dialogs.hideProgress(this);

        if (consumeSucceeded) {
            if (pendingItem == null) {
                promptUnnamedPet();
            } else {
                if (pendingItem instanceof CookieInfo) {
                    // The total shown is the base count plus the bonus. For example, 1000 cookies
                    // with a 200 bonus give a message for 1200.
                    int cookie = ((CookieInfo) pendingItem).getCount() + ((CookieInfo) pendingItem).getBonus();
                    Dialogs.showAlertOK(this, String.format(getString(R.string.mycookie_alert_purchased), StringHelper.getCommaNumber(cookie)));
                } else {
                    PackageItemInfo packageInfo = (PackageItemInfo) pendingItem;
                    Dialogs.showAlertOK(this, String.format(getString(R.string.mycookie_ui_package_purchased), ObjResourceManager.getInstance().getPetName(packageInfo.getPetId())));
                }
            }
        }
        else {
            // When the consume fails, the retry button shows the spinner and consumes again.
            // Cancel does nothing, so the purchase data stays in billing and
            // checkNoPendingTransaction will block new purchases.
            Dialogs.showAlertConfirm(this, true, getString(R.string.park_alert_retry_transaction), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Dialogs.showProgress(MyCookieActivity.this);
                    InAppBilling.getInstance().consumePurchase(MyCookieActivity.this);
                }
            }, null);
        }
    }

    protected void onPetInfoResult(final ApiRequest req)
    {
        // On error, retry sends GetPetInfo again and cancel finishes the activity. The screen does
        // not continue without sale info.
        if (req.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, true, req.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fetchPetInfo();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        else {
            // The flag is set before billing starts, so a later resume only reloads user data even
            // if billing fails.
            saleInfoLoaded = true;
            RawDataCache.getInstance().updateSaleInfo(req.getBody());
            initBilling();
        }
    }

    // 빌링 상태 > 가격 쿼리 결과
    void onProductInfoResult(boolean succeeded)
    {
        // On failure, only the spinner is removed and the lists keep the prices they were bound
        // with.
        Dialogs.hideProgress(this);
        if (!succeeded) return;

        CookieInfo[] cookies = RawDataCache.getInstance().getCookieInfos();
        // Copies each store price, looked up by item id, into the cached cookie and package
        // objects. refreshItemList then binds these values to the rows.
        for (int i = 0; i < cookies.length; i ++) {
            cookies[i].updatePrice(InAppBilling.getInstance().getItemPrice(cookies[i].getItemId()));
        }

        PackageItemInfo[] packages = RawDataCache.getInstance().getPackages();
        if (packages != null) {
            for (PackageItemInfo info : packages) {
                info.setPrice(InAppBilling.getInstance().getItemPrice(info.getItemId()));
            }
        }

        // 받아온 가격으로 리스트 내용을 갱신한다
        refreshItemList();
    }

    // 구매 결과
    void onBillingReady(boolean succeeded)
    {
        // Clears purchasing first, whatever the outcome, so the next onResume behaves normally
        // again.
        purchasing = false;
        Dialogs.hideProgress(this);
        // A successful purchase is synced with the server before it is consumed.
        if (succeeded) {
            syncPurchase();
        }
    }

    void onPetNameResult(ApiRequest req)
    {
        // Server errors are shown as-is, and neither the pet nor the profile is changed.
        if (req.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, req.getErrorMsg());
        }
        else {
            JSONObject data = req.getBody();
            // When the reply has no "pets" object, the pet is renamed locally with the name stored
            // on the request and the pet list is saved. Otherwise the reply is applied as login
            // data, and selectedPet is looked up again by uid so it refers to the reloaded entry.
            if (data == null || JsonUtil.getJsonObject(data, "pets") == null) {
                selectedPet.renamePet((String)req.getData());
                MyProfile.getPets().saveToFile(this, true);
            }
            else {
                MyProfile.getInstance().setLoginData(data, false);
                selectedPet = MyProfile.getPets().findMyPetInfoFromPetUid(selectedPet.getObjId());
            }
            refreshCookieCount();
            Dialogs.showAlertOK(this, getString(R.string.park_alert_adopt_completed));
        }
    }

    void onSyncPurchaseResult(ApiRequest req)
    {
        int errorCode = req.getErrorCode();
        // Error code 211 goes through the same branch as success. Every other non-zero code offers
        // a retry of syncPurchase, or finishing the activity.
        if (errorCode != 0 && errorCode != 211) {
            Dialogs.showAlertConfirm(this, false, req.getErrorMsg(),
                            PetUtils.getResString(R.string.common_button_retry),
                            PetUtils.getResString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            syncPurchase();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
            );
        } else {
            // The spinner stays up until event 4 reports the consume result.
            Dialogs.showProgress(this); // purchase > sync > consume
            // Login data from the sync reply updates the profile and cookie count before the
            // consume begins. The cookie-charge exclamation is then reset and the lists are
            // rebuilt from the updated profile.
            applyLoginData(req.getBody());
            InAppBilling.getInstance().consumePurchase(this);
            ExclamationManager.getInstance().resetExclamation(ExclamationData.ExclamationType.CookieCharge);
            refreshItemList();
        }
    }

}

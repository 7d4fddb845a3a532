/*
 * Runs the toy shop screen. On resume it loads item sale info from the server until one request
 * succeeds, and after that it only refreshes user data. Toy items from the cache are grouped two
 * per list row and bound into paired item views; tapping an item opens a confirmation and then
 * posts a cookie purchase, and retries keep the same order id. A footer holds three bonus rewards:
 * the account reward opens settings, and the two video rewards store pendingReward and rewardTag
 * before starting the inherited video flow, which reads the tag through getPlacementName. Every
 * network result returns through onCommandCompleted, which routes it by request tag.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.AchievementRewardInfo;
import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AchievementManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ItemInfo;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.ObjInfo;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.ui.etc.SettingActivity;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;

import app.command.ApiRequest;
import app.command.Command;
import util.Dialogs;
import util.DisplayUtil;
import util.StringHelper;

import org.json.JSONObject;

public class ToyStoreActivity extends TapjoyVideoActivity implements Command.CommandListener, ObjControlBase.ObjResourceListener, View.OnClickListener {
    /**
     * Tags set on each ApiRequest so onCommandCompleted can route its result; the three values
     * must stay distinct.
     */
    final int TAG_PURCHASE = 1;
    final int TAG_ITEM_INFO = 2;
    final int TAG_FREE_TOY = 3;

    ListView listView;
    LinearLayout headerLayout;
    LinearLayout footerLayout;

    /**
     * Becomes true after the first successful GetItemInfo response; onResume uses it to choose
     * between reloading sale info and only refreshing user data.
     */
    boolean saleInfoLoaded;
    /**
     * Each row holds two toys side by side; the second is null when the toy count is odd.
     */
    ArrayAdapter<Pair<RawDataItem, RawDataItem>> itemAdapter;
    /**
     * Server time taken at the first purchase attempt and sent as the orderId; it is kept across
     * retries so a retried request carries the same order id.
     */
    long purchaseTime;
    /**
     * Item chosen in the last purchase confirmation; requestPurchase reads it, so
     * requestPurchaseConfirm must run first.
     */
    RawDataItem selectedItem;
    /**
     * While this is null, the initTapjoy override returns early, so no video flow starts until a
     * video reward has been claimed.
     */
    String pendingReward;
    /**
     * Placement name handed to the superclass through getPlacementName; null until a video reward
     * is claimed.
     */
    String rewardTag;

    @Override
    protected void refreshView() {
        ViewAnimationHelper.setTextView(this, R.id.tv_cookie_count, String.format("%s", StringHelper.getCommaNumber(MyProfile.getProfile().getCookieCount())));
    }

    /**
     * Builds a non-touchable, fixed-position ItemControl at half scale, placed 42dp by 29dp into
     * parent. Type 'P' loads a "pet" resource; every other type loads an "item" resource with the
     * "preview" reset event.
     */
    void addRewardPreview(FrameLayout parent, AchievementRewardInfo rewardInfo) {
        ItemControl objControl = new ItemControl(this, false);
        objControl.setTouchable(false);
        objControl.setCanMove(false);
        objControl.setIgnorePositionOffset(true);

        parent.addView(objControl, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        objControl.moveObjPosition(new Point(DisplayUtil.PixelFromDP(42), DisplayUtil.PixelFromDP(29)), false);
        if (rewardInfo.getRewardType() == 'P') {
            objControl.setResInfo("pet", rewardInfo.getReward());
            objControl.setViewScale(0.5f);
        } else {
            objControl.setViewScale((float)0.5f);
            objControl.setResetEvent("preview");
            objControl.setResInfo("item", rewardInfo.getReward());
        }
   }

    /**
     * Fills parent with a single ImageView showing the given drawable.
     */
    void addRewardImage(FrameLayout parent, int resId) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(resId);
        parent.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void openSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }
    /**
     * Does nothing when no "video1" reward exists. Otherwise it records the reward and the
     * placement tag "ToyStore1", sets the inherited showWhenConnected flag and forces the video
     * flow to start.
     */
    void claimVideo1Reward() {
        AchievementRewardInfo rewardInfo = AchievementManager.getInstance().getAchievementReward("video1");
        if (rewardInfo != null) {
            showWhenConnected = true;
            pendingReward = rewardInfo.getReward();
            rewardTag = "ToyStore1";
            initTapjoy(true);
        }
    }
    /**
     * Same steps as claimVideo1Reward, but for the "video2" reward with placement tag "ToyStore2".
     */
    void claimVideo2Reward() {
        AchievementRewardInfo rewardInfo = AchievementManager.getInstance().getAchievementReward("video2");
        if (rewardInfo != null) {
            showWhenConnected = true;
            pendingReward = rewardInfo.getReward();
            rewardTag = "ToyStore2";
            initTapjoy(true);
        }
    }

    /**
     * Returns the tag of the most recently claimed video reward.
     */
    @Override
    protected String getPlacementName() {
        return rewardTag;
    }

    /**
     * On error, offers a retry, which calls requestItemInfo again, or a cancel, which closes the
     * screen. On success it stores the sale info in RawDataCache, rebuilds the rows from that
     * cache and then fetches user data.
     */
    protected void onItemInfoResult(ApiRequest command) {
        if (command.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, true, command.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestItemInfo();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        // Set before the rows are rebuilt, so any later onResume skips the sale-info request.
        saleInfoLoaded = true;

        RawDataCache.getInstance().updateItemSaleInfo(command.getBody());
        refreshItemPairs();

        fetchUserData(true, getRefreshCount());
    }
    /**
     * Expects the request's attached data to be the AchievementRewardInfo. It applies the response
     * to the profile, shows the reward message and rebinds the bonus layers to reflect the new
     * achievement state.
     */
    void onFreeToyResult(ApiRequest command) {
        if (command.getErrorCode() != 0) {
            Dialogs.showAlertOK(this, command.getErrorMsg());
            return;
        }

        JSONObject response = command.getBody();
        MyProfile.getInstance().setLoginData(response, false);

        AchievementRewardInfo rewardInfo = (AchievementRewardInfo)command.getData();
        String rewardReason = getString(R.string.achievement_reward_reason_free_toy);
        Dialogs.showAlertOK(this, rewardInfo.getRewardString(rewardReason), null);

        refreshBonusLayers();
    }
    /**
     * On error, retry calls requestPurchase(true), which keeps the earlier orderId; cancel closes
     * the screen. On success it loads the response into the profile, redraws the cookie count and
     * bonus layers, plays the cookie sound and confirms the purchase.
     */
    void onPurchaseResult(ApiRequest command) {
        if (command.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, false, command.getErrorMsg(), PetUtils.getResString(R.string.common_button_retry), PetUtils.getResString(R.string.common_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPurchase(true);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }

        JSONObject response = command.getBody();
        MyProfile.getInstance().setLoginData(response, false);
        refreshView();

        refreshBonusLayers();

        SoundManager.getInstance().playSound(null, "[use_cookie.ogg]", 0);

        Dialogs.showAlertOK(this, getString(R.string.toystore_ui_purchased));
    }

    /**
     * Stores the item before any dialog opens so the later requestPurchase knows what to buy. For
     * example, a price of 300 with 500 cookies shows the buy confirmation for 300. A price of 300
     * with 120 cookies instead shows the shortfall of 180 and offers to open the cookie screen.
     */
    void requestPurchaseConfirm(String itemName, RawDataItem selectedItem) {
        this.selectedItem = selectedItem;
        int itemPrice = selectedItem.getCookieCost();
        int userCookie = MyProfile.getProfile().getCookieCount();
        if (userCookie >= itemPrice) {
            Dialogs.showAlertConfirm(this, String.format(getString(R.string.toystore_alert_confirm_buy), itemName,
                            StringHelper.getBottomLetterEulRul(itemName), StringHelper.getCommaNumber(itemPrice)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPurchase(false);
                        }
                    }, null);
        } else {
            Dialogs.showAlertConfirm(this, String.format(getString(R.string.toystore_alert_more_cookie), itemName,
                            StringHelper.getBottomLetterEulRul(itemName), StringHelper.getCommaNumber(itemPrice - userCookie)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openMyCookie();
                        }
                    }, null);
        }
    }

    /**
     * The progress dialog shown here is hidden by onCommandCompleted when the result arrives.
     */
    protected void requestItemInfo() {
        Dialogs.showProgress(this);

        ApiRequest command = new ApiRequest(this, PetUtils.getAPIUrl("GetItemInfo"));
        command.setTag(TAG_ITEM_INFO);
        command.setOnCommandResult(this);
        command.execute();
    }

    /**
     * Posts the selected item id, type "C" and the orderId, which is the decimal text of
     * purchaseTime, together with the user data serial fields that MyProfile adds.
     */
    void requestPurchase(boolean retrying) {
        Dialogs.showProgress(this);

        // Only a fresh attempt takes a new time; a retry reuses the earlier one as its order id.
        if (!retrying) {
            purchaseTime = ServerTimeUtil.getCurrentServerTime();
        }

        ApiRequest command = new ApiRequest(this, PetUtils.getAPIUrl("SyncPurchaseInfo"));
        command.setTag(TAG_PURCHASE);
        MyProfile.getInstance().addUserDataSerial(command, 0, false);

        command.addPostBodyVariable("itemId", selectedItem.getObjId());
        command.addPostBodyVariable("type", "C");
        command.addPostBodyVariable("orderId", ""+purchaseTime);

        command.setOnCommandResult(this);
        command.execute();
    }

    /**
     * Hides the unused half of a row with INVISIBLE, which keeps its space so a lone item stays in
     * its column. The cell's ItemControl is destroyed and reconfigured each time because recycled
     * rows reuse it. Name and description show "-" until onObjResourceReady fills them in.
     */
    void bindItemView(View itemLayer, RawDataItem itemInfo) {
        if (itemInfo == null) {
            itemLayer.setVisibility(View.INVISIBLE);
            return;
        } else {
            itemLayer.setVisibility(View.VISIBLE);
        }

        int previewOffset = DisplayUtil.PixelFromDP(40);

        ItemControl objControl = (ItemControl) itemLayer.findViewById(R.id.item_control);
        objControl.destroy();
        objControl.setTouchable(false);
        objControl.setCanMove(false);
        objControl.setIgnorePositionOffset(true);
        objControl.setObjResourceEvent(this);
        objControl.setViewScale(0.8f);
        objControl.moveObjPosition(new Point(previewOffset, previewOffset), false);
        objControl.setResetEvent("preview");
        objControl.setResInfo("item", itemInfo.getObjId());

        ViewAnimationHelper.setTextView(itemLayer, R.id.tv_toy_name, "-");
        ViewAnimationHelper.setTextView(itemLayer, R.id.tv_toy_desc, "-");
        ViewAnimationHelper.setTextView(itemLayer, R.id.tv_toy_count, String.format(getString(R.string.toystore_ui_unit_count), StringHelper.getCommaNumber(itemInfo.getItemCount())));
        ViewAnimationHelper.setTextView(itemLayer, R.id.tv_cookie_price, StringHelper.getCommaNumber(itemInfo.getCookieCost()));

        // The tag lets onClick recognise an item tap and lets bindObjResourceView read the count
        // and price.
        itemLayer.setTag(itemInfo);
        itemLayer.setOnClickListener(this);
    }

    void openMyCookie() {
        Intent cookieIntent = new Intent(this, MyCookieActivity.class);
        startActivity(cookieIntent);
    }

    /**
     * The account layer is disabled and faded once the "sync" achievement is reached; both video
     * layers are always drawn at full opacity.
     */
    void refreshBonusLayers() {
        boolean freeToyReceived = AchievementManager.getInstance().isAchieved("sync");

        View v = findViewById(R.id.layer_bonus_account);
        v.setEnabled(!freeToyReceived);
        AchievementRewardInfo rewardInfo = AchievementManager.getInstance().getAchievementReward("sync");
        bindRewardLayer(v, R.id.layer_bonus_account_reward, rewardInfo, freeToyReceived);

        // Marks the account reward as confirmed and then shows its reward message using the "sync"
        // reward info.
        if (AchievementManager.getInstance().isAccountRewardReceived()) {
            AchievementManager.getInstance().setAccountRewardConfirmed();

            String rewardReason = getString(R.string.achievement_reward_reason_free_toy);
            Dialogs.showAlertOK(this, rewardInfo.getRewardString(rewardReason));
        }

        bindRewardLayer(findViewById(R.id.layer_bonus_video1), R.id.layer_bonus_video1_reward, AchievementManager.getInstance().getAchievementReward("video1"), false);
        bindRewardLayer(findViewById(R.id.layer_bonus_video2), R.id.layer_bonus_video2_reward, AchievementManager.getInstance().getAchievementReward("video2"), false);
    }

    /**
     * Does nothing for a null reward. Otherwise it replaces the container's content with a fresh
     * reward view, at half opacity when already received, and picks the graphic by type: '1' or
     * 'A' shows the gift image, 'P', 'T' or 'I' shows a live preview, 'H' shows the heart
     * animation, and any other type shows the cookie image.
     */
    void bindRewardLayer(View layer, int containerId, AchievementRewardInfo rewardInfo, boolean received) {
        if (rewardInfo == null)
            return;

        FrameLayout container = (FrameLayout)layer.findViewById(containerId);
        // Each call adds a new reward view, so clearing first stops views from piling up on
        // repeated refreshes.
        container.removeAllViews();
        View itemView = inflateView(R.layout.view_toy_reward);
        container.addView(itemView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout itemContainer = (FrameLayout) container.findViewById(R.id.item_container);
        container.setAlpha(received ? 0.5f : 1.0f);

        char rType = rewardInfo.getRewardType();
        if (rType == '1' || rType == 'A') {
            addRewardImage(itemContainer, R.drawable.img_gift_action);
        } else if (rType == 'P' || rType == 'T' || rType == 'I') {
            addRewardPreview(itemContainer, rewardInfo);
        } else if (rType == 'H') {
            addRewardImage(itemContainer, R.drawable.heart_bounce_anim);
        } else {
            addRewardImage(itemContainer, R.drawable.img_small_cookie_25);
        }

        int rewardCount = rewardInfo.getRewardCount();
        TextView tvItemCount = (TextView)itemView.findViewById(R.id.tv_item_count);
        String countString = StringHelper.getCommaNumber(rewardCount);
        // The count is shown as "x" followed by the comma-formatted reward count.
        tvItemCount.setText("x" + countString);

        TextView tvItemName = (TextView)itemView.findViewById(R.id.tv_item_name);
        String name = rewardInfo.getRewardName();
        tvItemName.setText(name);
        tvItemName.setText("");
        tvItemName.setVisibility(View.GONE);
    }

    /**
     * parent is the item layer whose tag bindItemView set. Name and description come from the
     * loaded object info, while count and price come from the RawDataItem; here the count uses the
     * "x%s" form instead of the unit string.
     */
    void bindObjResourceView(View parent, ObjResource objResource) {
        ObjInfo objInfo = objResource.getObjInfo();
        RawDataItem itemInfo = (RawDataItem)parent.getTag();
        String itemName = objInfo.getName();
        ViewAnimationHelper.setTextView(parent, R.id.tv_toy_name, itemName);
        ViewAnimationHelper.setTextView(parent, R.id.tv_toy_desc, objInfo.getDesc());
        ViewAnimationHelper.setTextView(parent, R.id.tv_toy_count, String.format("x%s", StringHelper.getCommaNumber(itemInfo.getItemCount())));
        ViewAnimationHelper.setTextView(parent, R.id.tv_cookie_price, StringHelper.getCommaNumber(itemInfo.getCookieCost()));
    }

    /**
     * Pairs toys in list order. For example, five toys A to E become rows (A,B), (C,D) and
     * (E,null). A null list leaves the adapter empty.
     */
    void refreshItemPairs() {
        RawDataItem[] itemList = RawDataCache.getInstance().getItemInfos(ItemInfo.ItemCategory.Toy, null);
        itemAdapter.clear();
        if (itemList != null) {
            RawDataItem previousItem = null;
            for (RawDataItem item : itemList) {
                if (previousItem == null) {
                    previousItem = item;
                } else {
                    itemAdapter.add(new Pair<RawDataItem, RawDataItem>(previousItem, item));
                    previousItem = null;
                }
            }

            // Handles the odd leftover toy, which gets a row with an empty second half.
            if (previousItem != null) {
                itemAdapter.add(new Pair<RawDataItem, RawDataItem>(previousItem, null));
            }
        }
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    /**
     * The adapter must exist before refreshItemPairs runs. The header and footer are added before
     * setAdapter, which older Android versions require.
     */
    @Override
    protected void setupViews() {
        refreshView();

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_cookie_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyCookie();
            }
        });

        listView = (ListView) findViewById(R.id.list_view);
        // A resource id of 0 is never used, because getView inflates its own row layout.
        itemAdapter = new ArrayAdapter<Pair<RawDataItem, RawDataItem>>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = inflateView(R.layout.row_toy_item_pair);
                }

                View itemLayer1 = v.findViewById(R.id.layer_item_1);
                View itemLayer2 = v.findViewById(R.id.layer_item_2);

                Pair<RawDataItem, RawDataItem> pair = itemAdapter.getItem(position);
                bindItemView(itemLayer1, pair.first);
                bindItemView(itemLayer2, pair.second);

                return v;
            }
        };

        footerLayout = (LinearLayout)inflateView(R.layout.activity_toy_store_footer);
        listView.addFooterView(footerLayout);

        headerLayout = (LinearLayout)inflateView(R.layout.activity_toy_store_header);
        listView.addHeaderView(headerLayout);

        listView.setAdapter(itemAdapter);
        refreshItemPairs();

        // These footer layers carry no RawDataItem tag, so onClick routes them by view id.
        footerLayout.findViewById(R.id.layer_bonus_account).setOnClickListener(this);
        footerLayout.findViewById(R.id.layer_bonus_video1).setOnClickListener(this);
        footerLayout.findViewById(R.id.layer_bonus_video2).setOnClickListener(this);

        refreshBonusLayers();
    }

    /**
     * Skips the inherited video setup until a video reward has set pendingReward.
     */
    @Override
    protected void initTapjoy(boolean forceInit) {
        if (pendingReward == null) // only shows when pendingReward is set
            return;

        super.initTapjoy(forceInit);
    }

    /**
     * Fixed value passed as the second argument of fetchUserData, both after sale info loads and
     * on each later resume.
     */
    int getRefreshCount() {
        return 28;
    }

    /**
     * Redraws the cookie count and bonus layers after the inherited user-data handling finishes.
     */
    @Override
    protected void onUserDataLoaded(boolean connected) {
        super.onUserDataLoaded(connected);

        refreshView();
        refreshBonusLayers();
    }

    @Override
    protected String getTapjoyUserId() {
        // Joins the member uid and the API time offset with an underscore.
        return MyProfile.getInstance().getMemberUid() + "_" + ApiRequest.getTimeOffset();
    }

    @Override
    protected String getTrackingName() {
        return "토이 스토어";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_toy_store;
    }

    /**
     * Item layers are recognised by their RawDataItem tag. The item name is read from the
     * displayed text, so it is "-" if tapped before the resource loads. Other views are dispatched
     * by id, and unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof RawDataItem) {
            TextView tvName = (TextView) v.findViewById(R.id.tv_toy_name);
            String itemName = tvName.getText().toString();
            requestPurchaseConfirm(itemName, (RawDataItem) tag);
        } else {
            switch (v.getId()) {
                case R.id.layer_bonus_account:
                    openSettings();
                    break;
                case R.id.layer_bonus_video1:
                    claimVideo1Reward();
                    break;
                case R.id.layer_bonus_video2:
                    claimVideo2Reward();
                    break;

            }
        }

    }

    @Override
    public void onObjResourceReady(ObjControlBase source) {
        // Assumes the ItemControl's grandparent is the tagged item layer; changing the nesting in
        // the row layout would break the cast and the tag lookup.
        bindObjResourceView((View) source.getParent().getParent(), source.getObjResource());
    }

    @Override
    public void onObjResourceFailed(ObjControlBase source) {

    }

    /**
     * Hides the progress dialog for every result before routing; results with other tags are
     * ignored.
     */
    @Override
    public void onCommandCompleted(Command command) {
        Dialogs.hideProgress(this);
        switch (command.getTag()) {
            case TAG_PURCHASE:
                onPurchaseResult((ApiRequest)command);
                break;
            case TAG_ITEM_INFO:
                onItemInfoResult((ApiRequest)command);
                break;
            case TAG_FREE_TOY:
                onFreeToyResult((ApiRequest)command);
                break;
        }
    }

    /**
     * Until sale info has loaded, each resume requests it again, which also covers earlier
     * failures; after that it only refreshes user data.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (saleInfoLoaded) {
            fetchUserData(true, getRefreshCount());
        } else {
            requestItemInfo();
        }
    }
}

/*
 * Shows a two-tab, paged list of feed notifications loaded from the "GetFeedList" API, and opens
 * the screen or popup each notification points to. The activity is the event listener of a
 * JSONListView, which calls back to build each page request, parse the "feedList" array, pick one
 * of four row layouts per type code and read the next-page value from the response. When a first
 * page is requested, the tab's last-read date is stored. Each row compares its regDate with that
 * date to draw the unread dot and highlight. One routine, resolveTarget, turns a notification's
 * type, url, expiry and status into a target name. The click handler and the row's enabled state
 * both use it, so a row is enabled exactly when a click on it does something.
 */
package com.qualavik.mylittlepet.ui.noti;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.popup.PetMessagePopup;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.VisitingPetInfo;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.JSONListView;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.friend.FriendListActivity;
import com.qualavik.mylittlepet.ui.friend.PetBookActivity;
import com.qualavik.mylittlepet.ui.friend.UserLogActivity;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import com.qualavik.mylittlepet.ui.main.PlayHelloActivity;
import com.qualavik.mylittlepet.ui.main.SendHelloActivity;
import com.qualavik.mylittlepet.ui.petcafe.ArticleDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;
import com.qualavik.mylittlepet.popup.HeartRewardPopup;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;
import util.JsonUtil;
import util.UrlUtil;
import util.Dialogs;
import util.StringHelper;
import util.DateTimeUtils;
import util.PrefStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as click listener for the close button and for row profile images, and as the list's JSON
 * event listener.
 */
public class NotiListActivity extends BaseActivity implements View.OnClickListener, JSONListViewBase.JSONListEventListener {
    JSONListView listView;
    TextView noticeTab;
    TextView myNewsTab;
    /**
     * 0 is the notice tab, which sends filter "N"; 1 is the my-news tab, which sends filter "P".
     * It is set from the intent in onCreate and later changed only by selectTab.
     */
    int tabIndex;
    /**
     * Starts true so the progress dialog appears only for the first load. It is cleared when that
     * load ends and is never set back here, so tab switches and later pages show no dialog.
     */
    boolean progressVisible = true;
    /**
     * Milliseconds. It is captured when a first page is requested, and row binding treats any
     * regDate at or before it as read.
     */
    long lastReadDate;
    /**
     * Set when a request is built and consumed in parseItems, so only the first page's newest date
     * is reported to the profile.
     */
    boolean firstPage;

    /**
     * Wraps the notification JSON as the friend and looks up the user's own pet by the
     * notification's petUid, then passes both to the send screen.
     */
    void openSendHello(JSONObject friendJson) {
        HelloPetFriend friendInfo = new HelloPetFriend(friendJson);
        String petUid = JsonUtil.getJsonString(friendJson, "petUid");
        UserPetInfo petInfo = MyProfile.getPets().findMyPetInfoFromPetUid(petUid);

        Intent i = new Intent(this, SendHelloActivity.class);
        i.putExtra("friendInfo", friendInfo);
        i.putExtra("petInfo", petInfo);
        startActivity(i);
    }

    void openMyRoom() {
        MainActivity.startMainMenu(this, "myroom");
    }
    /**
     * The notification is not used; the park always opens at its start screen.
     */
    void openPetPark(JSONObject noti) {
        Intent i = new Intent(this, PetParkActivity.class);
        startActivity(i);
    }

    void openPetDetail(JSONObject noti) {
        String petId = JsonUtil.getJsonString(noti, "petId");
        Intent i = new Intent(this, PetDetailActivity.class);
        i.putExtra("petId", petId);
        startActivity(i);
    }

    @Override
    public boolean needPauseAPICommand(ApiRequest command) {
        return false;
    }

    @Override
    public ApiRequest getAPICommand(JSONListViewBase recyclerView, int prevUid) {
        ApiRequest command = new ApiRequest(this, PetUtils.getAPIUrl("GetFeedList"));
        command.addPostBodyVariable("filter", tabIndex == 0 ? "N" : "P");
        if (prevUid > 0) {
            command.addPostBodyVariable("prevUid", "" + prevUid);
            firstPage = false;
        } else {
            firstPage = true;
            if (tabIndex == 0) {
                lastReadDate = MyProfile.getUserActionData().getLastReadFeedDate();
            } else {
                lastReadDate = MyProfile.getUserActionData().getLastReadMyNewsDate();
            }
        }
        return command;
    }

    @Override
    public int getItemViewType(JSONListViewBase recyclerView, int position, Object item) {
        JSONObject noti = (JSONObject) item;

        String type = JsonUtil.getJsonString(noti, "type");
        if ("DG".equals(type) || "SG".equals(type)) {    // 기프트 알림
            return 1;
        } else if ("FQ".equals(type) || "FW".equals(type) || "FA".equals(type) ||
                "FR".equals(type) || "FB".equals(type) || "SC".equals(type) ||
                "FC".equals(type) || "FN".equals(type) || "GS".equals(type) ||
                "GR".equals(type) || "FJ".equals(type) || "FG".equals(type) ||
                "BQ".equals(type) || "BW".equals(type) || "BA".equals(type) ||
                "HQ".equals(type) || "GC".equals(type) || "FD".equals(type) ||
                "FL".equals(type) || "CW".equals(type) || "CR".equals(type) ||
                "CL".equals(type) || "CM".equals(type)) {
            return 2;
        } else if ("PG".equals(type) || "PB".equals(type) || "PR".equals(type)) {
            return 3;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(JSONListViewBase.ItemViewHolder holder, int pos, Object data) {
        holder.setItemData(pos, data);
    }

    @Override
    public JSONListViewBase.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new NotiItemViewHolder(inflateLayout(R.layout.row_noti_item_noti), viewType);
            case 1:
                return new NotiItemViewHolder(inflateLayout(R.layout.row_noti_item_gift), viewType);
            case 2:
                return new NotiItemViewHolder(inflateLayout(R.layout.row_noti_item_friend), viewType);
            case 3:
                return new NotiItemViewHolder(inflateLayout(R.layout.row_noti_item_pet), viewType);
        }
        return null;
    }

    @Override
    public int getPrevUid(JSONListViewBase recyclerView, JSONObject responseJson) {
        String hasMore = JsonUtil.getJsonString(responseJson, "hasMore");

        if (!"Y".equals(hasMore)) return -1;
        return JsonUtil.getJsonInt(responseJson, "prevUid", -1);
    }

    /**
     * Returns the target name or null, with checks in a fixed order. A non-empty url always wins
     * as "web". Next, GC, the four C-types and HR return before the expiry check. For the
     * remaining types, an expired or answered notification returns null, except FG with a gift
     * message. For example, FW with expiredDate 100 becomes 100000 ms and yields null once server
     * time passes it.
     */
    String resolveTarget(String type, JSONObject noti) {
        String url = JsonUtil.getJsonString(noti, "url");
        if (!StringHelper.isEmpty(url)) {
            return "web";
        }

        if ("GC".equals(type)) {            // Special case
            return "comment";
        } else if ("CR".equals(type) || "CW".equals(type) || "CL".equals(type) || "CM".equals(type)) {
            return "petcafe";
        } else if ("HR".equals(type)) {
            return "heartReward";
        }


        // Types in this list skip the expiry and status test and go straight to the mapping below.
        if (!("FC".equals(type) || "SC".equals(type) || "FQ".equals(type) || "BQ".equals(type)
                || "HQ".equals(type) || "HR".equals(type) || "MR".equals(type))) {    // these types ignore expiry and status
            // The server sends seconds, so the value is scaled to milliseconds. A zero or missing
            // value means the notification never expires.
            long expiredDate = JsonUtil.getJsonLong(noti, "expiredDate", 0) * 1000;
            long curTime = ServerTimeUtil.getCurrentServerTime();
            boolean isExpired = false;
            if (expiredDate != 0) {
                isExpired = curTime > expiredDate;
            }

            // Only status "1" counts as answered. A missing status defaults to "2", which is
            // unanswered.
            boolean isAnswered = "1".equals(JsonUtil.getJsonString(noti, "status", "2"));

            // An answered FG that carries a non-empty gift message stays clickable so the message
            // can be shown; every other answered or expired notification is dropped.
            if ((isExpired || isAnswered) && !("FG".equals(type) && isAnswered && !StringHelper.isEmpty(JsonUtil.getJsonString(noti, "giftMessage")))) {
                return null;
            }
        }

        if ("AP".equals(type) || "SG".equals(type)) {
            return "petPark";
        } else if ("HA".equals(type)) {
            return "petParkDetail";
        } else if ("FN".equals(type) || "GR".equals(type) || "FJ".equals(type) ||
                "FQ".equals(type) || "FW".equals(type) || "FA".equals(type) ||
                "BQ".equals(type) || "BW".equals(type) || "BA".equals(type) ||
                "HQ".equals(type) || "FD".equals(type)) {
            return "friendRoom";
        } else if ("FG".equals(type) ) {
            // The same status rule is applied again to pick between showing the gift message and
            // opening the room. A missing status therefore gives "myRoom".
            boolean isAnswered = "1".equals(JsonUtil.getJsonString(noti, "status", "2"));
            String giftMessage = JsonUtil.getJsonString(noti, "giftMessage");
            if (isAnswered && !StringHelper.isEmpty(giftMessage)) {
                return "giftMessage";
            } else {
                return "myRoom";
            }
        } else if ("FL".equals(type) || "PC".equals(type)) {
            return "myRoom";
        } else if ("MR".equals(type)) {
            return "masterroad";
        } else if ("SC".equals(type) || "FC".equals(type)) {
            // SC and FC are routed only when a petMessage is present; otherwise they fall through
            // to null and the row is disabled.
            String petMessage = JsonUtil.getJsonString(noti, "petMessage");
            if (petMessage != null) {
                return "petMessage";
            }
        } else if ("FM".equals(type) || "PM".equals(type)) {
            return "petbook";
        }
        return null;
    }


    /**
     * Each target string here must match one produced by resolveTarget, or the click silently does
     * nothing. A null target ends the click with no action.
     */
    void handleNotiClick(JSONObject noti) {
        String type = JsonUtil.getJsonString(noti, "type");

        String target = resolveTarget(type, noti);
        if (target == null) return;

        if ("petPark".equals(target)) {
            openPetPark(noti);
        } else if ("petParkDetail".equals(target)) {
            openPetDetail(noti);
        } else if ("myRoom".equals(target)) {
            openMyRoom();
        } else if ("friendRoom".equals(target)) {
            openFriendRoom(noti);
        } else if ("petMessage".equals(target)) {
            openPlayHello(noti);
        } else if ("giftMessage".equals(target)) {
            openGiftMessage(noti);
        } else if ("web".equals(target)) {
            // The url is read again because resolveTarget returns only the target name.
            String url = JsonUtil.getJsonString(noti, "url");
            UrlUtil.executeUrl(this, url);
        } else if ("heartReward".equals(target)) {
            openHeartReward(noti);
        } else if ("comment".equals(target)) {
            openUserLog();
        } else if ("petcafe".equals(target)) {
            openArticleDetail(noti);
        } else if ("petbook".equals(target)) {
            openPetBook(noti);
        } else if ("masterroad".equals(target)) {
            openMasterRoad(noti);
        }
    }
    @Override
    public boolean onJSONError(ApiRequest command) {
        if (handleApiError(command)) return true;
        ViewAnimationHelper.setTextView(this, R.id.tv_empty_list, command.getErrorMsg());
        return false;
    }

    @Override
    public void onJSONListViewStateChange(JSONListViewBase recyclerView, boolean isLoading, int itemCount) {
        if (!isLoading) {
            if (progressVisible) {
                progressVisible = false;
                Dialogs.hideProgress(this);
            }
        } else {
            ViewAnimationHelper.setTextView(this, R.id.tv_empty_list, getString(R.string.notice_alert_no_item));
            if (progressVisible) {
                Dialogs.showProgress(this);
            }
        }
    }

    @Override
    protected String getTrackingName() {
        return "알림목록";
    }

    @Override
    public JSONArray parseItems(JSONListViewBase recyclerView, JSONObject responseJson, int pageNo) {
        JSONArray feeds = JsonUtil.getJsonArray(responseJson, "feedList");

        if (feeds != null) {
            // make latest feed date
            long latestDate = 0;
            for (int i = feeds.length()-1; i >= 0; --i) {
                JSONObject feed = JsonUtil.getJsonObject(feeds, i);
                long newDate = JsonUtil.getJsonLong(feed, "regDate", 0) * 1000;

                if (newDate > latestDate) latestDate = newDate;
            }
            if (firstPage) {
                if (tabIndex == 0) {
                    MyProfile.getUserActionData().resetRecentFeedDate(latestDate);
                } else {
                    MyProfile.getUserActionData().resetRecentMyNewsDate(latestDate);
                }
                firstPage = false;
            }
        }
        return feeds;
    }

    @Override
    public boolean checkOnRefresh() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // The profile image's tag is the notification set while binding its row.
        switch (view.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.image_user_profile:
                openUserProfile((JSONObject) view.getTag());
                break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_noti_list);

        // "P" opens the my-news tab; any other value, or no extra at all, opens the notice tab.
        String filter = getIntent().getStringExtra("filter");
        tabIndex = "P".equals(filter) ? 1 : 0;

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run after tabIndex is set, because the highlights and the first reloadList depend on
     * it. The reload triggers getAPICommand with the current filter.
     */
    void initViews() {
        noticeTab = (TextView) findViewById(R.id.tv_notice_tab);
        noticeTab.setSelected(tabIndex == 0);
        noticeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        myNewsTab = (TextView) findViewById(R.id.tv_my_news_tab);
        myNewsTab.setSelected(tabIndex == 1);
        myNewsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        listView = (JSONListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.tv_empty_list));
        listView.setJSONListEventListener(this);
        listView.reloadList();

        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    /**
     * Re-tapping the current tab is ignored. A different tab updates both highlights and reloads
     * from the first page with the new filter.
     */
    void selectTab(int index) {
        if (tabIndex == index) return;
        tabIndex = index;

        noticeTab.setSelected(tabIndex == 0);
        myNewsTab.setSelected(tabIndex == 1);

        listView.reloadList();
    }


    void openGiftMessage(JSONObject noti) {
        PetMessagePopup popup = new PetMessagePopup(this, popupController, noti);
        popup.show();
    }

    void openHeartReward(JSONObject noti) {
        HeartRewardPopup popup = new HeartRewardPopup(this, popupController, noti);
        popup.show();
    }

    /**
     * Does nothing when the notification has no friendUid, so rows without a sender are inert
     * here.
     */
    void openUserProfile(JSONObject noti) {
        String friendUid = JsonUtil.getJsonString(noti, "friendUid");
        if (StringHelper.isEmpty(friendUid)) return;

        Intent i = new Intent(this, UserProfileActivity.class);
        i.putExtra("friendUid", friendUid);

        startActivity(i);
    }

    void openMasterRoad(JSONObject noti) {
        MainActivity.startMainMenu(this, "masterroad");
    }

    void openUserLog() {
        // Stops if the profile shows a banned message to the user.
        if (MyProfile.getProfile().showBannedMessage(this)) return;

        Intent intent = new Intent(this, UserLogActivity.class);
        startActivity(intent);
    }

    void openPlayHello(JSONObject notification) {
        // The whole notification JSON is used to build the visiting pet's info.
        VisitingPetInfo friendPetInfo = new VisitingPetInfo(notification);
        Intent i = new Intent(this, PlayHelloActivity.class);
        i.putExtra("petInfo", friendPetInfo);

        startActivity(i);
    }

    void openPetBook(JSONObject noti) {
        Intent i = new Intent(this, PetBookActivity.class);
        i.putExtra("friendUid", JsonUtil.getJsonString(noti, "friendUid"));
        startActivity(i);
    }

    void openArticleDetail(JSONObject noti) {
        if (MyProfile.getProfile().showBannedMessage(this)) return;

        // The article uid is taken from the generic "param" field.
        String articleUid = JsonUtil.getJsonString(noti, "param");
        Intent i = new Intent(this, ArticleDetailActivity.class);
        i.putExtra("articleUid", articleUid);
        startActivity(i);
    }

    /**
     * Chooses among three destinations. HQ opens the send-hello screen. FQ and BQ open the friend
     * list with the type, pet details and sender. All other types open the sender's room, passing
     * roomNo only when it is non-zero.
     */
    void openFriendRoom(JSONObject noti) {
        String type = JsonUtil.getJsonString(noti, "type");

        if ("HQ".equals(type)) {
            openSendHello(noti);
        } else {
            String friendUid = JsonUtil.getJsonString(noti, "friendUid");

            if ("FQ".equals(type) || "BQ".equals(type)) {
                Intent i = new Intent(this, FriendListActivity.class);
                String petId = JsonUtil.getJsonString(noti, "petId");
                String petName = JsonUtil.getJsonString(noti, "petName");
                String petMessage = JsonUtil.getJsonString(noti, "petMessage");
                i.putExtra("type", type);
                i.putExtra("petId", petId);
                i.putExtra("petName", petName);
                i.putExtra("petMessage", petMessage);
                i.putExtra("friendUid", friendUid);
                startActivity(i);
            } else {
                int roomNo = JsonUtil.getJsonInt(noti, "roomNo", 0);
                Intent i = new Intent(this, NewMyRoomActivity.class);
                i.putExtra("friendUid", friendUid);
                if (roomNo != 0) {
                    i.putExtra("roomNo", roomNo);
                }
                startActivity(i);
            }
        }
    }

    /**
     * One holder class serves all four layouts. The stored view type decides whether a profile
     * photo (type 2) or a pet image (type 3) is drawn.
     */
    class NotiItemViewHolder extends JSONListViewBase.ItemViewHolder {

        View rootView;
        SimpleDraweeView profileImage;
        TextView titleText;
        TextView dateText;
        TextView statusText;
        ImageView petImage;
        View newDotView;
        int viewType;

        public NotiItemViewHolder(View view, int viewType) {
            super(view);

            this.viewType = viewType;

            rootView = view.findViewById(R.id.item_root_view);
            newDotView = view.findViewById(R.id.view_new_dot);
            profileImage = (SimpleDraweeView) view.findViewById(R.id.image_user_profile);
            petImage = (ImageView) rootView.findViewById(R.id.image_pet);
            titleText = (TextView) rootView.findViewById(R.id.tv_row_title);
            dateText = (TextView) rootView.findViewById(R.id.tv_row_regdate);
            statusText = (TextView) rootView.findViewById(R.id.tv_row_status);
        }

        @Override
        public void setItemData(int pos, Object data) {
            JSONObject noti = (JSONObject) data;

            // regDate is in seconds and is scaled to ms before comparison. For example, with
            // lastReadDate 1700000000000, a regDate of 1700000100 s gives 1700000100000, which is
            // later, so the row is unread.
            long regDate = StringHelper.parseLong(JsonUtil.getJsonString(noti, "regDate")) * 1000;
            boolean isRead = regDate <= lastReadDate;

            HelloPetFriend friendInfo = new HelloPetFriend(noti);
            String regDateString = DateTimeUtils.getRecentTimeString(regDate);
            String message = JsonUtil.getJsonString(noti, "message");
            String profileImageUrl = JsonUtil.getJsonString(noti, "imageUrl");

            // View 셋업
            boolean isEnabled = isItemClickable(listView, pos, noti);

            rootView.setEnabled(isEnabled);
            rootView.setClickable(true);
            // The click listener reads the notification from the tag, so a recycled row always
            // acts on its current item.
            rootView.setTag(noti);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject jsonObject = (JSONObject) v.getTag();
                    handleNotiClick(jsonObject);
                }
            });

            String type = JsonUtil.getJsonString(noti, "type");
            String petId = JsonUtil.getJsonString(noti, "petId");
            // Message 셋업
            if (message != null) {
                String petName = JsonUtil.getJsonString(noti, "petName");
                String senderNick = ServerTimeUtil.getFriendName(noti);

                String myNick = MyProfile.getProfile().getNickname(false);

                String jobName = getString(R.string.common_ui_pet);
                if (petId != null) {
                    ObjResourceManager objMgr = ObjResourceManager.getInstance();
                    ObjResource objInst = objMgr.loadObjResource(getApplicationContext(), "pet", petId);
                    if (objInst != null) {
                        jobName = objInst.getObjInfo().getName();
                    }
                }

                if (senderNick != null) {
                    String msgfin = "<font color='#ffce55'>" + htmlText(senderNick) + "</font>";
                    message = message.replace("[[FRIEND_UID]]", msgfin);
                }
                if (myNick != null) {
                    String msgfin = "<font color='#ffce55'>" + htmlText(myNick) + "</font>";
                    message = message.replace("[[MEMBER_UID]]", msgfin);
                }
                if (jobName != null) {
                    String msgfin = "<font color='#ffce55'>" + htmlText(jobName) + "</font>";
                    message = message.replace("[[PET_ID]]", msgfin);
                }
                if (petName != null) {
                    String msgfin = "<font color='#ffce55'>" + htmlText(petName) + "</font>";
                    message = message.replace("[[PET_NAME]]", msgfin);
                }
            }

            // The sender's pet message for SC and FC, or the gift message for FG, is escaped and
            // appended on a new line after a label.
            if ("SC".equals(type) || "FC".equals(type)) {
                String petMessage = JsonUtil.getJsonString(noti, "petMessage");
                if (petMessage != null) {
                    message += "<br/>" + getString(R.string.noti_ui_received_message) + " : " + htmlText(petMessage);
                }
            } else if ("FG".equals(type)) {
                String giftMessage = JsonUtil.getJsonString(noti, "giftMessage");
                if (giftMessage != null) {
                    message += "<br/>" + getString(R.string.noti_ui_gift_message) + " : " + htmlText(giftMessage);
                }
            }

            if (viewType == 2) {
                ViewAnimationHelper.setPhotoImageView(this.profileImage, profileImageUrl, friendInfo);
            } else if (viewType == 3) {
                // 펫 이미지 출력
                ObjAction defaultAction = null;
                ObjResourceManager objMgr = ObjResourceManager.getInstance();
                ObjResource objInst = objMgr.loadObjResource(NotiListActivity.this, "pet", petId);

                if (objInst != null) {
                    if (PetInfo.isChick(petId)) {
                        defaultAction = objInst.getObjActionById(9);
                    } else {
                        defaultAction = objInst.getObjActionById(1);
                    }

                    Bitmap petBitmap = objInst.getBitmapForFrame(defaultAction.getFrames()[defaultAction.getDefaultFrameIndex()], true);
                    if (petBitmap != null) {
                        petBitmap = petBitmap.copy(Bitmap.Config.ARGB_8888, false);
                        this.petImage.setImageBitmap(petBitmap);
                    }
                } else {
                    // Clears the image when no resource loads, so a recycled row does not keep the
                    // previous pet.
                    this.petImage.setImageBitmap(null);
                }
            }


            // View 데이터 셋업
            if (this.profileImage != null) {
                this.profileImage.setOnClickListener(NotiListActivity.this);
                this.profileImage.setTag(noti);
            }

            this.titleText.setText(Html.fromHtml(message));
            this.dateText.setVisibility(StringHelper.isEmpty(regDateString) ? View.GONE : View.VISIBLE);
            this.dateText.setText(regDateString);

            // Only gift types show a status. "Given" takes priority over "expired", and all other
            // rows get blank text.
            if ("FG".equals(type) || "DG".equals(type) ||  "SG".equals(type)) {
                long expiredDate = JsonUtil.getJsonLong(noti, "expiredDate", 0) * 1000;
                long curTime = ServerTimeUtil.getCurrentServerTime();
                boolean isExpired = false;
                if (expiredDate != 0) {
                    isExpired = curTime > expiredDate;
                }

                boolean isAnswered = "1".equals(JsonUtil.getJsonString(noti, "status", "2"));
                // a special gift counts as given when it matches the locally stored last special gift
                if (!isAnswered && "SG".equals(type)) {
                    String lastUid = PrefStore.getStrValue(getApplicationContext(), "LastSpecialGiftUid", null);
                    String feedUid = JsonUtil.getJsonString(noti, "feedUid");
                    isAnswered = feedUid.equals(lastUid);
                }
                if (isAnswered) {
                    this.statusText.setText(getString(R.string.noti_ui_given));
                } else if (isExpired) {
                    this.statusText.setText(getString(R.string.noti_ui_expired));
                } else {
                    this.statusText.setText("");
                }
            } else {
                this.statusText.setText("");
            }

            // Unread rows are marked selected and show the new dot; read rows hide the dot.
            itemView.setSelected(!isRead);
            newDotView.setVisibility(isRead ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Passes null through unchanged, so callers' null checks still work after escaping.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * True exactly when resolveTarget yields a target, which keeps the enabled look in step with
     * what a click does.
     */
    boolean isItemClickable(JSONListViewBase recyclerView, int position, Object data) {
        JSONObject noti = (JSONObject) data;
        String type = JsonUtil.getJsonString(noti, "type");

        return resolveTarget(type, noti) != null;
    }
}

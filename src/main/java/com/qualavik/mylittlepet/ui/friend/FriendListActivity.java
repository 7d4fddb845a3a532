/*
 * Shows the signed-in user's friends as a paged JSON list. From here the user can invite friends
 * through a popup, answer one pending friend or best-friend request, delete friends, and open a
 * friend's room or profile. onCreate builds the views and listens for event 70. onResume fetches
 * user data when needRefresh is set or the friend count has changed, and onUserDataLoaded then
 * attaches this activity as the list listener and reloads the list, which goes through
 * getAPICommand and parseItems. Request, delete and response calls all finish in
 * onCommandCompleted, which routes them by tag, and a success sets needRefresh and fetches user
 * data again so the list reloads.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.WaitingFriend;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.common.SlideMenuView;
import com.qualavik.mylittlepet.ui.main.NewMyRoomActivity;
import com.qualavik.mylittlepet.popup.AddFriendPopup;
import com.qualavik.mylittlepet.popup.WaitingFriendPopup;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.Logger;
import util.StringHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListActivity extends BaseActivity implements View.OnClickListener, Command.CommandListener, UICommandListener, JSONListViewBase.JSONListEventListener, EventDispatcher.EventObserver {

    /**
     * Row holder for one friend. The click listeners are set once in the constructor but read the
     * friend field, which setItemData replaces on every bind, so they always act on the friend now
     * shown in the row.
     */
    class FriendRowHolder extends JSONListViewBase.ItemViewHolder {
        HelloPetFriend friend;

        View coupleIcon;
        TextView titleText, descText;
        ImageView gradeIcon;
        LinearLayout roomContainer;
        SimpleDraweeView photoView;

        View deleteButton;

        public FriendRowHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().openRoom(friend);
                }
            });

            photoView = itemView.findViewById(R.id.image_user_profile);
            // Photo clicks go to the activity's onClick, which reads the friend from the tag that
            // setItemData puts on this view.
            photoView.setOnClickListener(FriendListActivity.this);
            coupleIcon = itemView.findViewById(R.id.iv_couple);
            titleText = itemView.findViewById(R.id.tv_row_title);
            gradeIcon = itemView.findViewById(R.id.iv_master_grade);
            descText = itemView.findViewById(R.id.tv_row_desc);
            roomContainer = itemView.findViewById(R.id.layer_room_container);

            deleteButton = itemView.findViewById(R.id.btn_delete);
            // The delete button also carries its friend as a tag, which onClick hands to
            // confirmDeleteFriend.
            deleteButton.setOnClickListener(FriendListActivity.this);

            // The cast holds because onCreateViewHolder always builds each row as a SlideMenuView.
            final SlideMenuView menuView = (SlideMenuView)itemView;
            menuView.setOnClickCell(new SlideMenuView.ClickListener() {
                @Override
                public void onClickCell(SlideMenuView view) {
                    getActivity().openRoom(friend);
                }
            });

            menuView.setOnSlideCell(new SlideMenuView.SlideListener() {
                @Override
                public void onSlideCell(SlideMenuView view, boolean opened) {
                    if (!getActivity().deleteMode) {    // do nothing in friend delete mode
                        // Tag 1 records that this row was slid open, so a later bind can restore
                        // that state through setFixedMode.
                        friend.setTag(opened ? 1 : 0);
                    }
                }
            });
        }

        @Override
        public void setItemData(int pos, Object obj) {
            friend = (HelloPetFriend)obj;

            ViewAnimationHelper.setPhotoImageView(photoView, friend.getImageUrl());
            photoView.setTag(friend);

            // The couple icon is shown only for the friend whose uid equals the profile's
            // best-friend uid.
            boolean isBest = friend.getMemberUid().equals(MyProfile.getProfile().getBestFriendUid());
            coupleIcon.setVisibility(isBest ? View.VISIBLE : View.GONE);

            titleText.setText(friend.getName());
            ViewAnimationHelper.setMasterGrade(gradeIcon, friend.getMasterGrade());
            descText.setText(friend.getPetNames());
            deleteButton.setTag(friend);

            SlideMenuView menuView = (SlideMenuView)itemView;
            // Passes the activity's delete mode and whether this row was left slid open, which is
            // tag 1.
            menuView.setFixedMode(deleteMode, friend.getTag() == 1);

            int roomWidth = DisplayUtil.PixelFromDP(23);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(roomWidth, roomWidth);

            // Holders are reused, so the old icons must be cleared first; without this each bind
            // would add another 14 icons to the row.
            roomContainer.removeAllViews();
            // Rooms are numbered 1 to 14, so index i is passed as i + 1. A room without colour is
            // faded to 0.15 alpha, and the default marker uses INVISIBLE so it keeps its space in
            // the row.
            for (int i=0; i<14; i++) {
                View roomView = inflateView(R.layout.view_friend_room);
                ImageView roomIcon = roomView.findViewById(R.id.iv_room);
                roomIcon.setImageResource(PetUtils.getRoomImageRes(i + 1));
                roomIcon.setAlpha(friend.hasRoomColor(i + 1) ? 1.0f : 0.15f);

                roomView.findViewById(R.id.tv_default).setVisibility(friend.isRoomDefault(i + 1) ? View.VISIBLE : View.INVISIBLE);

                roomContainer.addView(roomView, params);
            }
        }

        /**
         * Lets the anonymous listeners reach the enclosing activity.
         */
        final FriendListActivity getActivity() {
            return FriendListActivity.this;
        }
    }

    /**
     * Tags that onCommandCompleted uses to tell which ApiRequest has finished.
     */
    final int TAG_REQUEST = 1;
    final int TAG_DELETE	= 2;
    final int TAG_RESPONSE = 3;

    FriendListView listView;
    /**
     * Starts as true, so the first onResume always fetches user data and loads the list.
     */
    boolean needRefresh = true;
    AddFriendPopup invitePopup;
    /**
     * Friend count from the profile at the last updateFriendButtons call; onResume compares it
     * with the current count to spot changes made elsewhere.
     */
    int friendCount;
    /**
     * The single pending request, taken from a push intent or from the first page's waits or
     * bfWaits. respondRequest reads it, and onResponseResult clears it.
     */
    WaitingFriend waitingFriend;
    boolean deleteMode;
    /**
     * Makes sure the launch intent is handled only once; it is saved in the instance state so that
     * recreating the activity does not replay it.
     */
    boolean intentChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            intentChecked = savedInstanceState.getBoolean("intentChecked");
        }
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_LIFECYCLE, "FriendListActivity - onCreate");

        setContentView(R.layout.activity_friend_list);
        initViews();

        // Event 70 only sets needRefresh, so the list reloads on the next onResume; onDestroy
        // removes the registration.
        EventDispatcher.getInstance().registerObserver(70, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventDispatcher.getInstance().unregisterObserver(70, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A friend count changed elsewhere forces a refresh even when needRefresh is false.
        if (friendCount != MyProfile.getProfile().getFriendCount()) {
            needRefresh = true;
        }
        if (needRefresh) {
            fetchUserData(true, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("intentChecked", intentChecked);
    }

    @Override
    public boolean checkOnRefresh() {
        // Returns true once the fetch has started; the list itself reloads in onUserDataLoaded.
        fetchUserData(true, 0);
        return true;
    }

    /**
     * Only the first call reads the intent; every later call just shows the pending request popup.
     * For example, extra type "BQ" gives isFriend false, so the request popup opens with isBest
     * true.
     */
    void handleIntent() {
        if (intentChecked) {
            showPendingWaiting();
            return;
        }
        intentChecked = true;

        Uri uri = getIntent().getData();
        if (uri != null) {
            String host = uri.getHost();
            // For these links the command name is in the cmd query parameter rather than in the
            // host.
            if ("kakaolink".equals(host)) { // kakao link
                host = uri.getQueryParameter("cmd");
            }

            if ("invite".equals(host)) {
                showInvitePopup(uri.getQueryParameter("memberUid"));
            }
            // Any data URI ends here, even one that is not an invite, so the type extra is not
            // checked for it.
            return;
        }

        String msgType = getIntent().getStringExtra("type");
        boolean isFriend = ("FQ".equals(msgType));
        if (isFriend || ("BQ".equals(msgType))) {
            waitingFriend = new WaitingFriend(getIntent(), !isFriend);
            showWaitingPopup(waitingFriend, !isFriend);
        } else {
            showPendingWaiting();
        }
    }

    void showPendingWaiting() {
        // Does nothing while another popup is showing, so popups never stack.
        if (popupController.hasPopupView()) {
            return;
        }

        if (waitingFriend != null) {
            showWaitingPopup(waitingFriend, waitingFriend.isBestFriend());
        }
    }

    void resetFriendTags() {
        if (listView != null) {
            listView.clearFriendTags();
        }
    }

    /**
     * Swaps the header buttons and title between normal mode and delete mode. Turning delete mode
     * on clears every row's slide tag, and updateChanged rebinds the rows so setFixedMode sees the
     * new mode.
     */
    void toggleDeleteMode() {
        deleteMode = !deleteMode;
        findViewById(R.id.btn_delete_friend).setVisibility(deleteMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_finish_delete).setVisibility(deleteMode ? View.VISIBLE : View.GONE );
        findViewById(R.id.btn_close).setVisibility(deleteMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_add_friend).setVisibility(deleteMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.layer_friend_title).setVisibility(deleteMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_title_delete_friend).setVisibility(deleteMode ? View.VISIBLE : View.GONE);

        if (deleteMode) {
            resetFriendTags();
        }
        listView.updateChanged();
    }

    void initViews() {
        findViewById(R.id.layer_body).setVisibility(View.VISIBLE);

        findViewById(R.id.btn_add_friend).setOnClickListener(this);
        findViewById(R.id.btn_delete_friend).setOnClickListener(this);
        findViewById(R.id.btn_finish_delete).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);

        listView = findViewById(R.id.list_view);
        // The empty container is shown instead of the list when there are no friends.
        listView.setEmptyView(findViewById(R.id.layer_empty_container));

        updateFriendButtons();
    }

    /**
     * Caches the profile's friend count and shows it with comma grouping. With zero friends the
     * delete button is disabled and drawn at half opacity, and the finish button is fully
     * transparent whenever delete mode is off.
     */
    void updateFriendButtons() {
        friendCount = MyProfile.getProfile().getFriendCount();

        ViewAnimationHelper.setTextView(this, R.id.tv_friend_count, StringHelper.getCommaNumber(friendCount));

        boolean enabled = (friendCount != 0);
        findViewById(R.id.btn_delete_friend).setEnabled(enabled);
        findViewById(R.id.btn_delete_friend).setAlpha(enabled ? 1.0f : 0.5f);
        findViewById(R.id.btn_finish_delete).setEnabled(deleteMode);
        findViewById(R.id.btn_finish_delete).setAlpha(deleteMode ? 1.0f : 0);
        findViewById(R.id.btn_delete_friend).setVisibility(deleteMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_finish_delete).setVisibility(deleteMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;

            case R.id.btn_add_friend:   // 신규친구 추가
                showInvitePopup(null);
                break;

            case R.id.image_user_profile:   // 프로필 보기
                openProfile(v);
                break;


            case R.id.btn_finish_delete:    // 친구 삭제 완료
            // The start and finish buttons both call the same toggle.
            case R.id.btn_delete_friend:    // 친구 삭제 시작
                toggleDeleteMode();
                break;

            case R.id.btn_delete:   // 한개 지우기 시작
                confirmDeleteFriend((HelloPetFriend) v.getTag());
                break;
        }
    }

    @Override
    public void onCommandCompleted(Command _command) {
        // Hides the progress dialog that the request, delete or response call showed. When
        // handleApiError returns true the error is already dealt with, so the result is not routed
        // any further.
        Dialogs.hideProgress(this);

        ApiRequest command = (ApiRequest)_command;
        if (this.handleApiError(command)) {
            return;
        }

        switch (command.getTag()) {
            case TAG_REQUEST:
                onInviteResult(command);
                break;

            case TAG_DELETE:
                onDeleteResult(command);
                break;

            case TAG_RESPONSE:
                onResponseResult(command);
                break;
        }
    }

    @Override
    public void onUICommand(int evtId, Object arg0, int arg1, int arg2) {
        // Event 4 carries a list of JSON objects to invite, and event 8 carries a pair of
        // recipient uid and message. Events 10 and 15 both accept, and 11 and 16 both decline, the
        // current waitingFriend.
        switch (evtId) {
            case 4:
                sendInvites((ArrayList<JSONObject>)arg0);
                break;

            case 8: {
                Pair<String, String> p = (Pair<String, String>) (arg0);
                requestFriend(p.first, p.second);
                break;
            }

            case 9:
                doNothing((String)arg0);
                break;

            case 7: // 팝업이 닫히는 경우!
                onPopupDismissed((View)arg0, arg1);
                break;

            case 10:    // 신청을 수락
                respondRequest(true);
                break;

            case 11:    // 신청을 거절
                respondRequest(false);
                break;

            case 15:    // 요청 수락
                respondRequest(true);
                break;

            case 16:    // 요청 거절
                respondRequest(false);
                break;
        }
    }

    @Override
    public ApiRequest getAPICommand(JSONListViewBase jsonListViewBase, int page) {
        ApiRequest command = new ApiRequest(this, PetUtils.getAPIUrl("GetFriendList"));
        // List pages count from zero but the API counts from one, so page 0 is sent as "1".
        command.addPostBodyVariable("page", "" + (page + 1));

        return command;
    }

    @Override
    public boolean needPauseAPICommand(ApiRequest command) {
        return false;
    }

    @Override
    public JSONArray parseItems(JSONListViewBase jsonListViewBase, JSONObject response, int page) {
        // Pending requests are read only from the first page. Only element 0 is used, and a friend
        // request in waits takes precedence over one in bfWaits.
        if (listView.isFirstPage()) {
            waitingFriend = null;
            JSONArray waits = JsonUtil.getJsonArray(response, "waits");
            if (waits != null && waits.length() > 0) {
                waitingFriend = new WaitingFriend(JsonUtil.getJsonObject(waits, 0), false);
            }

            if (waitingFriend == null) {    // 1개 친구 Wait만 확인함(2개 이상인 경우는 엄춤)
                waits = JsonUtil.getJsonArray(response, "bfWaits");
                if (waits != null && waits.length() > 0) {
                    waitingFriend = new WaitingFriend(JsonUtil.getJsonObject(waits, 0), true);
                }
            }
        }

        return JsonUtil.getJsonArray(response, "friends");
    }

    @Override
    public boolean onJSONError(ApiRequest command) {
        // A failure on the first page shows the error and closes the activity once the user
        // presses OK; later pages show no alert.
        if (listView.isFirstPage()) {
            Dialogs.showAlertOK(this, command.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }

        return false;
    }

    @Override
    protected void onUserDataLoaded(boolean bError) {
        super.onUserDataLoaded(bError);

        updateFriendButtons();
        // A failed load leaves needRefresh true. The listener is attached here, so the list
        // starts loading only after user data has arrived.
        needRefresh = bError;
        listView.setJSONListEventListener(this);
        listView.reloadList();
    }

    @Override
    protected void fetchUserData(boolean bLoading, int nRetryCount) {
        if (listView != null) {
            // Shows the list's pull-to-refresh spinner while user data loads; the null check
            // covers calls made before initViews has assigned the list.
            listView.showLoadingProgress(true);
        }
        super.fetchUserData(bLoading, nRetryCount);
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public void onEventDispatched(int evtId, Object param) {
        // Only records that a reload is needed; the reload itself waits for onResume.
        if (evtId == 70) {
            needRefresh = true;
        }
    }

    @Override
    public int getItemViewType(JSONListViewBase jsonListViewBase, int i, Object o) {
        // All rows share one view type.
        return 0;
    }

    @Override
    public JSONListViewBase.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Wraps the row layout in a SlideMenuView with its menu container, which FriendRowHolder
        // casts itemView to.
        View v = new SlideMenuView(getApplicationContext(), R.layout.row_friend_item, R.id.layout_menu_container);
        return new FriendRowHolder(v);
    }

    @Override
    public int getPrevUid(JSONListViewBase jsonListViewBase, JSONObject item) {
        // When hasMore is "Y" the next page is the list's prevUid plus one, so 0 becomes 1; any
        // other value, including a missing one, returns -1.
        String hasMore = JsonUtil.getJsonString(item, "hasMore");
        if (!"Y".equals(hasMore)) {
            return -1;
        }
        return listView.getPrevUid() + 1;
    }

    @Override
    public void onBindViewHolder(JSONListViewBase.ItemViewHolder holder, int position, Object item) {
        holder.setItemData(position, item);
    }

    @Override
    public void onJSONListViewStateChange(JSONListViewBase jsonListViewBase, boolean b, int total) {
        // Runs only when the flag is false. It clears slide tags after the first page, handles the
        // intent, and raises the stored friend count when the server total is larger: a profile
        // count of 3 and a total of 5 store 5 and redraw the header, while a smaller total is
        // never written back.
        if (!b) {
            if (listView.isFirstPage()) {
                listView.clearFriendTags();
            }
            handleIntent();

            if (total > MyProfile.getProfile().getFriendCount()) {
                MyProfile.getProfile().setFriendCount(total);
                updateFriendButtons();
            }
        }
    }

    @Override
    protected String getTrackingName() {
        return "친구 리스트";
    }

    /**
     * Closing the invite popup only drops the reference. Closing any other popup calls
     * handleIntent, which shows the pending request again if it is still unanswered.
     */
    void onPopupDismissed(View v, int tag) {
        if (v.getClass().equals(AddFriendPopup.class)) {
            invitePopup = null;
            return;
        }

        handleIntent();
    }

    void onResponseResult(ApiRequest command) {
        // Cleared whatever the outcome, so the same request popup is not shown again.
        waitingFriend = null;
        if (command.getErrorCode() == 0) {
            needRefresh = true;
            fetchUserData(true, 0);
        } else {
            Dialogs.showAlertOK(this, command.getErrorMsg());
        }
    }

    void showWaitingPopup(WaitingFriend friend, boolean isBest) {
        WaitingFriendPopup popup = new WaitingFriendPopup(this, popupController, this, friend, isBest);
        popup.show();
    }

    void showInvitePopup(String memberUid) {
        invitePopup = new AddFriendPopup(this, popupController, this, memberUid);
        invitePopup.show();
    }

    void onDeleteResult(ApiRequest command) {
        if (command.getErrorCode() == 0) {
            needRefresh = true;
            fetchUserData(true, 0);
        } else {
            Dialogs.showAlertOK(this, command.getErrorMsg());
        }
    }

    void confirmDeleteFriend(final HelloPetFriend friend) {
        // memberUid is null-checked before the comparison; a best friend gets a different
        // confirmation message.
        boolean isBest = friend.getMemberUid() != null && friend.getMemberUid().equals(MyProfile.getProfile().getBestFriendUid());
        String message;
        if (isBest) {
            message = String.format(getString(R.string.friend_ui_alert_delete_best_friend), friend.getName());
        } else {
            message = String.format(getString(R.string.friend_alert_delete_friend), friend.getName());
        }

        Dialogs.showAlertConfirm(this, true, message, getString(R.string.common_button_delete), getString(R.string.common_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete call is sent only after the user confirms; cancel has no
                        // listener, so nothing happens.
                        Dialogs.showProgress(FriendListActivity.this);

                        ApiRequest command = new ApiRequest(FriendListActivity.this, PetUtils.getAPIUrl("DeleteFriend"));
                        command.addPostBodyVariable("friendUid", friend.getMemberUid());
                        command.setTag(TAG_DELETE);
                        command.setOnCommandResult(FriendListActivity.this);
                        command.execute();
                    }
                }, null);
    }

    void openRoom(HelloPetFriend friend) {
        Intent intent = new Intent(this, NewMyRoomActivity.class);
        intent.putExtra("friendUid", friend.getMemberUid());
        startActivity(intent);
    }

    void openProfile(View v) {
        HelloPetFriend friend = (HelloPetFriend) v.getTag();
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("friendUid", friend.getMemberUid());
        startActivity(intent);
    }

    /**
     * recp may be a comma-separated list of uids built by sendInvites.
     */
    void requestFriend(String recp, String msg) {
        Dialogs.showProgress(this);

        ApiRequest command = new ApiRequest(this, PetUtils.getAPIUrl("RequestFriend"));
        command.addPostBodyVariable("friendUid", recp);
        command.addPostBodyVariable("friendMessage", msg);
        command.setTag(TAG_REQUEST);
        command.setOnCommandResult(this);
        command.execute();
    }

    void doNothing(String ref) {

    }

    void sendInvites(ArrayList<JSONObject> targets) {
        // Joins the targets' memberUids with commas, so two targets give "uid1,uid2" and an empty
        // list gives an empty string.
        StringBuffer sb = new StringBuffer();
        for (JSONObject friend : targets) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(JsonUtil.getJsonString(friend, "memberUid"));
        }

        String myname = MyProfile.getProfile().getNickname(false);
        String msg = String.format(PetUtils.getResString(R.string.popup_alert_invite_friend), myname);
        requestFriend(sb.toString(), msg);
    }

    /**
     * Needs waitingFriend to be set. isBF is added only for best-friend requests, and then it is
     * always "Y".
     */
    void respondRequest(boolean bAccept) {
        Dialogs.showProgress(this);
        ApiRequest command = new ApiRequest(this, PetUtils.getAPIUrl("ResponseFriend"));
        command.addPostBodyVariable("friendUid", waitingFriend.getMemberUid());
        command.addPostBodyVariable("accept", (bAccept ? "Y" : "N"));

        if (waitingFriend.isBestFriend()) {
            command.addPostBodyVariable("isBF", waitingFriend.isBestFriend() ? "Y" : "N");
        }

        command.setTag(TAG_RESPONSE);
        command.setOnCommandResult(this);
        command.execute();
    }

    /**
     * On success the invite popup is closed, and the list is refreshed only after the user
     * dismisses the alert.
     */
    void onInviteResult(ApiRequest command) {
        if (command.getErrorCode() == 0) {
            if (invitePopup != null) {
                invitePopup.dismiss();
                invitePopup = null;
            }
            Dialogs.showAlertOK(this, getString(R.string.friend_alert_sent_invitation), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    needRefresh = true;
                    fetchUserData(true, 0);
                }
            });
        } else {
            Dialogs.showAlertOK(this, command.getErrorMsg());
        }
    }
}

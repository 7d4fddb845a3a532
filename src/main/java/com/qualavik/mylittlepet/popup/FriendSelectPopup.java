/*
 * Shows a cancellable popup listing the user's friends, loaded page by page from the GetFriendList
 * API by a FriendListView that calls back into this class as its JSONListEventListener.
 * getContentView inflates the layout, wires the list and starts the first load. The list then asks
 * getAPICommand for each page, parseItems for that page's rows, getPrevUid for whether another
 * page follows, and onCreateViewHolder and onBindViewHolder to draw rows. Tapping a row sets
 * commandArg to 1, dispatches UI command 4 with the chosen HelloPetFriend and closes the popup.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.friend.FriendListView;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtil;

public class FriendSelectPopup extends BasePopup implements JSONListViewBase.JSONListEventListener {
    String title;
    /**
     * Assigned only in getContentView and read by getPrevUid, so paging callbacks rely on
     * getContentView having run first.
     */
    FriendListView friendList;

    public FriendSelectPopup(Context context, PopupHost popupHost, UICommandListener uiListener, String title) {
        super(context, popupHost);
        this.setCancellable(true);
        this.uiListener = uiListener;
        this.title = title;
    }

    /**
     * Row holder whose root view's tag carries the currently bound friend from setItemData to the
     * click handler.
     */
    class FriendViewHolder extends JSONListViewBase.ItemViewHolder
    {
        View rootView;
        SimpleDraweeView profileImage;
        TextView titleText;
        TextView descText;
        ImageView gradeIcon;
        View coupleIcon;

        public FriendViewHolder(View view) {
            super(view);

            rootView = view.findViewById(R.id.item_root_view);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The friend comes from the row's tag, which setItemData rewrites on every
                    // bind, so a recycled row reports the friend it currently shows.
                    HelloPetFriend hFriend = (HelloPetFriend)v.getTag();
                    // commandArg is set before the dispatch so the command sees it, and the popup
                    // is dismissed only after the command has been sent.
                    commandArg = 1;
                    dispatchUiCommand(4, hFriend, 0, 0);
                    dismiss();

                }
            });
            profileImage = (SimpleDraweeView) view.findViewById(R.id.image_user_profile);
            titleText = (TextView) view.findViewById(R.id.tv_row_title);
            descText = (TextView) view.findViewById(R.id.tv_row_desc);
            gradeIcon = (ImageView) view.findViewById(R.id.iv_master_grade);
            coupleIcon = view.findViewById(R.id.iv_couple);

        }

        @Override
        public void setItemData(int position, Object data) {
            HelloPetFriend hFriend = (HelloPetFriend)data;
            ViewAnimationHelper.setPhotoImageView(profileImage, hFriend.getImageUrl());

            titleText.setText(hFriend.getName());
            ViewAnimationHelper.setMasterGrade(gradeIcon,hFriend.getMasterGrade());
            descText.setText(hFriend.getPetNames());

            // The couple icon is shown only when this friend's member uid equals the profile's
            // best-friend uid; String.equals returns false when myUid is null.
            String myUid = MyProfile.getProfile().getBestFriendUid();
            String fUid = hFriend.getMemberUid();

            boolean isCouple = fUid.equals(myUid);
            coupleIcon.setVisibility(isCouple?View.VISIBLE:View.GONE);

            // The tag is written last so the click listener always reads the item this row was
            // just bound to.
            rootView.setTag(data);
        }
    }

    @Override
    public ApiRequest getAPICommand(JSONListViewBase view, int page) {
        ApiRequest cmd = new ApiRequest(getContext(), PetUtils.getAPIUrl("GetFriendList"));
        // The list counts pages from zero and the request from one, so list page 0 is sent as "1".
        cmd.addPostBodyVariable("page", "" + (page + 1));
        return cmd;
    }

    @Override
    protected View getContentView() {

        // A screen view is tracked each time the content is built.
        AppState.getInstance().trackScreenView("친구 선택");

        View root = inflateLayout(R.layout.popup_select_friend);
        contentView = root;

        ViewAnimationHelper.setTextView(root, R.id.text_title, title);
        root.findViewById(R.id.layer_body).setVisibility(View.VISIBLE);

        this.friendList = (FriendListView) root.findViewById(R.id.list_view);
        // The empty layer takes the list's place when no rows load.
        this.friendList.setEmptyView(root.findViewById(R.id.layer_empty_list));
        // The listener is registered before reloadList, which starts the load whose request and
        // parsing come from this class.
        this.friendList.setJSONListEventListener(this);
        this.friendList.reloadList();

        return root;
    }

    @Override
    public boolean checkOnRefresh() {
        return false;
    }

    @Override
    public boolean needPauseAPICommand(ApiRequest cmd) {
        return false;
    }

    @Override
    public void onJSONListViewStateChange(JSONListViewBase jsonListViewBase, boolean isRefresh, int start_pos) {

    }

    @Override
    public JSONArray parseItems(JSONListViewBase list, JSONObject json, int start_pos) {
        // Each page's rows are the "friends" array of the response.
        return JsonUtil.getJsonArray(json, "friends");
    }

    @Override
    public int getItemViewType(JSONListViewBase list, int position, Object item) {
        // Only one row type, 0, exists, so onCreateViewHolder ignores viewType.
        return 0;
    }

    @Override
    public JSONListViewBase.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflateLayout(R.layout.row_friend_app);
        return new FriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(JSONListViewBase.ItemViewHolder holder, int position, Object item) {
        holder.setItemData(position, item);
    }

    @Override
    public int getPrevUid(JSONListViewBase list, JSONObject json) {

        // Only an exact "Y" continues paging; any other value or a missing key returns -1. For
        // example, with hasMore "Y" and the list's getPrevUid() at 2, this returns 3.
        String hasMore = JsonUtil.getJsonString(json, "hasMore");
        if ("Y".equals(hasMore))
            return this.friendList.getPrevUid() + 1;

        return -1;
    }

    @Override
    public boolean onJSONError(ApiRequest cmd) {
        return false;
    }
}

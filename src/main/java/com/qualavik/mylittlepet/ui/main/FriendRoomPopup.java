/*
 * Shows a friend's rooms as a strip of fourteen tabs, one for each color from 1 to 14, and sends a
 * move command with the room number of the tab the user picks. getContentView builds the tabs and
 * selects the color of the room passed to the constructor. Tab clicks go through onClick to
 * selectRoom, which rejects colors that have no room and otherwise calls refreshSelection to
 * redraw the name, active pet count, default marker and move button. The move button is hidden
 * while the picked tab equals defaultRoomColor.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import util.Dialogs;
import util.DisplayUtil;
import app.command.Command;
import app.command.DelayedCommand;

public class FriendRoomPopup extends BasePopup implements View.OnClickListener {
    String friendName;
    UserRoomInfo[] rooms;
    UserPetInfo[] pets;
    /**
     * Starts as 1 but the constructor overwrites it from roomInfo; the move button copies the
     * selection into it before sending.
     */
    int defaultRoomColor = 1;
    /**
     * selectRoom only changes this to a color that findRoomByColor resolves.
     */
    int selectedRoomColor = 1;

    public FriendRoomPopup(Context context, PopupHost host, UICommandListener uiListener, UserRoomInfo[] rooms, UserRoomInfo roomInfo, UserPetInfo[] pets, String friendName) {
        super(context, host);
        this.uiListener = uiListener;
        this.rooms = rooms;
        this.pets = pets;
        this.friendName = friendName;
        // Only the color of roomInfo is kept; it decides which tab is selected first.
        this.defaultRoomColor = roomInfo.getColor();
    }

    @Override
    protected View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        contentView = ViewAnimationHelper.safeInflate(inflater, R.layout.popup_select_friend_room, null);

        // close button
        contentView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FriendRoomPopup.this.dismiss();
            }
        });
        String message = getContext().getString(R.string.myroom_ui_watch_other_rooms);
        message = String.format(message, friendName);

        // message
        TextView tv = contentView.findViewById(R.id.tv_message);
        tv.setText(message);

        contentView.findViewById(R.id.btn_move_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked room becomes the current one before refreshSelection, so the move
                // button is hidden as the popup closes.
                FriendRoomPopup.this.defaultRoomColor = selectedRoomColor;
                refreshSelection();

                // After a tab click, selectRoom has already checked that this color has a room, so
                // the lookup finds it; command 22 carries its room number.
                int roomNo = findRoomByColor(selectedRoomColor).getRoomNo();
                FriendRoomPopup.this.sendCommand(22, roomNo);
                FriendRoomPopup.this.dismiss();
            }
        });

        selectedRoomColor = this.defaultRoomColor;

        LinearLayout roomContainer = contentView.findViewById(R.id.layer_container);
        // Tabs are added in color order, so child index i holds color i + 1, and refreshSelection
        // walks all 14 by index.
        for (int i = 0; i < 14; i++) {
            int color = i + 1;

            addRoomTab(inflater, roomContainer, color);
        }
        selectRoom(selectedRoomColor);

        // rooms further right are scrolled into view
        if( selectedRoomColor > 8 ) {
            // Colors 9 to 14 sit toward the right end of the strip; the budget of 50 lets the
            // scroll retry until it reaches the end.
            scheduleScroll(10L, 50);
        }

        return contentView;
    }


    /**
     * Returns the room flagged as default, or the first room if none is flagged; an empty rooms
     * array makes rooms[0] throw.
     */
    UserRoomInfo getDefaultRoomInfo() {
        for( UserRoomInfo roomInfo: rooms ) {
            if( roomInfo.isDefault() ) {
                return( roomInfo );
            }
        }
        return( rooms[0] );
    }

    void addRoomTab(LayoutInflater inflater, LinearLayout container, int color) {
        View roomTab = ViewAnimationHelper.safeInflate(inflater, R.layout.view_friend_room, null);
        // The color is stored as an Integer tag, which onClick and refreshSelection read back to
        // map a tab to its room.
        roomTab.setTag(color);

        ImageView iv = roomTab.findViewById(R.id.iv_room);
        int resId = Constants.INSTANCE.getRoomImageRes(color);
        iv.setImageResource(resId);

        container.addView(roomTab, new LinearLayout.LayoutParams(DisplayUtil.PixelFromDP(36.0f), ViewGroup.LayoutParams.MATCH_PARENT));

        // OnClick Listener
        roomTab.setOnClickListener(this);

        // alpha
        boolean hasRoom = findRoomByColor(color) != null;
        // Tabs for colors with no room stay clickable but nearly transparent; selectRoom answers
        // them with an alert.
        roomTab.setAlpha(hasRoom ? 1.0f : 0.15f);
    }

    /**
     * Counts the pets in roomNo whose status is 1; pets with any other status are skipped.
     */
    int countActivePets( int roomNo ) {
        int count = 0;
        for( UserPetInfo petInfo: pets ) {
            if( petInfo.getStatus() != 1 ) {
                continue;
            }
            if( petInfo.getRoomNo() == roomNo ) {
                count++;
            }
        }
        return( count );
    }

    /**
     * Returns the first room with this color, or null when none has it, which callers use to dim
     * and reject missing rooms.
     */
    UserRoomInfo findRoomByColor( int color ) {
        for( UserRoomInfo roomInfo: rooms ) {
            if( color == roomInfo.getColor() ) {
                return( roomInfo );
            }
        }
        return( null );
    }

    @Override
    public void onClick(View view) {
        int color = (int)view.getTag();
        if( color == selectedRoomColor) {
            // same selection
            return;
        }
        selectRoom(color);
    }

    /**
     * Scrolls the strip to its right end after delayMillis and repeats, with tag as the number of
     * attempts left; the chain stops at tag 0, when the popup is detached, or once the scroll has
     * reached the end.
     */
    void scheduleScroll(long delayMillis, int tag) {
        if( 0 == tag) {
            return;
        }
        DelayedCommand command = new DelayedCommand(delayMillis);
        command.setTag(tag);
        command.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if( !attached ) {
                    return;
                }
                HorizontalScrollView scrollView = contentView.findViewById(R.id.scroll_view);
                float curScroll = scrollView.getScrollX();

                // The strip length is the 36 dp tab width times 14; e.g. at 72 px per tab it is
                // 1008 px, so a 600 px wide view can scroll at most 408 px.
                float maxScroll = DisplayUtil.PixelFromDP(36.0f) * 14 - scrollView.getWidth();
                if( curScroll >= maxScroll ) {
                    return;
                }
                scrollView.scrollTo((int)maxScroll, 0);
                // Each retry passes a tag one lower, so a start of 50 gives at most 50 scroll
                // attempts.
                scheduleScroll(10L, command.getTag() - 1 );
            }
        });
        command.execute();
    }

    void selectRoom( int color ) {
        UserRoomInfo roomInfo = findRoomByColor(color);
        if( null == roomInfo ) {
            // can't select room who is not added to list.

            Dialogs.showAlertOK((BaseActivity)host.getActivity(), getContext().getString(R.string.myroom_ui_room_not_yet));
            return;
        }
        selectedRoomColor = color;
        refreshSelection();
    }

    void refreshSelection() {
        // Uses the field, meaning the room the popup was opened for, not the flagged default room
        // read below.
        boolean currRoomSelected = selectedRoomColor == defaultRoomColor;

        UserRoomInfo defaultRoom = getDefaultRoomInfo();
        // This local hides the field, so the default marker follows the room flagged isDefault
        // while currRoomSelected follows the field.
        int defaultRoomColor = defaultRoom.getColor();

        // selected room info.
        View layer = contentView.findViewById(R.id.layer_control_panel);
        layer.setVisibility( View.VISIBLE );

        UserRoomInfo roomInfo = findRoomByColor(selectedRoomColor);

        // room name
        TextView tv = (TextView) contentView.findViewById(R.id.tv_room_name);
        tv.setText(roomInfo.getRoomName());

        // pet count
        tv = (TextView) contentView.findViewById(R.id.tv_room_pet_count);
        tv.setText(countActivePets(roomInfo.getRoomNo()) +"");

        // move room button
        View btn = contentView.findViewById(R.id.btn_move_room);
        // The button is visible only when a room other than the current one is picked.
        btn.setVisibility(currRoomSelected ? View.GONE : View.VISIBLE);

        ViewGroup container = contentView.findViewById(R.id.layer_container);
        for( int i=0; i< 14; i++ ) {
            View tab = container.getChildAt(i);
            int tag = (int) tab.getTag();

            boolean isSelected = selectedRoomColor == tag;

            View iv = tab.findViewById( R.id.iv_room );
            iv.setSelected(isSelected);

            boolean isDefault = defaultRoomColor == tag;
            View tvDefault = tab.findViewById( R.id.tv_default );
            tvDefault.setVisibility( isDefault ? View.VISIBLE : View.INVISIBLE );
        }
    }
}

/*
 * Lists the user's other rooms that hold pets, each row showing the room's name, color, pet count
 * and pet icons, so that a pet can be called into the room currentRoomNo. Clicking a pet remembers
 * its view and sends command 24 with that pet. Between show and dismiss the popup observes event
 * 59, and each such event dims the remembered pet and lowers its room's count by one.
 * refreshRoomList builds the rows from MyProfile data, and getContentView hides the description
 * when no row was added.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.data.UserRoomInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import util.DisplayUtil;
import util.StringHelper;
import app.command.EventDispatcher;

import java.util.ArrayList;

public class MovePetPopup extends BasePopup implements EventDispatcher.EventObserver, View.OnClickListener {
    /**
     * The pet view clicked last; decrementPetCount acts on it when event 59 arrives.
     */
    View selectedView;
    final int rowCapacity = 5;

    LinearLayout petContainer;
    /**
     * The room pets would be called into; it is left out of the list.
     */
    int currentRoomNo;

    public MovePetPopup(Context context, PopupHost host, UICommandListener uiListener, int roomNo) {
        super(context, host);
        this.uiListener = uiListener;
        currentRoomNo = roomNo;
    }

    @Override
    public void dismiss() {
        // The dismissed check stops a second dismiss from unregistering the observer again.
        if( dismissed ) {
            return;
        }
        EventDispatcher.getInstance().unregisterObserver(59, this);
        super.dismiss();
    }

    @Override
    protected View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        contentView = ViewAnimationHelper.safeInflate(inflater,R.layout.popup_move_my_pet, null);

        contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MovePetPopup.this.dismiss();
            }
        });

        petContainer = contentView.findViewById(R.id.pet_container);
        // The rows must exist before the empty check below.
        refreshRoomList();
        boolean isEmpty = petContainer.getChildCount() == 0;

        // The description is hidden when no room has pets to call; tv_empty, shown by
        // refreshRoomList, takes its place.
        UserRoomInfo roomInfo = MyProfile.getRooms().findMyRoomByNo(currentRoomNo);
        String message = String.format(getContext().getString(R.string.myroom_ui_call_pet_desc), roomInfo.getRoomName());
        TextView tv = (TextView) contentView.findViewById(R.id.tv_message);
        tv.setText(message);
        tv.setVisibility( isEmpty ? View.GONE : View.VISIBLE );
        return contentView;
    }

    /**
     * Adds a 65 dp wide cell with the pet's name and icon, using pet_large_default as the fallback
     * image, and tags the cell with the pet for onClick.
     */
    void addPetRow(LayoutInflater inflater, LinearLayout container, UserPetInfo petInfo) {
        View petView = ViewAnimationHelper.safeInflate(inflater,R.layout.row_room_pet, null);
        TextView tv = (TextView)petView.findViewById(R.id.tv_pet_item);
        tv.setText(petInfo.getName());

        // pet image
        ImageView iv = petView.findViewById(R.id.iv_pet_face);
        String petId = petInfo.getPetId();
        Bitmap bitmap = ObjResourceManager.getInstance().loadPetIconBitmap(petId, "pet_large_"+ petId +".png",
                R.drawable.pet_large_default);
        iv.setImageBitmap(bitmap);

        // set entity
        petView.setTag(petInfo);
        petView.setOnClickListener(this);

        container.addView(petView, new LinearLayout.LayoutParams( DisplayUtil.PixelFromDP(65.0f), LinearLayout.LayoutParams.MATCH_PARENT));
    }

    void addRoomRow(UserRoomInfo roomInfo, ArrayList<UserPetInfo> pets) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View roomView = ViewAnimationHelper.safeInflate(inflater, R.layout.row_room_pets, null);
        LinearLayout petsContainer = roomView.findViewById(R.id.room_pet_container);

        // The row is attached before it is filled; its pet cells go into room_pet_container inside
        // it.
        petContainer.addView(roomView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // room name
        TextView tv = (TextView)roomView.findViewById(R.id.tv_room_name);
        tv.setText(roomInfo.getRoomName());
        tv.setTextColor(Constants.INSTANCE.getRoomColor(roomInfo.getColor()));

        // pet count
        int petCount = pets.size();
        tv = (TextView)roomView.findViewById(R.id.tv_pet_count);
        // The count is stored only as this text and is parsed back by decrementPetCount.
        tv.setText(StringHelper.getCommaNumber(petCount));

        // room image
        ImageView iv = (ImageView)roomView.findViewById(R.id.iv_room);
        int resId = Constants.INSTANCE.getRoomImageRes(roomInfo.getColor());
        iv.setImageResource(resId);

        // default sign
        roomView.findViewById(R.id.tv_default).setVisibility(roomInfo.isDefault() ? View.VISIBLE : View.INVISIBLE);

        for( int i=0; i<petCount; i++ ) {
            addPetRow(inflater, petsContainer, pets.get(i));
        }
    }

    /**
     * Collects every pet whose room number matches, whatever its status, in MyProfile's order.
     */
    ArrayList<UserPetInfo> getPetsInRoom(int roomNo) {
        ArrayList<UserPetInfo> petList = new ArrayList<>();
        for( UserPetInfo pet: MyProfile.getPets().getMyPetInfos() ) {
            if( roomNo == pet.getRoomNo() ) {
                petList.add(pet);
            }
        }
        return( petList );
    }

    /**
     * Applies a finished move to the last clicked pet, and does nothing when the popup is
     * detached, no pet was clicked, or the view is not nested four levels deep.
     */
    void decrementPetCount() {
        if( !attached ) {
            return;
        }
        if( null == selectedView) {
            return;
        }

        if( null == selectedView.getParent() ) {
            return;
        }
        if( null == selectedView.getParent().getParent() ) {
            return;
        }
        if( null == selectedView.getParent().getParent().getParent() ) {
            return;
        }
        if( null == selectedView.getParent().getParent().getParent().getParent() ) {
            return;
        }
        // The moved pet stays in the list but is dimmed and disabled so it can't be picked again.
        selectedView.setAlpha( 0.15f );
        selectedView.setEnabled( false );

        // update pet count field.
        View view = (View)selectedView.getParent().getParent().getParent().getParent();
        TextView tv = (TextView)view.findViewById(R.id.tv_pet_count);
        if( null == tv ) {
            return;
        }
        // Parses the number written by addRoomRow; e.g. "3" becomes "2".
        int petCount = Integer.valueOf(tv.getText().toString());
        --petCount;
        tv.setText( petCount + "");
    }

    void refreshRoomList() {
        petContainer.removeAllViews();

        // Rooms are visited by color from 1 to 14, so the rows appear in color order and colors
        // with no room are skipped.
        for( int color =1; color <= 14; color++ ) {
            UserRoomInfo curRoom = MyProfile.getRooms().findMyRoomByColor(color);
            if( null == curRoom ) {
                continue;
            }

            int curRoomNo = curRoom.getRoomNo();

            if( currentRoomNo == curRoomNo ) {
                // except current room.
                continue;
            }

            ArrayList<UserPetInfo> pets = getPetsInRoom(curRoomNo);
            if( 0 == pets.size() ) {
                continue;
            }

            addRoomRow(curRoom, pets);
        }

        boolean isEmptyContainer = petContainer.getChildCount() == 0;

        View tv = contentView.findViewById(R.id.tv_empty);
        tv.setVisibility( isEmptyContainer ? View.VISIBLE : View.GONE );
    }

    @Override
    public void onClick(View view) {
        selectedView = view;
        UserPetInfo petInfo = (UserPetInfo)view.getTag();
        // The count changes only when event 59 follows this command.
        sendCommand(24, petInfo);
    }

    @Override
    public void onEventDispatched(int evtCode, Object param) {
        switch( evtCode ) {
            case 59:
                decrementPetCount();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // Registering after super.show() pairs with the unregister in dismiss.
        EventDispatcher.getInstance().registerObserver(59, this);
    }
}

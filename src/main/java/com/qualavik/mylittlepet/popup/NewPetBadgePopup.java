/*
 * Popup shown for a new pet that displays a message and the pet's master badge. OK dismisses the
 * popup and opens PetBookActivity. Cancel and a background tap both dismiss it and open the main
 * menu intent for "myroom", with newPetUid as an extra.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.ui.common.PetMasterBadgeView;
import com.qualavik.mylittlepet.ui.friend.PetBookActivity;
import com.qualavik.mylittlepet.ui.main.MainActivity;
import util.Logger;

public class NewPetBadgePopup extends BasePopup {
    String petId;
    String newPetUid;
    boolean showMyRoom;

    public NewPetBadgePopup(Context context, PopupHost parentView, String petId, String newPetUid, boolean showMyRoom) {
        super(context, parentView);
        this.petId = petId;
        this.newPetUid = newPetUid;
        this.showMyRoom = showMyRoom;
        setCancellable(true);
    }

    @Override
    protected View getContentView() {
        AppState.getInstance().trackScreenView("입양 축하 팝업");
        contentView = inflateLayout(R.layout.popup_new_badge);
        // When showMyRoom is true a fixed message is used; otherwise the message is formatted with
        // the name of the default room from MyProfile.
        String message = showMyRoom ? getContext().getString(R.string.petbook_ui_new_badge_myroom) :
                String.format(Logger.context.getString(R.string.petbook_ui_new_badge), MyProfile.getRooms().getDefaultRoomInfo().getRoomName());
        // Newlines become <BR/> because Html.fromHtml treats a plain newline as whitespace.
        message = message.replace("\n", "<BR/>");
        ((TextView)contentView.findViewById(R.id.text_message)).setText(Html.fromHtml(message));

        PetMasterBadgeView badgeView = (PetMasterBadgeView)contentView.findViewById(R.id.view_badge);
        // The badge view gets the badge count that MyProfile's pet data holds for petId.
        int badgeValue = MyProfile.getPets().getMyBadgeCount(petId);
        badgeView.setBadgeInfo(petId, badgeValue);

        contentView.findViewById(R.id.button_OK).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(context, PetBookActivity.class);
                // The context is read before dismiss and the Activity is started after it, so the
                // popup has already been removed from its host when the new screen opens.
                dismiss();
                context.startActivity(intent);
            }
        });

        contentView.findViewById(R.id.button_Cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = MainActivity.Companion.getMainMenuIntent(getContext(), "myroom");
                intent.putExtra("newPetUid", newPetUid);
                dismiss();
                context.startActivity(intent);
            }
        });

        return contentView;
    }

    /**
     * Works like the Cancel button: the intent is built first, the base class then dismisses, and
     * the main menu opens with newPetUid.
     */
    @Override
    public void handleBackgroundCancel() {
        Context context = getContext();
        Intent intent = MainActivity.Companion.getMainMenuIntent(getContext(), "myroom");
        intent.putExtra("newPetUid", newPetUid);
        super.handleBackgroundCancel();
        context.startActivity(intent);
    }
}

/*
 * Lists the given pets with icon and name, optionally showing a friend's profile picture above
 * them, and reports the tapped pet through the popup's UI command listener. Tapping a row sends
 * command 14 with that pet and dismisses. The close button only dismisses, so no pet is sent.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;
import com.facebook.drawee.view.SimpleDraweeView;

public class SelectPetDialog extends BasePopup {
    /**
     * Backs the list directly; row positions index into this array, both when drawing rows and
     * when handling taps.
     */
    UserPetInfo[] pets;
    HelloPetFriend helloFriend;
    String message;

    public SelectPetDialog(Context context, PopupHost popupHost, UICommandListener uiListener, HelloPetFriend friend, UserPetInfo[] pets, String message) {
        super(context, popupHost);
        setUiCommandListener(uiListener);

        this.helloFriend = friend;
        this.pets = pets;
        this.message = message;
    }

    @Override
    protected View getContentView() {
        Context context = getContext();

        View layout = inflateLayout(R.layout.popup_select_pet);
        TextView messageTextView = layout.findViewById(R.id.text_message);
        messageTextView.setText(message);

        // Without a friend, the profile view keeps whatever the layout gives it.
        if (helloFriend != null) {
            SimpleDraweeView picture = layout.findViewById(R.id.iv_profile);
            ViewAnimationHelper.setPhotoImageView(picture, helloFriend.getImageUrl());
        }

        ListView listView = layout.findViewById(R.id.list_view);
        // The resource id 0 is never inflated, because the overridden getView builds the rows
        // itself.
        ArrayAdapter adapter = new ArrayAdapter<UserPetInfo>(context, 0, pets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused as is, and only its image and text are replaced below.
                if (v == null)
                    v = inflateLayout(R.layout.row_pet_item);

                UserPetInfo pet = pets[position];
                String petId = pet.getPetId();
                ImageView petImage = v.findViewById(R.id.image_user_profile);
                // The icon file name follows the pet id: for example, id "a1" asks for
                // "pet_large_a1.png", with pet_large_default passed as the default drawable.
                petImage.setImageBitmap(ObjResManager.INSTANCE.loadPetIconBitmap(petId, "pet_large_" + petId + ".png", R.drawable.pet_large_default));

                TextView petName = v.findViewById(R.id.tv_row_title);
                petName.setText(pet.getName());

                return v;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // pass the chosen pet to the UI command listener
                sendCommand(14, pets[position]);
                dismiss();
            }
        });

        View closeButton = layout.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing sends no command, so the listener hears nothing when no pet is chosen.
                dismiss();
            }
        });

        return layout;
    }
}

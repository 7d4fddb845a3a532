/*
 * Builds a pet reward popup from three arguments: a cleared flag, a pet id and a price.
 * newInstance packs them into a Bundle, onCreate reads them back, and onCreateView uses them to
 * set the icon, a name message and two purchase buttons. While the popup is not cleared, both
 * buttons send taps to onClick, which passes the tapped view to the event dispatcher as event 98.
 * Once cleared, the buttons only get a clear-state background and stay without a listener.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.command.EventDispatcher;

import com.qualavik.mylittlepet.data.ItemDataBase;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.pet.ObjResourceManager;

import util.StringHelper;

public class PetRewardFragment extends Fragment implements View.OnClickListener {
    public static PetRewardFragment newInstance(boolean complete, String petId, String price) {
        PetRewardFragment fragment = new PetRewardFragment();
        Bundle args = new Bundle();

        args.putBoolean("clear", complete);
        args.putString("petId", petId);
        args.putString("price", price);
        fragment.setArguments(args);
        return fragment;
    }

    boolean cleared;
    String petId, price;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are kept when the fragment is recreated, so the fields are rebuilt from them
        // here. A fragment made without newInstance has no arguments, and getArguments() is then
        // null.
        cleared = getArguments().getBoolean("clear");
        petId = getArguments().getString("petId");
        price = getArguments().getString("price");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layer_popup_reward_pet, container, false);

        // The pet id picks both the icon file name and the lookup key, with pet_small_default as
        // the fallback resource.
        Bitmap petIcon = ObjResourceManager.getInstance().loadPetIconBitmap(petId, "pet_small_"+petId+".png", R.drawable.pet_small_default);
        ImageView iv = layout.findViewById(R.id.iv_pet_icon);
        iv.setImageBitmap(petIcon);

        TextView tv = layout.findViewById(R.id.tv_pet_name);

        // 미션 클리어한 경우 메시지 표시
        if(cleared)
            tv.setText(getResources().getString(R.string.popup_adopt_pet_complete,
                    ObjResourceManager.getInstance().getPetName(petId)));
        else
            tv.setText(getResources().getString(R.string.popup_adopt_pet,
                    ObjResourceManager.getInstance().getPetName(petId)));

        // The cookie button label below reads its cost from this record, so it must exist for
        // petId.
        ItemDataBase pet = RawDataCache.getInstance().findPetData(petId);

        // 실제 구매 버튼 [ 원 ]
        TextView btn = layout.findViewById(R.id.btn_money);
        btn.setText(getString(R.string.popup_mission_adpot_pay, price));
        // Both buttons carry the pet id as their tag, so whoever handles the dispatched view can
        // read which pet was chosen.
        btn.setTag(petId);
        if(cleared)
            btn.setBackgroundResource(R.drawable.bg_mission_adopt_button_left_clear);
        else
            btn.setOnClickListener(this);

        // 쿠키 구매 버튼 [ 쿠키 ]
        btn = layout.findViewById(R.id.btn_cookie);
        btn.setText(getString(R.string.popup_mission_adpot_cookie, StringHelper.getCommaNumber(pet.getCookieCost())));
        btn.setTag(petId);
        if(cleared)
            btn.setBackgroundResource(R.drawable.bg_mission_adopt_button_right_clear);
        else
            btn.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View v) {
        // Money and cookie buttons share this handler; the event 98 receiver gets the view itself
        // and must tell them apart by its id.
        EventDispatcher.getInstance().dispatchEvent(98, v);
    }
}

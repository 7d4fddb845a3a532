/*
 * Shows a queue of notice popups one after another in a single dialog, stepping through the popups
 * array with currentIndex. onCreate sets the layout and initViews calls showNextPopup, which
 * advances the index and either dismisses once the array is used up or renders the current item.
 * Each item is drawn as a helper layout or as a notice banner layout, chosen by comparing its
 * notice uid with the helper uid. Closing through either close button or back records a block
 * through NotiPopupManager and moves on. The link button and the banner run the current item's
 * link.
 */
package com.qualavik.mylittlepet.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.NotiPopupData;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.NotiPopupManager;
import com.facebook.drawee.view.SimpleDraweeView;

import util.DisplayUtil;
import util.StringHelper;

public class NotiPopupDialog extends Dialog implements View.OnClickListener {
    /**
     * Supplied by the caller; with an empty array the first showNextPopup dismisses the dialog
     * straight away.
     */
    NotiPopupData[] popups;

    /**
     * Starts at -1 so the first showNextPopup moves it to 0.
     */
    int currentIndex = -1;
    public NotiPopupDialog(Context context, NotiPopupData[] popups) {
        super(context, R.style.PopupTheme);
        this.popups = popups;

        AppState.getInstance().trackScreenView("공지 팝업");
    }

    /**
     * "E" gets the event label and "P" the pet park label; any other type, including null, gets
     * the notice label. Calling equals on the literal keeps a null type from throwing.
     */
    String getTypeLabel(String type) {
        if ("E".equals(type)) {
            return getContext().getString(R.string.noti_ui_type_event);
        } else if ("P".equals(type)) {
            return getContext().getString(R.string.noti_ui_type_petpark);
        } else
        {
            return getContext().getString(R.string.noti_ui_type_noti);
        }
    }

    /**
     * All three branches return the same drawable, so type changes only the label text and color.
     */
    int getTypeBackground(String type) {
        if ("E".equals(type)) {
            return R.drawable.bg_btn_noti_type_noti;
        } else if ("P".equals(type)) {
            return R.drawable.bg_btn_noti_type_noti;
        } else {
            return R.drawable.bg_btn_noti_type_noti;
        }
    }

    /**
     * Opaque ARGB text colors: one for "E", one for "P", and a third for any other type, including
     * null.
     */
    int getTypeColor(String type) {
        if ("E".equals(type)) {
            return 0xFFF55998;
        } else if ("P".equals(type)) {
            return 0xFFFFCE55;
        } else {
            return 0xFFF8941F;
        }
    }

    void onCloseCurrent()
    {
        // Every close blocks the current item for today; the checkbox is read only for non-helper
        // items, and when it is checked the item is also blocked forever.
        NotiPopupData currentItem = popups[currentIndex];
        NotiPopupManager.getInstance().blockToday(currentItem);
        if (!currentItem.getNoticeUid().equals(NotiPopupData.CREATOR.getHELPER_UID())) {
            // 헬퍼 팝업이 아닌 경우에만 체크
            CheckBox cb = (CheckBox)findViewById(R.id.btn_noti_close_today);
            if (cb.isChecked()) {
                NotiPopupManager.getInstance().blockForever(currentItem);
            }
        }
        // Advancing comes after the blocking so currentIndex still points at the item being
        // closed.
        showNextPopup();
    }

    void onLinkClicked()
    {
        NotiPopupData currentItem = popups[currentIndex];
        currentItem.executeLink(getContext());
    }

    void initViews()
    {
        // Both close buttons route through onClick to onCloseCurrent.
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_noti_close).setOnClickListener(this);

        showNextPopup();
    }

    void showNextPopup()
    {
        // The index is raised before the length check, so after the last item it equals
        // popups.length and the dialog dismisses instead of reading past the array.
        currentIndex++;
        if (currentIndex >= popups.length) {
            dismiss();
        }
        else {
            showCurrentPopup();
        }
    }

    void showCurrentPopup()
    {
        NotiPopupData currentItem = popups[currentIndex];

        // The close listener on the btn_close inside popup_bg is set again for each item shown.
        findViewById(R.id.popup_bg).findViewById(R.id.btn_close).setOnClickListener(this);

        if (currentItem.getNoticeUid().equals(NotiPopupData.CREATOR.getHELPER_UID())) {
            // 헬퍼 팝업
            showHelperPopup();
        }
        else {
            showNotiPopup();
        }
    }

    void showHelperPopup()
    {
        NotiPopupData currentItem = popups[currentIndex];

        // The helper frame is shown and the notice frame hidden; showNotiPopup does the reverse,
        // so only one frame is visible at a time.
        View frame = findViewById(R.id.layer_helper_frame);
        frame.setVisibility(View.VISIBLE);

        findViewById(R.id.layer_noti_frame).setVisibility(View.GONE);

        String message = currentItem.getMessage();
        // An empty message hides its view, though the text is still set.
        boolean hideMessage = StringHelper.isEmpty(message);

        frame.findViewById(R.id.tv_message).setVisibility(hideMessage?View.GONE:View.VISIBLE);
        ViewAnimationHelper.setTextView(frame, R.id.tv_message, message);
        TextView btnLink = frame.findViewById(R.id.btn_link);
        btnLink.setOnClickListener(this);

        String detailDesc = currentItem.getDetailDesc();
        // hideMessage is reused here for the detail description.
        hideMessage = StringHelper.isEmpty(detailDesc);
        // tv_detail_desc is looked up on the whole dialog rather than inside the helper frame.
        TextView tvDetail = findViewById(R.id.tv_detail_desc);

        if (!hideMessage) {
            tvDetail.setText(detailDesc);
            tvDetail.setVisibility(View.VISIBLE);
        }
        else {
            tvDetail.setVisibility(View.GONE);
        }

    }

    void showNotiPopup()
    {
        NotiPopupData currentItem = popups[currentIndex];
        View frame = findViewById(R.id.layer_noti_frame);
        frame.setVisibility(View.VISIBLE);

        findViewById(R.id.layer_helper_frame).setVisibility(View.GONE);

        ViewAnimationHelper.setTextView(frame, R.id.tv_banner_title, currentItem.getTitle());

        String imgUrl = currentItem.getImageUrl();

        // The banner height keeps the 720:354 image ratio at the popup width, which is the display
        // width minus 27dp. For example, a popupWidth of 1053 px gives 1053*354/720 = 517 after
        // integer division. Multiplying before dividing keeps the result from rounding down to 0.
        int popupWidth = DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(27.0f);
        int imageWidth = 720;
        int imageHeight = 354;
        int adjustedHeight = popupWidth*imageHeight/imageWidth;
        SimpleDraweeView ivBanner = frame.findViewById(R.id.iv_noti_banner);
        ivBanner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adjustedHeight));
        ViewAnimationHelper.setPhotoImageView(ivBanner, imgUrl);
        ivBanner.setOnClickListener(this);


        String typeLabel = getTypeLabel(currentItem.getType());
        TextView tvType = frame.findViewById(R.id.tv_noti_type);
        tvType.setText(typeLabel);
        tvType.setBackgroundResource(getTypeBackground(currentItem.getType()));
        tvType.setTextColor(getTypeColor(currentItem.getType()));

        CheckBox cb = (CheckBox)findViewById(R.id.btn_noti_close_today);
        // The checkbox is cleared for each notice item so one item's choice does not carry over to
        // the next.
        cb.setChecked(false);
    }

    @Override
    public void onBackPressed() {
        // Back closes and blocks only the current item, then shows the next one, instead of
        // dismissing the whole queue.
        onCloseCurrent();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_close :
            case R.id.btn_noti_close:
                onCloseCurrent();
                break;
            case R.id.btn_link :
            case R.id.iv_noti_banner :
                onLinkClicked();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_notification);

        initViews();
    }

    @Override
    public void show() {
        super.show();
    }
}

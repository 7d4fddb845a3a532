/*
 * Lets the user preview and save the home pet's size and transparency. getContentView loads the
 * saved scale and alpha from PrefStore, maps them onto two SeekBars and shows a sample pet at
 * those values. onProgressChanged turns progress back into values and updates the preview live. OK
 * writes both values to preferences; cancel or a tap on the background dismisses without saving.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.pet.PetControl;

import util.DisplayUtil;
import util.PrefStore;

/**
 * 펫 크기와 투명도를 조정한다
 */
public class PetScaleDialog extends BasePopup implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    TextView sizeText;
    TextView alphaText;
    SeekBar sizeSeekBar;
    SeekBar alphaSeekBar;
    PetControl petControl;
    float scale;
    float alpha;

    /**
     * Size progress 0..8 maps to scale (p+7)/10, from 0.7 to 1.5; alpha progress 0..8 maps to
     * (p+2)/10, from 0.2 to 1.0.
     */
    final int sizeOffset = 7;
    final int sizeLimit = 15;
    final int alphaOffset = 2;
    final int scaleDivisor = 10;
    public PetScaleDialog(Context context, PopupHost host) {
        super(context,host);
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_pet_control);
        contentView.findViewById(R.id.popup_bg).setOnClickListener(this);
        contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // The preview pet is centered in a 140x138dp area.
        int w = DisplayUtil.PixelFromDP(140.0f);
        int h = DisplayUtil.PixelFromDP(138.0f);

        petControl = (PetControl)contentView.findViewById(R.id.pet_control);
        petControl.setTouchable(false);
        petControl.setCanMove(false);
        petControl.setIgnorePositionOffset(true);
        petControl.moveObjPosition(new Point(w/2, h/2), false);
        // The preview always uses pet resource "1003".
        petControl.setResInfo("pet", "1003");
        petControl.setDistanceScale(0.84f);

        scale = PrefStore.getConfigFloat(getContext(), "setting.home.pet.scale", 1.0f);
        alpha = PrefStore.getConfigFloat(getContext(), "setting.home.pet.alpha", 1.0f);

        sizeSeekBar = (SeekBar)contentView.findViewById(R.id.seekbar_size);
        int actualSizeLimit = sizeLimit - sizeOffset;
        sizeSeekBar.setMax(actualSizeLimit);
        // Inverse of the size mapping: a saved scale of 1.0 gives 10-7 = 3.
        int sizeProgress = (int)(scale*10)-sizeOffset;
        sizeSeekBar.setProgress(sizeProgress);
        sizeSeekBar.setOnSeekBarChangeListener(this);

        alphaSeekBar = (SeekBar)contentView.findViewById(R.id.seekbar_alpha);
        alphaSeekBar.setMax(10-alphaOffset);
        // Inverse of the alpha mapping: a saved alpha of 1.0 gives 10-2 = 8, the maximum.
        int alphaProgress = (int)(alpha*10)-alphaOffset;
        alphaSeekBar.setProgress(alphaProgress);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        sizeText = (TextView)contentView.findViewById(R.id.tv_pet_size);
        alphaText = (TextView)contentView.findViewById(R.id.tv_pet_alpha);
        sizeText.setText(String.format("x%.1f", scale));
        // The percentage is truncated: an alpha of 0.7 shows "70%".
        alphaText.setText(String.format("%d%%", (int)(alpha*100)));
        petControl.setViewScale(scale);
        petControl.setViewAlpha(alpha);
        return contentView;
    }

    void saveSettings()
    {
        // Saves the current fields, which the seek bars update; a bar left untouched keeps the
        // value loaded at open.
        PrefStore.setConfigFloat(getContext(), "setting.home.pet.scale", scale);
        PrefStore.setConfigFloat(getContext(), "setting.home.pet.alpha", alpha);

        dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.popup_bg :
            case R.id.btn_cancel : dismiss(); break;
            case R.id.btn_ok : saveSettings(); break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Size progress 5 gives scale 1.2 and the label "x1.2".
        if (seekBar == sizeSeekBar) {
            scale = (progress+sizeOffset)/(float)scaleDivisor;
            sizeText.setText(String.format("x%.1f", scale));
            petControl.setViewScale(scale);
            petControl.refreshViewScale();
        }
        else { // alpha
            // Any bar other than the size bar is treated as alpha: progress 3 gives 0.5 and the
            // label "50%".
            alpha = (progress+alphaOffset)/(float)scaleDivisor;

            alphaText.setText(String.format("%d%%", (int)(alpha*100)));
            petControl.setViewAlpha(alpha);
            petControl.refreshViewAlpha();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }
}

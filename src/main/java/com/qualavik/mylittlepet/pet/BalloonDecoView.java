/*
 * Plain speech balloon: a deco that can't be touched or clicked, anchored above and beside the
 * pet, whose background image depends on the pet's facing side.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;

import com.qualavik.mylittlepet.R;

public class BalloonDecoView extends AbstractBalloonDeco {
    public BalloonDecoView(Context context, boolean windowBased, DecoHost host, PetBalloon balloon, PetBalloonView.BalloonTagDecoder tagDecoder) {
        super(context, windowBased, host, balloon, tagDecoder);
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.Balloon;
    }

    @Override
    protected void applyBackground() {
        // Uses the left-pointing background when the recorded direction equals Left; any other
        // direction gets the default background.
        if (this.direction == ObjControlBase.HorizontalSide.Left)
            this.balloonView.setBackgroundResource(R.drawable.bg_balloon_left);
        else
            this.balloonView.setBackgroundResource(R.drawable.bg_balloon);
    }

    @Override
    public boolean isTouchable() {
        return false;
    }
    @Override
    public boolean isClickable() {
        return false;
    }
    @Override
    protected boolean isAnchoredAbove() {
        return true;
    }
}

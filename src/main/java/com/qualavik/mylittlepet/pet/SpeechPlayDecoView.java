/*
 * Shows a speech-play animation at the host's deco control and hides it after a delay. Each
 * buildView adds a fresh image, measures it, starts its animation and starts a 5000 ms
 * DelayedCommand whose completion calls hide(). onHidden cancels the pending command. Its bounds
 * straddle the control's left edge, a little above the control's vertical centre, and the measured
 * size also fixes onMeasure.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.command.Command;
import app.command.DelayedCommand;
import com.qualavik.mylittlepet.R;
import util.DisplayUtil;

public class SpeechPlayDecoView extends DecoView {
    Point size;
    ImageView playImage;
    DelayedCommand hideTimer;

    public SpeechPlayDecoView(Context context, boolean windowBased, DecoHost host) {
        super(context, windowBased, host);
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        cancelTimer();
    }

    @Override
    public Rect calcDecoViewBounds(int viewWidth, int viewHeight) {
        Rect tempRc = host.getDecoControlBounds();

        // Centres the image on the left edge, and vertically on a point one fifth of the control
        // height above its centre. Example: control (100, 200, 300, 350) with a 40x30 image gives
        // left 80 and top 275 - 30 - 15 = 230, so bounds (80, 230, 120, 260).
        int left = tempRc.left - size.x / 2;
        int top = tempRc.centerY() - tempRc.height() / 5 - size.y / 2;

        bounds.set( left, top, left + size.x, top + size.y);

        return bounds;
    }


    @Override
    protected boolean buildView() {
        playImage = new ImageView(getContext());
        playImage.setImageResource(R.drawable.anim_speech_play);
        addView( playImage, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Set before the animation and timer start; onMeasure and calcDecoViewBounds both read it.
        size = DisplayUtil.getViewSize(playImage);

        // A failed cast or start is swallowed, so the view still builds and the timer still runs.
        try {
            ((AnimationDrawable)playImage.getDrawable()).start();
        } catch (Throwable t) {}

        startTimer();

        return true;
    }

    void startTimer() {
        // Cancelling first keeps at most one pending hide command.
        cancelTimer();

        hideTimer = new DelayedCommand(5000);
        hideTimer.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                hide();
            }
        });
        hideTimer.execute();
    }

    void cancelTimer() {
        if ( hideTimer == null) return;

        hideTimer.cancel();
        // Clearing the field makes later calls return early at the null check.
        hideTimer = null;
    }

    @Override
    public View getContentView() {
        return playImage;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.SpeechPlay;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size.x, size.y);
    }


    @Override
    public boolean isTouchable() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }
}

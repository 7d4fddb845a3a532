/*
 * Shows a non-touchable error image centred under the host's deco control and hides it again after
 * a delay. buildView creates the image, records its size and starts a 5000 ms DelayedCommand whose
 * completion calls hide(). onHidden cancels that command, so a hide from elsewhere leaves no
 * pending timer. The recorded size drives both onMeasure and calcDecoViewBounds, so buildView must
 * run before either of them.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.command.Command;
import app.command.DelayedCommand;
import com.qualavik.mylittlepet.R;
import util.DisplayUtil;

public class ErrorDecoView extends DecoView {
    int gapPx;
    Point size;
    ImageView errorImage;
    DelayedCommand hideTimer;

    public ErrorDecoView(Context context, boolean windowBased, DecoHost host) {
        super(context, windowBased, host);

        // Vertical gap, 5 dp converted to pixels, between the control's bottom edge and the image.
        gapPx = DisplayUtil.PixelFromDP(5);
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        cancelTimer();
    }

    @Override
    public Rect calcDecoViewBounds(int viewWidth, int viewHeight) {
        Rect tempRc = host.getDecoControlBounds();

        // Example: control centerX 200 and bottom 300, a 40x30 image and a gap of 10 px give
        // bounds (180, 310, 220, 340).
        int left = tempRc.centerX() - size.x / 2;
        int top = tempRc.bottom + gapPx;

        bounds.set( left, top, left + size.x, top + size.y);

        return bounds;
    }


    @Override
    protected boolean buildView() {
        errorImage = new ImageView(getContext());
        errorImage.setImageResource(R.drawable.small_mic_error);
        addView( errorImage, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Measured once here; onMeasure reports this size whatever specs the parent passes.
        size = DisplayUtil.getViewSize(errorImage);

        startTimer();

        return true;
    }

    void startTimer() {
        // Cancelling first keeps at most one pending hide command when buildView runs again.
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
        return errorImage;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.SpeechError;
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

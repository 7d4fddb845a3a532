/*
 * Shows a speech-on animation centred under the host's deco control through one shared instance.
 * getInstance creates the view once and later only retargets it through setOptions. setOptions
 * hides the view if it already had a host, then swaps windowBased and host. buildView builds the
 * image only on its first call, so the child, its measured size and the started animation persist
 * across later shows. That size drives onMeasure and calcDecoViewBounds.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualavik.mylittlepet.R;
import util.DisplayUtil;

public class SpeechOnDecoView extends DecoView {
    /**
     * Shared by every getInstance caller; the Context passed on the first call stays with the
     * view.
     */
    static SpeechOnDecoView instance;

    ImageView onImage;
    Point size;
    int gapPx;

    protected SpeechOnDecoView(Context context, boolean windowBased, DecoHost host) {
        super(context, windowBased, host);

        gapPx = DisplayUtil.PixelFromDP(5);
    }

    public static SpeechOnDecoView getInstance( Context context, boolean windowBased, DecoHost host) {
        if ( instance == null) {
            instance = new SpeechOnDecoView(context, windowBased, host);
        } else {
            // On reuse the context argument is ignored; only windowBased and host change.
            instance.setOptions(windowBased, host);
        }
        return instance;
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }

    @Override
    public Rect calcDecoViewBounds(int viewWidth, int viewHeight) {
        Rect tempRc = host.getDecoControlBounds();

        // Same placement as the error deco: horizontally centred on the control and one gap below
        // its bottom, e.g. centerX 200, bottom 300, 40x30 image and 10 px gap give (180, 310, 220,
        // 340).
        int left = tempRc.centerX() - size.x / 2;
        int top = tempRc.bottom + gapPx;

        bounds.set( left, top, left + size.x, top + size.y);

        return bounds;
    }


    @Override
    protected boolean buildView() {
        // The guard stops repeated buildView calls from adding a second image child.
        if ( onImage == null) {
            onImage = new ImageView(getContext());
            onImage.setImageResource(R.drawable.anim_speech_on);
            addView(onImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            size = DisplayUtil.getViewSize(onImage);

            // The cast throws if the drawable is not an AnimationDrawable; the empty catch
            // swallows that and any other throwable, leaving the image unanimated.
            try {
                ((AnimationDrawable) onImage.getDrawable()).start();
            } catch (Throwable t) {
            }

        }
        return true;
    }

    void setOptions(boolean windowBased, DecoHost host) {
        if (this.host != null) {
            // hide() runs while the previous host is still assigned, before the fields are
            // replaced.
            hide();
        }

        this.windowBased = windowBased;
        this.host = host;
    }

    @Override
    public View getContentView() {
        return onImage;
    }

    @Override
    public DecoViewType getDecoViewType() {
        return DecoViewType.SpeechOn;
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

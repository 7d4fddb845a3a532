/*
 * Base for balloon decorations that float beside the pet. buildView parses the balloon text into a
 * PetBalloonView, records the pet's facing direction, lets the subclass set a background, and
 * caches the measured size in contentSize. calcDecoViewBounds then places that fixed-size box
 * relative to the host's control bounds, either above and to one side of the pet or centered over
 * it. onMeasure reports the cached size. buildView must run before calcDecoViewBounds, since that
 * method reads contentSize.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import util.DisplayUtil;

public abstract class AbstractBalloonDeco extends DecoView {
    /**
     * Shared by all instances. It is filled lazily with 25dp in pixels when the first balloon is
     * constructed, then used as the lowest top coordinate for balloons anchored above.
     */
    static int minTopOffset;

    PetBalloon balloon;
    PetBalloonView.BalloonTagDecoder tagDecoder;
    View balloonView;
    PetDirection direction;
    Point contentSize;
    String[] scenarioStates;
    /**
     * Tracks the last alpha pushed to balloonView, so setBalloonAlpha skips repeated calls with
     * the same value.
     */
    float balloonAlpha = 1.0f;

    /**
     * True places the balloon beside the pet's top edge, offset toward its facing direction; false
     * centers it directly above the pet.
     */
    protected abstract boolean isAnchoredAbove();
    protected void applyBackground() {

    }
    public String[] getScenarioStates() {
        return this.scenarioStates;
    }
    public void setScenarioStates(String[] states) {
        this.scenarioStates = states;
    }

    public AbstractBalloonDeco(Context context, boolean windowBased, DecoHost host, PetBalloon balloon, PetBalloonView.BalloonTagDecoder tagDecoder) {
        super(context, windowBased, host);

        if (minTopOffset == 0)
            minTopOffset = DisplayUtil.PixelFromDP(25);

        this.balloon = balloon;
        this.tagDecoder = tagDecoder;
    }

    @Override
    public Rect calcDecoViewBounds(int containerWidth, int containerHeight) {
        int balloonWidth = this.contentSize.x;
        int balloonHeight = this.contentSize.y;

        Rect petBounds = this.host.getDecoControlBounds();
        // oldBounds is the same Rect object as bounds, so the horizontal clamps below act on the
        // position computed in this call.
        Rect oldBounds = this.bounds;
        bounds.set(0, 0, this.contentSize.x, this.contentSize.y);
        if (this.isAnchoredAbove()) {
            float scale = this.host.getDecoControlViewScale();
            int x = (int)(20 * scale);
            // Example: with scale 1, pet top 300 and balloon height 100, y = 300 - 100 + 30 = 230,
            // so the balloon overlaps the pet by 30 pixels vertically; x = 20 is the horizontal
            // overlap.
            int y = (petBounds.top - balloonHeight) + (int)(30 * scale);
            int topOffset = minTopOffset;
            // If the balloon would rise above minTopOffset, it is pinned there and the horizontal
            // overlap is dropped, so it sits fully beside the pet.
            if (y < topOffset) {
                y = topOffset;
                x = 0;
            }
            if (this.direction == PetDirection.Right)
                this.bounds.offset(petBounds.right - x, y);
            else
                this.bounds.offset(petBounds.left - balloonWidth + x, y);
        }
        else {
            this.bounds.offset(petBounds.centerX() - (balloonWidth / 2), petBounds.top - balloonHeight);
        }

        // Inside a shared container the balloon is shifted back horizontally. As a separate window
        // it is instead made invisible, with alpha 0, whenever any part would fall outside the
        // container width.
        if (!windowBased) {
            if (oldBounds.left < 0)
                oldBounds.offset(-oldBounds.left, 0);
            else if (oldBounds.left + balloonWidth > containerWidth)
                this.bounds.offsetTo(containerWidth - balloonWidth, this.bounds.top);
        }
        else {
            boolean visible = (this.bounds.left >= 0 && this.bounds.left + balloonWidth <= containerWidth);
            this.setBalloonAlpha(visible ? 1.f : 0.f);
        }

        return this.bounds;
    }
    @Override
    protected boolean buildView() {
        PetBalloonView details = new PetBalloonView(getContext());

        // Text that fails to parse or yields no content leaves balloonView null. isValidBaloon
        // reports this, and setBalloonAlpha then ignores alpha changes.
        if (!details.parsePetBalloonText(balloon.getBalloonText().toString(), this.tagDecoder)) {
            balloonView = null;
            return false;
        }
        else
            balloonView = details;

        direction = host.getDecoControlDirection();
        applyBackground();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(balloonView, lp);
        // Measured once here, after the view is added. Later content changes are not picked up,
        // because onMeasure returns this cached size.
        this.contentSize = DisplayUtil.getViewSize(this);
        return true;
    }

    @Override
    public View getContentView() {
        return this.balloonView;
    }

    public boolean isValidBaloon() {
        return this.balloonView != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.contentSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            this.setMeasuredDimension(contentSize.x, contentSize.y);
        }
    }

    public void setBalloonAlpha(float alpha) {
        if (this.balloonAlpha != alpha && this.balloonView != null) {
            this.balloonAlpha = alpha;
            this.balloonView.setAlpha(alpha);
        }
    }
}

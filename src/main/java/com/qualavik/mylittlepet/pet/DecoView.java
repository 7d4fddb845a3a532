/*
 * Base for small views attached to a pet control, shown either inside the pet view's parent
 * FrameLayout or as a separate overlay window through WindowManager. show runs in a fixed order:
 * buildView creates the content, calcDecoViewBounds fills bounds, bounds become layout params for
 * the container or window, and finally the host is notified. updatePosition repeats the bounds
 * calculation and reapplies the params. hide detaches the view, notifies the host once, and clears
 * host and windowManager. Subclasses supply the content, the bounds rule and the touch behaviour.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.appframework.util.GarbageViewManager;

import util.UrlUtil;

public abstract class DecoView extends FrameLayout {
    /**
     * Callbacks into the pet control that owns the decoration: its bounds, direction, scale, view
     * and overlay mode, plus notifications for add, remove and events.
     */
    public interface DecoHost {
        Rect getDecoControlBounds();
        PetDirection getDecoControlDirection();
        boolean isDecoControlHidingAction();

        boolean isDecoControlLeftSide();
        float getDecoControlViewScale();
        void notifyAddDecoView(DecoView decoView);
        void notifyRemoveDecoView(DecoView decoView);
        View getDecoControlView();
        boolean isDecoControlOverlayMode();

        void notifyEventDecoView(DecoView decoView, String action, int param);

    }

    public enum DecoViewType {
        Balloon,
        InfoBalloon,
        TodayGift,
        InDate,
        Heart,
        Sticker,
        SmallGift,
        SpeechOn,
        SpeechPlay,
        SpeechError,
        Exclamation,
    }

    /**
     * Captured from the host at construction. It is passed inverted to the window params, and
     * changeOverlayMode re-adds the window when it changes.
     */
    protected boolean overlayMode;

    public abstract DecoViewType getDecoViewType();

    public abstract boolean isTouchable();

    protected Rect bounds = new Rect();
    protected DecoHost host;
    protected WindowManager windowManager;
    protected boolean windowBased;
    protected boolean contentHidden;

    public DecoView(Context context, boolean windowBased, DecoHost host) {
        super(context);
        this.windowBased = windowBased;
        this.host = host;
        overlayMode = host.isDecoControlOverlayMode();
    }

    protected FrameLayout.LayoutParams createLayoutParams() {
        // The margins place the view at the top-left corner of bounds inside the parent
        // FrameLayout; the size comes straight from bounds.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.bounds.width(), this.bounds.height());
        params.setMargins(this.bounds.left, this.bounds.top, 0, 0);
        return params;

    }

    protected WindowManager.LayoutParams createWindowLayoutParams() {
        boolean notTouchable = !isTouchable();
        // The window uses the same bounds. isTouchable decides the touch flag passed to the
        // helper, and the last flag is the inverse of overlayMode.
        return ViewAnimationHelper.getSystemWindowLayoutParams(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height(),
            notTouchable, ! overlayMode);
    }

    /**
     * Only usable on a window-based deco that is currently shown, since windowManager is set in
     * show and cleared in hide. Removing and re-adding the view is how the new window params take
     * effect.
     */
    public void changeOverlayMode(boolean overlay) {
        if (overlay == this.overlayMode)
            return;

        this.overlayMode = overlay;
        windowManager.removeView(this);
        windowManager.addView(this, createWindowLayoutParams());
    }

    public abstract Rect calcDecoViewBounds(int containerWidth, int containerHeight);

    /**
     * On OutOfMemoryError the inflation is retried exactly once; a second failure propagates to
     * the caller.
     */
    protected View inflateView(int layoutId) {
        try {
            return LayoutInflater.from(getContext()).inflate(layoutId, null);
        } catch (OutOfMemoryError e) {
            return LayoutInflater.from(getContext()).inflate(layoutId, null);
        }
    }

    public abstract View getContentView();
    protected float getContentAlpha() {
        return contentHidden ? 0.f : 1.f;
    }
    /**
     * contentHidden is stored even when no content view exists yet, so getContentAlpha stays
     * consistent for later use.
     */
    public void onApplyHiddenPetImage(ObjDecoControl decoControl, boolean hide) {
        this.contentHidden = hide;
        View v = getContentView();
        if (v == null)
            return;

        v.setAlpha(getContentAlpha());
    }
    public void hide() {
        // The host check makes the detach and the remove notification happen only once; a second
        // call only repeats onHidden. Errors from removeView are swallowed so cleanup continues.
        // Decos that are not window-based are handed to GarbageViewManager instead of being
        // removed here.
        if (this.host !=  null) {
            if (this.windowBased) {
                try {
                    windowManager.removeView(this);
                } catch (Throwable throwable) {

                }
            } else {
                GarbageViewManager.INSTANCE.addGarbageView(this);
            }
            this.host.notifyRemoveDecoView(this);
            this.host = null;
        }
        onHidden();
        windowManager = null;
    }

    /**
     * Returns false without attaching when buildView fails or, for window-based decos, when
     * overlay drawing is not permitted. In both cases the host is not notified.
     */
    public boolean show(int containerWidth, int containerHeight) {
        if (isTouchable())
            this.setClickable(true);

        // initialize content view
        if (!buildView())
            return false;

        // calculate view's position & size
        calcDecoViewBounds(containerWidth, containerHeight);

        if (windowBased) {
            if (!UrlUtil.checkCanDrawOverlays(getContext()))
                // no permission-granted, no needs further processing
                return false;

            windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(this, createWindowLayoutParams());
        } else {
            // The container is the parent of the pet control view, cast to FrameLayout to match
            // the params from createLayoutParams.
            FrameLayout container = (FrameLayout) this.host.getDecoControlView().getParent();
            container.addView(this, createLayoutParams());
        }
        this.host.notifyAddDecoView(this);
        return true;
    }

    protected abstract boolean buildView();

    /**
     * Must follow a successful show, because window-based decos need the windowManager obtained
     * there.
     */
    public void updatePosition(int containerWidth, int containerHeight) {
        calcDecoViewBounds(containerWidth, containerHeight);

        if (windowBased)
            windowManager.updateViewLayout(this, createWindowLayoutParams());
        else
            setLayoutParams(createLayoutParams());
    }

    public void handlePetClick() {
    }

    protected void onHidden() {

    }
}

/*
 * Shows one animated object image and turns raw touches into taps, double taps, long-press drags
 * and petting gestures, each reported through an ObjControlListener. It works in two layouts:
 * embedded in a parent view, where the image view is a child placed by margins, or desktop mode,
 * where the image view lives in a separate overlay window added through WindowManager. applyFrame
 * sets the bitmap and recomputes the image size from several scale factors. It then calls
 * moveObjPosition, which derives the final position and hands it to updateViewPosition. Resources
 * come from a shared ObjResourceManager and are released in clearAll. Double-tap, long-press and
 * movable-rect timers are DelayedCommands whose completion returns through onCommandCompleted.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.manager.TimeStateManager;
import com.qualavik.mylittlepet.ui.home.PetService;
import util.DisplayUtil;
import util.Logger;
import util.PrefStore;

import java.util.HashMap;

/**
 * Subclasses supply the petting, drag and tap reactions through the abstract hooks, and may
 * override the pinning and lifecycle hooks that return false or do nothing here.
 */
public abstract class ObjControlBase  extends FrameLayout implements Command.CommandListener, ObjResourceManager.ObjResultListener, EventDispatcher.EventObserver, ObjImageView.BitmapProvider {
    /**
     * Converted to pixels into dragThresholdPx once per loaded resource, in applyResourceScale.
     */
    protected final float dragSlopDp = 20;

    /**
     * dragObject reports Dragging when it asks the listener to limit a position.
     */
    public enum DragMode {
        Dragging,
        Move,
    }

    /**
     * Read only in initViews, so changing it affects only controls created afterwards.
     */
    public static boolean SHOW_TOUCH_REGION = false;
    /**
     * Combined with mirrored to decide whether the bitmap faces right and which way frame offsets
     * are applied.
     */
    public enum HorizontalSide {
        Left, Right
    }
    /**
     * setPetMoveMode returns early when the mode is unchanged, so the initial-center reset happens
     * only on a real change.
     */
    public enum MoveMode {
        Free, Limited,
    }
    public interface ObjControlListener {
        void onObjStartDragging(ObjControlBase objControl, Point objPosition);
        void onObjDoubleTapped(ObjControlBase objControl, Point position);
        void onObjSingleTapped(ObjControlBase objControl, Point position);
        void onObjEndDragging(ObjControlBase objControl, Point position);
        void onObjStartPetting(ObjControlBase objControl, Point position);
        void onObjEndPetting(ObjControlBase objControl, Point position);
        void onObjMoved(ObjControlBase objControl, Point calculatedOffsetRect);
        /**
         * pt is the control's own touchPosition, and dragObject moves to it right after this call,
         * so a listener can limit the drag by changing pt in place.
         */
        void onObjNeedLimitPosition(ObjControlBase objControl, DragMode mode, ObjAction.SpawnType fallbackSpawnType, Point pt, int objWidth, int objHeight);
    }
    /**
     * Called from onObjResourceResult; the ready callback fires after the resource is installed
     * and before the object is repositioned.
     */
    public interface ObjResourceListener {
        void onObjResourceReady(ObjControlBase objControl);
        void onObjResourceFailed(ObjControlBase objControl);
    }
    protected WindowManager windowManager;
    protected ObjImageView imageView;
    /**
     * In desktop mode this layout holds imageView inside its own overlay window; it is rebuilt on
     * each attachOverlay.
     */
    protected FrameLayout overlayLayout;
    protected boolean overlayAttached;
    protected ObjControlListener eventListener;
    /**
     * imageWidth/imageHeight are the scaled bitmap size; windowWidth/windowHeight are the touch
     * window size, raised to at least minSize except during the base action.
     */
    protected int imageWidth, imageHeight, minSize, windowWidth, windowHeight;
    protected boolean mirrored;
    /**
     * While true, window attach and detach callbacks return early, so re-creating the overlay does
     * not release resources or unregister observers.
     */
    protected boolean temporaryDetach;
    protected boolean attached;
    /**
     * Pairs requestResource with releaseResource so the shared manager sees at most one request
     * per control until it is released.
     */
    protected boolean resourceRequested;
    protected String resType, objId;
    protected ObjResource objResource;
    protected DelayedCommand doubleTapCommand, longPressCommand, movableRectCommand;
    /**
     * Limits where dragObject may move the touch point; when null, the getMovable* getters fall
     * back to the whole background.
     */
    protected Rect movableRect;
    protected ObjResourceListener resourceListener;
    protected boolean fixedPosition;
    protected boolean ignoreFrameFixedScale;
    protected boolean ignoreBaseScale;
    protected boolean ignoreFrameScale;
    protected float frameSkipRate;
    /**
     * Half the display density, e.g. a density of 3.0 gives 1.5, so a 100 px bitmap is drawn 150
     * px wide before other factors.
     */
    protected float baseImageScale;
    protected boolean ignorePositionOffset;
    protected boolean supportDoubleTap;
    protected boolean clampMovableRect;

    protected long movableRectDelay;

    /**
     * desktopMode must be set before initViews, because initViews only adds imageView as a child
     * when not in desktop mode.
     */
    public ObjControlBase(Context context, boolean desktopMode) {
        super(context);
        this.desktopMode = desktopMode;
        this.initialDesktopMode = desktopMode;
        initViews();
    }

    /**
     * desktopMode keeps its default false here, so the image view is always added as a child.
     */
    public ObjControlBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    protected void initViews() {
        // Lower bound for the window size of non-base actions, applied in setImageSize.
        minSize = DisplayUtil.PixelFromDP(50);
        this.windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        baseImageScale = getResources().getDisplayMetrics().density / 2;

        imageView = new ObjImageView(getContext());
        imageView.setListener(this);
        // In desktop mode the image view is added to the overlay layout in attachOverlay instead.
        if(desktopMode == false) {
            addView(imageView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        if(SHOW_TOUCH_REGION) setBackgroundColor(-com.google.android.material.R.anim.abc_fade_in);
    }

    /**
     * Cancels all pending timers before releasing the resource, so no timer completion can run
     * against a cleared control; listeners are dropped last.
     */
    public void clearAll(boolean destroy) {
        cancelLongPressTimer();
        cancelDoubleTapTimer();
        cancelMovableTimer();
        resetStateInitialized();
        releaseResource();

        if(Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Clear All");
        eventListener = null;
        resourceListener = null;
        setInterceptEnabled(false);
    }

    /**
     * The result arrives asynchronously through onObjResourceResult. While a request is
     * outstanding, a call with different ids is ignored until releaseResource runs.
     */
    protected void requestResource(String resType, String objId) {
        if(resourceRequested) return;

        resourceRequested = true;
        ObjResourceManager.getInstance().requestObjResource(getContext(), resType, objId, this);
    }

    /**
     * Clearing currentBitmap makes the next applyFrame treat its bitmap as the first one and force
     * a repositioning.
     */
    protected void releaseResource() {
        if(resourceRequested == false) return;

        ObjResourceManager.getInstance().releaseObjResource(resType, objId, this);
        objResource = null;
        resourceRequested = false;
        currentBitmap = null;
    }

    /**
     * A non-null doubleTapCommand marks that a first tap is waiting; handleTouchUp treats a second
     * tap as a double tap, and expiry turns the first one into a single tap in onCommandCompleted.
     */
    protected void startDoubleTapTimer() {
        cancelDoubleTapTimer();

        int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        doubleTapCommand = new DelayedCommand(doubleTapTimeout);
        doubleTapCommand.setOnCommandResult(this);
        doubleTapCommand.execute();
    }

    /**
     * When this timer completes, onCommandCompleted calls onDragStart.
     */
    protected void startLongPressTimer() {
        cancelLongPressTimer();

        long longPressTimeout = ViewConfiguration.getLongPressTimeout();
        longPressCommand = new DelayedCommand(longPressTimeout);
        longPressCommand.setOnCommandResult(this);
        longPressCommand.execute();
    }

    /**
     * Petting starts once per gesture. With blockPetting set, the whole touch is cancelled
     * instead. Both pending timers are cancelled so the gesture cannot also end as a drag or a
     * tap.
     */
    protected void startPetting(TouchTracker.TouchType touchType) {
        if(petting) return;

        if(blockPetting) {
            onTouchCancel(null);
            return;
        }

        if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Start Petting!!");
        cancelLongPressTimer();
        cancelDoubleTapTimer();
        petting = true;
        onPettingStart();
        if(eventListener != null) {
            eventListener.onObjStartPetting(this, touchPosition);
        }
    }
    /**
     * On completion onCommandCompleted clears movableRect, so the drag limit lasts only
     * movableRectDelay.
     */
    protected  void startMovableTimer() {
        cancelMovableTimer();
        movableRectCommand = new DelayedCommand(movableRectDelay);
        movableRectCommand.setOnCommandResult(this);
        movableRectCommand.execute();
    }

    /**
     * objX/objY are the image center. For example, center (300,400) with a 100x80 image gives left
     * 250 and top 360. Returns false when nothing changed and alwaysUpdate is false.
     */
    protected boolean updateViewPosition(int objX, int objY, boolean alwaysUpdate) {
        // The overlay window type follows the lock screen state; a change recreates the overlay
        // and forces a full update.
        boolean forPhone = PetService.lastKeyguardOn == false;

        if(desktopMode && overlayAttached) {
            if(isTypePhone != forPhone) {
                isTypePhone = forPhone;
                handleOverlayModeChange();
                alwaysUpdate = true;
            }
        }

        int left = objX - imageWidth / 2;
        int top =  objY - imageHeight / 2;

        // Pinned controls ignore the requested center, except in preview.
        if(isPreview == false) {
            if (isPinnedTopLeft()) {
                left = top = 0;
            }
            if (isPinnedBottom()) {
                top = getBGHeight() - imageHeight;
                left = 0;
            }
        }

        // Skipping identical bounds avoids a layout pass on every unchanged move.
        if (alwaysUpdate == false && imageRect.left == left && imageRect.top == top && imageRect.width() == imageWidth && imageRect.height() == imageHeight) {
            return false;
        }

        imageRect.set(left, top, left + imageWidth, top + imageHeight);
        LayoutParams params = new LayoutParams(imageWidth, imageHeight);
        params.setMargins(left, top, 0, 0);

        if (desktopMode) {
            if (overlayAttached == false) {
                attachOverlay();
            }

            imageView.setLayoutParams(params);

            WindowManager.LayoutParams wp;
            // While a touch is active the window covers the whole background, so moves and the
            // release are received anywhere on screen. Otherwise the window is windowWidth x
            // windowHeight, centered on the object.
            if(touchActive) {
                wp = ViewAnimationHelper.getSystemWindowLayoutParams(0, 0, getBGWidth(), getBGHeight(), blockTouch, true);
            }
            else {
                wp = ViewAnimationHelper.getSystemWindowLayoutParams(objX - windowWidth / 2, objY - windowHeight / 2, windowWidth, windowHeight, blockTouch, true);
            }
            // Errors from the window manager, such as this view not being added to it, are ignored
            // so a move never throws.
            try {
                windowManager.updateViewLayout(this, wp);
            } catch (Throwable ignored) {
            }
        }
        else {
            // A fixed-position control keeps the margins and gravity its parent gave it, so only
            // its size changes.
            if(fixedPosition) {
                LayoutParams originalParam = (LayoutParams) getLayoutParams();
                if(originalParam != null) {
                    params.setMargins(originalParam.leftMargin, originalParam.topMargin, originalParam.rightMargin, originalParam.bottomMargin);
                    params.gravity = originalParam.gravity;
                }
            }

            setLayoutParams(params);
        }
        return true;
    }

    /**
     * Only a running petting gesture is ended, so the end callback fires at most once per start.
     */
    protected void stopPetting() {
        if(petting == false) return;

        if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Stop Petting!!");
        petting = false;

        if(eventListener != null) {
            eventListener.onObjEndPetting(this, touchPosition);
        }
    }

    protected void attachOverlay() {
        WindowManager.LayoutParams params;
        // isTypePhone is recomputed from the type the helper actually returned, so a fallback to
        // TYPE_SYSTEM_OVERLAY is remembered as not-phone.
        params = ViewAnimationHelper.getSystemWindowLayoutParams(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true, isTypePhone);
        isTypePhone = (params.type != WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        params.gravity = Gravity.LEFT | Gravity.TOP;

        // Set before addView and reset on failure, so a failed add leaves the control ready to
        // retry on the next position update.
        overlayAttached = true;

        // A view can have only one parent, so imageView is taken out of the previous overlay
        // before joining the new one.
        if(overlayLayout != null) overlayLayout.removeView(imageView);
        overlayLayout = new FrameLayout(getContext());
        // Starts at zero size; updateViewPosition gives it real margins and size.
        overlayLayout.addView(imageView, new FrameLayout.LayoutParams(0, 0));

        try {
            windowManager.addView(overlayLayout, params);
        } catch (Throwable error) {
            overlayAttached = false;
            if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "attachObjImageView - Exception : " + error.toString());
        }

        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "attachObjImageView - isTypePhone : " + isTypePhone);
    }
    /**
     * overlayLayout is kept after removal; the next attachOverlay takes imageView out of it.
     */
    protected void detachOverlay() {
        if(desktopMode == false) return;
        if(overlayAttached == false) {
            return;
        }

        try {
            windowManager.removeView(overlayLayout);
        } catch (Throwable error) {
            error.printStackTrace();
            if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "detachObjImageView - Exception : " + error.toString());
        }

        overlayAttached = false;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "detachObjImageView - Detached");
    }

    /**
     * The flag is raised around the re-creation so that attach and detach callbacks running
     * meanwhile return early.
     */
    protected void handleOverlayModeChange() {
        if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "handleOverlayModeChange");

        temporaryDetach = true;
        detachOverlay();
        attachOverlay();
        temporaryDetach = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-attachment during an overlay swap must not request resources again or register a
        // second observer.
        if(temporaryDetach) return;
        attached = true;

        // Covers setResInfo being called before the view was attached; requestResource is a no-op
        // if a request is already out.
        if(objId != null) requestResource(resType, objId);

        EventDispatcher.getInstance().registerObserver(23, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases everything unless a temporary detach is in progress.
        detachFromWindow();
    }

    @Override
    public void onEventDispatched(int eventId, Object param) {
        if(eventId == 23) { // re-read the flee setting
            checkFleeState();
        }
    }

    void detachFromWindow() {
        if(temporaryDetach) return;

        // The overlay goes first, then clearAll releases the resource and drops listeners, then
        // the event observer is removed, mirroring onAttachedToWindow.
        detachOverlay();
        attached = false;

        clearAll(false);

        EventDispatcher.getInstance().unregisterObserver(23, this);
    }

    protected void resetStateInitialized() {
        stateInitialized = false;
    }

    /**
     * The image view's bitmap is cleared before the resource that provides it is released.
     */
    public void destroy() {
        imageView.setImageBitmap(null, false, false, false);
        clearAll(true);
    }

    /**
     * False until applyResourceScale has run its one-time setup for the current resource.
     */
    protected boolean stateInitialized;
    /**
     * True while the action with id 0 is shown; it decides the window sizing in setImageSize and
     * the overlay size in updateWindowLayout.
     */
    protected boolean baseAction;

    /**
     * When either pinning hook returns true outside preview, updateViewPosition overrides the
     * position and setImageSize stretches the width to the background.
     */
    protected boolean isPinnedTopLeft() {
        return false;
    }
    protected boolean isPinnedBottom() {
        return false;
    }
    protected void onShown() {
    }
    protected void onHidden() {
    }

    protected void onResize() {
    }

    protected void onPrepare() {
    }

    protected void onInit() {
    }

    void setImageSize(int width, int height, boolean baseAction) {
        // A pinned image spans the full background width whatever the bitmap width.
        if(isPreview == false && (isPinnedTopLeft() || isPinnedBottom())) {
            width = getBGWidth();
        }

        imageWidth = width;
        imageHeight = height;

        if(baseAction) { // 베이스 액션일 때는 베이스 이미지의 크기에 마춘다.
            windowWidth = width;
            windowHeight = height;
        }
        else {
            // For example, with minSize at 100 px a non-base 60x200 image gets a 100x200 window.
            windowWidth = width < minSize ? minSize : width;
            windowHeight = height < minSize ? minSize : height;
        }
    }

    /**
     * Re-applies the current scale factors to the current bitmap and forces a move; callers must
     * have set currentFrame whenever currentBitmap is non-null.
     */
    public void recalcImageViewSize() {
        if(currentBitmap == null) return;

        setImageSize((int) (currentBitmap.getWidth() * getScaledWidthFactor(currentFrame.getScaleX())), (int) (currentBitmap.getHeight() * getScaledHeightFactor(currentFrame.getScaleY())), baseAction);
        moveObjPosition(objPosition, true);
    }

    /**
     * objPosition is the requested center, finalPosition is that center after frame offsets and
     * docking, and lastPosition is the last center applied, used to skip unchanged moves.
     */
    protected Point objPosition = new Point();
    protected Point lastPosition = new Point();
    protected Point finalPosition = new Point();
    protected float viewScale = 1f;
    protected float viewAlpha = 1f;

    public float getViewScale() {
        return viewScale;
    }

    protected float scaleX = 1;
    protected float scaleY = 1;
    /**
     * Multiplied into both size factors unless ignoreBaseScale or ignoreFrameFixedScale is set.
     */
    protected float distanceScale = 1;
    protected MoveMode moveMode = MoveMode.Free;
    /**
     * Chosen at random once, when the control is constructed.
     */
    protected HorizontalSide petDirection = PetUtils.getRandomInt(2) == 0 ? HorizontalSide.Left : HorizontalSide.Right;

    protected float dragThresholdPx;

    /**
     * Derives finalPosition from objPos and applies it when it changed, the size changed, or
     * alwaysUpdate is set. objPosition keeps the requested point so later frames recompute offsets
     * from it.
     */
    public void moveObjPosition(Point objPos, boolean alwaysUpdate) {
        objPosition.set(objPos.x, objPos.y);
        finalPosition.set(objPos.x, objPos.y);

        if(ignorePositionOffset == false && currentFrame != null) {
            switch (currentFrame.getPositionMode()) {
                case ScreenBase:
                    int centerX = getBGWidth() / 2;
                    // Inside a scrolling container the screen center is converted into container
                    // coordinates. For example, with a 1080 px display and the container at window
                    // x -540, centerX becomes 540 + 540 = 1080.
                    if(supportScrollContainer) {
                        View container = (View) getParent();
                        if(container != null) {
                            int[] parentScreenPos = {0, 0};
                            container.getLocationInWindow(parentScreenPos);
                            centerX = DisplayUtil.getDisplayWidth(false) / 2 - parentScreenPos[0];
                        }
                    }
                    finalPosition.x = centerX;
                    finalPosition.y = getBGHeight() / 2;
                    break;
                case Random:
                    finalPosition.x = PetUtils.getRandomInt(getBGWidth());
                    finalPosition.y = PetUtils.getRandomInt(getBGHeight());
                    break;
                default:
                    break;
            }

            // The frame offset is scaled like the image and flipped by facing. For example, pos.x
            // 20 with a factor of 1.5 gives 30 px, subtracted when facing right and added
            // otherwise.
            PointF pos = currentFrame.getPosition();
            if(pos != null) {
                float scaledX = pos.x * getScaledWidthFactor(currentFrame.getScaleX());
                boolean toRight = (mirrored ? (petDirection == HorizontalSide.Left) : (petDirection == HorizontalSide.Right));
                if (toRight == false) {
                    finalPosition.x += (int) scaledX;
                } else {
                    finalPosition.x -= (int) scaledX;
                }

                finalPosition.y += (int) (pos.y * getScaledHeightFactor(currentFrame.getScaleY()));
            }
        }

        if(dragging) {
            // While dragging in the docking area, the image snaps so its edge touches the nearer
            // screen side.
            if(inDockingArea) {
                if(objPosition.x < getBGWidth() / 2) finalPosition.x = imageWidth / 2;
                else finalPosition.x = getBGWidth() - imageWidth / 2;
            }

            // Keeps the image top from going above the background while dragging.
            if(finalPosition.y < imageHeight / 2) finalPosition.y = imageHeight / 2;
        }

        boolean needMove = alwaysUpdate || sizeChanged || (finalPosition.x != lastPosition.x || finalPosition.y != lastPosition.y);

        if(needMove == false) return;

        updateViewPosition(finalPosition.x, finalPosition.y, true);
        // A new image size needs a measure pass so onMeasure picks up imageWidth/imageHeight or
        // the window size.
        if(sizeChanged) {
            requestLayout();
        }

        sizeChanged = false;

        lastPosition.set(finalPosition.x, finalPosition.y);

        // The listener receives the requested point, not finalPosition.
        if(eventListener != null) eventListener.onObjMoved(this, objPos);
    }

    /**
     * Runs once per resource, because setObjResource resets stateInitialized first. It refreshes
     * the flee states, the drag threshold and the frame skip rate, which is 0 outside desktop
     * mode.
     */
    protected void applyResourceScale() {
        if (stateInitialized == false && objResource != null) {
            checkFleeState();

            stateInitialized = true;

            dragThresholdPx = DisplayUtil.PixelFromDP(dragSlopDp);
            frameSkipRate = desktopMode ? ServerTimeUtil.getFrameSkipRate() : 0;
        }
    }

    public void setDistanceScale(float scale) {
        this.distanceScale = scale;
    }

    public void setPetDirection(HorizontalSide dir) {
        petDirection = dir;
        if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Change Pet Direction : " + dir);
    }

    /**
     * setInitialCenter(setCenter) also zeroes the offsets; the centering itself happens in the
     * next onLayout, and only outside desktop mode.
     */
    public void setPetMoveMode(MoveMode mode, boolean setCenter) {
        if(moveMode == mode) return;

        this.moveMode = mode;
        setInitialCenter(setCenter);
    }

    /**
     * If a request is already outstanding, requestResource ignores this call and only the stored
     * ids change.
     */
    public void setResInfo(String resType, String objId) {
        this.resType = resType;
        this.objId = objId;
        requestResource(resType, objId);
    }

    public String getResType() {
        return resType;
    }

    public ObjResource getObjResource() {
        return objResource;
    }

    public String getObjId() {
        return objId;
    }

    public Point getObjPosition() {
        return objPosition;
    }

    /**
     * Resetting first forces applyResourceScale to redo its one-time setup for the new resource.
     */
    protected void setObjResource(ObjResource res) {
        objResource = res;
        resetStateInitialized();
        applyResourceScale();
    }

    /**
     * A null result means loading failed; the previous resource and state are left as they were
     * and only the failure callback fires.
     */
    @Override
    public void onObjResourceResult(ObjResource res) {
        if(res != null) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Object Resource Ready - resType : " + res.getResType() + ", objId : " + res.getObjInfo().getObjId());
            setObjResource(res);
            if(resourceListener != null) resourceListener.onObjResourceReady(this);
            // Not forced, so the control moves only if the new resource changed the position or
            // size.
            moveObjPosition(objPosition, false);
        }
        else {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Object Resource Load Failed - resType : " + resType + ", objId : " + objId);
            if(resourceListener != null) resourceListener.onObjResourceFailed(this);
        }
    }

    public void setObjControlEvent(ObjControlListener listener) {
        this.eventListener = listener;
    }

    public void setObjResourceEvent(ObjResourceListener listener) {
        this.resourceListener = listener;
    }

    /**
     * Precedence: ignoreFrameScale neutralises the frame scale, ignoreBaseScale uses only the base
     * scale, and ignoreFrameFixedScale drops viewScale and distanceScale. For example, base 1.5,
     * scaleX 1, anim 2, viewScale 0.8 and distance 1 give 2.4, so a 100 px bitmap becomes 240 px.
     */
    float getScaledWidthFactor(float animScale) {
        if(ignoreFrameScale) animScale = 1f;
        if(ignoreBaseScale) return baseImageScale * animScale;

        if(ignoreFrameFixedScale) {
            return baseImageScale * scaleX * animScale;
        }

        float result = baseImageScale * scaleX * animScale * viewScale * distanceScale;
        return result;
    }
    /**
     * Same precedence as the width factor, using scaleY.
     */
    float getScaledHeightFactor(float animScale) {
        if(ignoreFrameScale) animScale = 1f;

        if(ignoreBaseScale) return baseImageScale * animScale;
        if(ignoreFrameFixedScale) {
            return baseImageScale * scaleY * animScale;
        }

        float result = baseImageScale * scaleY * animScale * viewScale * distanceScale;
        return result;
    }

    public int getImageViewWidth() {
        return imageWidth;
    }

    public int getImageViewHeight() {
        return imageHeight;
    }

    /**
     * Built from finalPosition and the current image size, not from imageRect, so pinned overrides
     * in updateViewPosition are not reflected.
     */
    public void getObjHitRect(Rect rect) {
        int left = finalPosition.x - imageWidth / 2;
        int top = finalPosition.y - imageHeight / 2;
        rect.set(left, top, left + imageWidth, top + imageHeight);
    }

    /**
     * In desktop mode the last display size recorded by PetService is used; embedded, the parent
     * height, or 0 when there is no parent.
     */
    protected int getBGHeight() {
        if(desktopMode) {
            return PetService.lastDisplaySize.y;
        }

        ViewParent parent = getParent();
        if(parent == null) return 0;

        return ((View) parent).getHeight();
    }
    protected  int getBGWidth() {
        if(desktopMode) {
            return PetService.lastDisplaySize.x;
        }

        ViewParent parent = getParent();
        if(parent == null) return 0;

        return ((View) parent).getWidth();
    }

    /**
     * With no movable rect, the getters span the whole background from (0,0).
     */
    protected int getMovableLeft() {
        if(movableRect != null) return movableRect.left;
        return 0;
    }

    protected int getMovableTop() {
        if(movableRect != null) return movableRect.top;
        return 0;
    }

    protected int getMovableRight() {
        if(movableRect != null) return movableRect.right;
        return getBGWidth();
    }

    protected int getMovableBottom() {
        if(movableRect != null) return movableRect.bottom;
        return getBGHeight();
    }

    /**
     * A new Point is allocated, so a point returned earlier by getTapPoint is not changed
     * afterwards.
     */
    public void setTapPoint(int x, int y) {
        tapPoint = new Point(x, y);
    }

    protected Point tapPoint;
    public Point getTapPoint() {
        return tapPoint;
    }

    public void setCanMove(boolean enable) {
        canMove = enable;
    }

    public HorizontalSide getPetDirection() {
        return petDirection;
    }

    public MoveMode getPetMoveMode() {
        return moveMode;
    }

    public Point getFinalObjPosition() {
        return finalPosition;
    }

    public void setTemporaryDetach(boolean flag) {
        temporaryDetach = flag;
    }


    protected boolean blockTouch;
    protected boolean draggable;
    protected boolean immediateDragging;
    protected boolean desktopMode;

    public boolean getBlockTouch() {
        return blockTouch;
    }

    public void setBlockTouch(boolean enable) {
        this.blockTouch = enable;
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * handleTouchUp does not read the event, so null is accepted; nothing happens unless a touch
     * is active.
     */
    public void stopDragging() {
        handleTouchUp(null);
    }

    protected boolean isPreview;

    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    public void setIsTypePhone(boolean isTypePhone) {
        this.isTypePhone = isTypePhone;
    }

    public void setSupportScrollContainer(boolean supportScrollContainer) {
        this.supportScrollContainer = supportScrollContainer;
    }

    protected boolean supportScrollContainer;

    /**
     * The tracker receives raw screen coordinates with the event time; any classified type other
     * than None starts petting.
     */
    void analyzeTouchMove(MotionEvent touchEvent) {
        if(petting == false) {
            TouchTracker.TouchType touchType = touchAnalyzer.touchMove((int) touchEvent.getRawX(), (int) touchEvent.getRawY(), touchEvent.getEventTime());
            if (touchType != TouchTracker.TouchType.None) {
                startPetting(touchType);
            }
        }
    }

    public void setImmediateDraggingEnabled(boolean flag) {
        this.immediateDragging = flag;
    }

    /**
     * Ids starting with "g_" are global states held by TimeStateManager. Local states are stored
     * with false, and persistent ones with true. getObjState only checks presence, so the value
     * marks persistence, not on or off.
     */
    public void setObjState(String id, boolean add) {
        if(id.startsWith("g_")) {
            TimeStateManager.getInstance().setGlobalState(id, add);
        }
        else {
            if (add) {
                states.put(id, false);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "State Added : " + id);
            } else {
                states.remove(id);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "State Removed : " + id);
            }
        }
    }

    public void setObjPersistentState(String id, boolean add) {
        if(id.startsWith("g_")) {
            TimeStateManager.getInstance().setGlobalPersistentState(id, add);
        }
        else {
            if (add) {
                states.put(id, true);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Persistent State Added : " + id);
            } else {
                states.remove(id);
                if(Logger.canLog) Logger.writeLog(Logger.TAG_STATE, "Persistent State Removed : " + id);
            }
        }
    }

    /**
     * A local id not in the map falls back to the hash-based states, which default to false.
     */
    public boolean getObjState(String id) {
        if(id.startsWith("g_")) {
            return TimeStateManager.getInstance().getGlobalState(id);
        }

        int idHash = id.hashCode();
        boolean result = states.containsKey(id);
        if(result == false) {
            Boolean hashed = getHashedState(idHash);
            result = hashed != null ? hashed : false;
        }
        return result;
    }

    public void setSupportDoubleTap(boolean supportDoubleTap) {
        this.supportDoubleTap = supportDoubleTap;
    }
    /**
     * A positive delay restarts the expiry timer that clears the rect; clampPostition makes a drag
     * start or tap clear it early.
     */
    public void setMovableRect(Rect rect, long delay, boolean clampPostition) {
        this.movableRect = rect;
        movableRectDelay = delay;
        clampMovableRect = clampPostition;
        cancelMovableTimer();
        if(movableRect != null && delay > 0) startMovableTimer();
    }
    public void setNoTouchSound(boolean flag) {
        this.noTouchSound = flag;
    }
    public void setNoTapSound(boolean flag) {
        this.noTapSound = flag;
    }
    public void setNeedCache(boolean needCache) {
        this.needCache = needCache;
    }

    /**
     * Only the no-touch hash is answered here, from today's user action data; null means unknown,
     * which getObjState treats as false.
     */
    protected Boolean getHashedState(int idHash) {
        if(idHash == PetUtils.STATE_HASH_NO_TOUCH) {
            return MyProfile.getUserActionData().hasNoPetTouchToday();
        }
        return null;
    }

    protected abstract void onPettingStart();

    /**
     * Single-frame actions, controls with needCache off, and "event" actions are not cached. If
     * the frame bitmap is missing, the previous bitmap is kept so the image does not vanish.
     */
    protected void applyFrame(ObjAction action, ActionFrame frame) {
        boolean cacheBitmap = true;
        if(action.getFrames().length == 1 || needCache == false || action.isCategory("event")) cacheBitmap = false;
        Bitmap bitmap = objResource.getBitmapForFrame(frame, cacheBitmap);
        if(bitmap == null) bitmap = currentBitmap;
        if(bitmap == null) {
            Logger.writeLog(Logger.TAG_RES, "Can't load bitmap : actionId-" + action.getActionId() + ", Filename : " + frame.getFilename());
            return;
        }

        // The first bitmap after a release forces repositioning even if the position did not
        // change.
        boolean needPrepare = currentBitmap == null;
        currentBitmap = bitmap;

        boolean toRight = (mirrored ? (petDirection == HorizontalSide.Left) : (petDirection == HorizontalSide.Right));

        boolean fixedCenter = isPreview == false && (isPinnedBottom() || isPinnedTopLeft());
        boolean baseAction = action.getActionId() == 0;

        // 기본 이미지 스케일을 설정한다.
        imageView.setPatternScale(baseImageScale);
        imageView.setImageBitmap(bitmap, toRight, fixedCenter, cacheBitmap == false);
        int newWidth = (int)((float)bitmap.getWidth() * getScaledWidthFactor(frame.getScaleX()));
        int newHeight = (int)((float)bitmap.getHeight() * getScaledHeightFactor(frame.getScaleY()));

        // Computed before setImageSize overwrites the old size, so moveObjPosition can see the
        // change and request layout.
        sizeChanged = (newWidth != imageWidth || newHeight != imageHeight);

        // Switching to or from the base action resizes the overlay window before the new image
        // size is applied.
        if(this.baseAction != baseAction) {
            this.baseAction = baseAction;
            updateWindowLayout();
        }

        setImageSize(newWidth, newHeight, this.baseAction);

        moveObjPosition(objPosition, needPrepare);
    }

    /**
     * During the base action the overlay window shrinks to 1x1 px; otherwise it fills the screen.
     */
    protected void updateWindowLayout() {
        if(desktopMode && overlayLayout != null) {
            int widthPixel = baseAction ? 1 : LayoutParams.MATCH_PARENT;
            int heightPixel = widthPixel;
            WindowManager.LayoutParams wp = ViewAnimationHelper.getSystemWindowLayoutParams(0, 0, widthPixel, heightPixel, true, isTypePhone);
            wp.gravity = Gravity.LEFT | Gravity.TOP;
            windowManager.updateViewLayout(overlayLayout, wp);
        }
    }

    public boolean getInDockingArea() {
        return inDockingArea;
    }

    /**
     * Takes effect on the next applyFrame or recalcImageViewSize.
     */
    public void changeBaseImageScale( float baseScale) {
        baseImageScale = baseScale;
    }

    public float getBaseImageScale() {
        return baseImageScale;
    }

    /**
     * Lets the image view reload the current frame's bitmap with the same caching rule as
     * applyFrame, except that single-frame actions may be cached here.
     */
    @Override
    public Bitmap onNeedObjImageBitmap() {
        if(currentFrame == null || currentAction == null || objResource == null) return null;

        boolean cache = needCache;
        if(needCache && currentAction.isCategory("event")) cache = false;

        return objResource.getBitmapForFrame(currentFrame, cache);
    }

    /**
     * The preference defaults to "1". Exactly one of "stay" and "not_stay" is present afterwards,
     * stored as persistent.
     */
    public void checkFleeState() {
        String fleeState = PrefStore.getConfigString(getContext(), "setting.home.flee", "1");
        if("1".equals(fleeState)) {
            states.remove("stay");
            states.put("not_stay", true);
        }
        else {
            states.put("stay", true);
            states.remove("not_stay");
        }
    }

    public void setFixedPosition(boolean flag) {
        this.fixedPosition = flag;
    }

    public void setViewAlpha(float alpha) {
        this.viewAlpha = alpha;
    }

    public void setViewScale(float viewScale) {
        this.viewScale = viewScale;
    }

    public void setIgnoreFrameScale(boolean flag) {
        this.ignoreFrameScale = flag;
    }

    public void setIgnorePositionOffset(boolean ignore) {
        this.ignorePositionOffset = ignore;
    }

    protected boolean initialCenter;

    protected int initialOffsetX;
    protected int initialOffsetY;

    public void setInitialCenter(boolean flag) {
        this.initialCenter = flag;
        initialOffsetX = 0;
        initialOffsetY = 0;
    }

    public void setInitialCenter(boolean flag, int initX, int initY) {
        this.initialCenter = flag;
        initialOffsetX = initX;
        initialOffsetY = initY;
    }

    /**
     * Outside desktop mode, a pending initial centering runs once with the background size known
     * at layout time. For example, a 1080x1920 background with offsets (0,100) gives (540,1060).
     * Every child then fills this view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(desktopMode == false) {
            if (initialCenter) {
                initialCenter = false;
                Point objCenterPosition = new Point(getBGWidth() / 2 + initialOffsetX, getBGHeight() / 2 + initialOffsetY);
                moveObjPosition(objCenterPosition, false);
            }

            int count = getChildCount();
            for( int i = 0; i < count; i++ ) {
                View child = getChildAt(i);
                child.layout(0, 0, r - l, b - t);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // During a desktop touch the window covers the whole background; otherwise it takes the
        // window size in desktop mode, or the image size embedded.
        if(touchActive && desktopMode) {
            setMeasuredDimension(getBGWidth(), getBGHeight());
        }
        else if(desktopMode) {
            setMeasuredDimension(windowWidth, windowHeight);
        }
        else {
            setMeasuredDimension(imageWidth, imageHeight);
        }
    }

    protected boolean touchable = true;

    public boolean isTouchable() {
        return touchable;
    }

    public void setTouchable(boolean flag) {
        this.touchable = flag;
    }

    /**
     * Marks the "touch" state and ends leftover petting. Parents are blocked from intercepting
     * unless petting is blocked. The tracker starts with raw coordinates, and lastTouchPoint keeps
     * screen coordinates for relative drags.
     */
    protected void handleTouchDown(MotionEvent event) {
        if(touchable == false) return;

        states.put("touch", true);
        stopPetting();
        float touchX = getTouchX(event, desktopMode);
        float touchY = getTouchY(event, desktopMode);

        if(blockPetting == false) {
            setInterceptEnabled(true);
        }

        touchActive = true;
        touchAnalyzer.touchStart((int) event.getRawX(), (int) event.getRawY(), event.getEventTime());
        lastTouchPoint.set((int) getTouchX(event, true), (int) getTouchY(event, true));

        // With relative drag the touch point starts at the object center, so the object follows
        // the finger's movement instead of jumping to it.
        if(relativeDrag) {
            touchPosition.set(objPosition.x, objPosition.y);
        }
        else {
            touchPosition.set((int) touchX, (int) touchY);
        }

        // Without immediate dragging, only a long press starts a drag; with it, the first move
        // does.
        if(draggable && immediateDragging == false) {
            startLongPressTimer();
        }

        // Forced because touchActive just changed the window to full background size.
        updateViewPosition(finalPosition.x, finalPosition.y, true);
        requestLayout();
    }

    protected void handleTouchMove(MotionEvent event) {
        if(touchActive == false) {
            return;
        }

        if(dragging) {
            dragObject(event);
        }
        else {
            if (immediateDragging) {
                onDragStart();
            }
            else analyzeTouchMove(event);
        }
    }

    /**
     * touchActive is cleared before the forced move, so the window shrinks back to the object.
     */
    protected void handleTouchUp(MotionEvent event) {
        if(touchActive == false) {
            return;
        }

        touchActive = false;
        moveObjPosition(objPosition, true);
        requestLayout();

        setInterceptEnabled(false);
        states.remove("touch");

        cancelLongPressTimer();

        // With immediateDragging set, a release always ends as a drag, even if the drag never
        // started.
        if(dragging || immediateDragging) {
            if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Eng Dragging!!");

            dragging = false;

            // Snaps the dropped object to the nearer screen side, keeping its y.
            if(inDockingArea) {
                int posX;
                if(objPosition.x < getBGWidth() / 2) posX = imageWidth / 2;
                else posX = getBGWidth() - imageWidth / 2;

                Point newPosition = new Point(posX, objPosition.y);
                moveObjPosition(newPosition, true);
                inDockingArea = false;
            }

            onDragEnd();

            if(eventListener != null) eventListener.onObjEndDragging(this, touchPosition);
        }
        else {
            if(petting) {
                stopPetting();
            }
            else {
                TouchTracker.TouchType touchType = touchAnalyzer.touchEnd();
                if(touchType == TouchTracker.TouchType.Tap) {
                    if(doubleTapCommand != null) { // second tap while the double tap timer is still pending
                        onDoubleTap();
                    }
                    else {
                        if(supportDoubleTap) startDoubleTapTimer();
                        else onSingleTap();
                    }
                }
                else {
                    // A non-tap gesture that did not start petting during the moves still produces
                    // a start/end petting pair.
                    startPetting(touchType);
                    stopPetting();
                }
            }
        }
    }

    /**
     * A cancelled drag ends like a normal release. Any other cancelled touch is dropped without a
     * tap or petting callback and with both timers cancelled.
     */
    protected void onTouchCancel(MotionEvent event) {
        if(dragging) {
            handleTouchUp(event);
        }
        else {
            if(touchActive == false) return;

            touchActive = false;

            states.remove("touch");

            cancelLongPressTimer();
            cancelDoubleTapTimer();

            setInterceptEnabled(false);

            updateViewPosition(finalPosition.x, finalPosition.y, true);
            requestLayout();
        }
    }

    /**
     * Passing true stops parents from stealing the gesture; interceptDisabled mirrors it for
     * onTouchEvent's return value.
     */
    protected void setInterceptEnabled(boolean flag) {
        requestDisallowInterceptTouchEvent(flag);
        interceptDisabled = flag;
    }

    /**
     * Takes the down event and every event while a touch is active away from children such as the
     * image view, so this view handles the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction()  & 0xFF;
        if(action != MotionEvent.ACTION_DOWN && touchActive == false) {
            return super.onInterceptTouchEvent(event);
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking with 0xFF drops the pointer index, leaving the bare action code.
        int action = event.getAction() & 0xFF;
        try {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    handleTouchDown(event);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    handleTouchUp(event);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    onTouchCancel(event);
                    break;
                }
                case MotionEvent.ACTION_OUTSIDE: {
                    handleTouchUp(event);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    handleTouchMove(event);
                    break;
                }
            }
        }
        catch(Throwable e) {}

        // When not engaged, a touchable control returns false so the event can go to what lies
        // below; an untouchable one falls back to default View handling.
        if(interceptDisabled == false && touchActive == false) {
            if(touchable) return false;
            else return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Relative drag adds the finger's screen delta, e.g. last (100,200) and now (130,190) shift
     * the point by (+30,-10). Absolute drag uses the finger position itself. The result is clamped
     * inclusively to movableRect and may be further limited by the listener.
     */
    protected void dragObject(MotionEvent touchEvent) {
        int touchX;
        int touchY;

        if(relativeDrag) {
            touchX = (int) getTouchX(touchEvent, true);
            touchY = (int) getTouchY(touchEvent, true);

            touchPosition.offset(touchX - lastTouchPoint.x, touchY - lastTouchPoint.y);
            lastTouchPoint.set(touchX, touchY);
        }
        else {
            touchX = (int) getTouchX(touchEvent, desktopMode);
            touchY = (int) getTouchY(touchEvent, desktopMode);
            touchPosition.set(touchX, touchY);
        }

        if(movableRect != null) {
            if (touchPosition.x < movableRect.left) touchPosition.x = movableRect.left;
            else if (touchPosition.x > movableRect.right) touchPosition.x = movableRect.right;

            if (touchPosition.y < movableRect.top) touchPosition.y = movableRect.top;
            else if (touchPosition.y > movableRect.bottom) touchPosition.y = movableRect.bottom;
        }

        if(eventListener != null) {
            eventListener.onObjNeedLimitPosition(this, DragMode.Dragging, ObjAction.SpawnType.ObjBase, touchPosition, getBGWidth(), getBGHeight());
        }

        moveObjPosition(touchPosition, false);
    }

    /**
     * Desktop mode uses screen coordinates; embedded, the local x plus this view's left edge gives
     * parent coordinates. The parameter, not the field, selects the mode.
     */
    protected float getTouchX(MotionEvent touchEvent, boolean desktopMode) {
        if(desktopMode) return touchEvent.getRawX();
        else {
            return touchEvent.getX() + getLeft();
        }
    }

    protected float getTouchY(MotionEvent touchEvent, boolean desktopMode) {
        if(desktopMode) return touchEvent.getRawY();
        else return touchEvent.getY() + getTop();
    }

    /**
     * A drag starts only if the touch history still reads as a Tap, so a finger that has been
     * rubbing is not dragged. Clearing a clamping movable rect lets the drag go anywhere.
     */
    protected void onDragStart() {
        TouchTracker.TouchType touchType = touchAnalyzer.analyzeTouchList(true, false);
        if(touchType == TouchTracker.TouchType.Tap) {
            if (Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Start Dragging!!");
            dragging = true;
            cancelLongPressTimer();
            onDragStarted();
            if(clampMovableRect) setMovableRect(null, 0, false);
            setInterceptEnabled(true);

            if(eventListener != null) {
                eventListener.onObjStartDragging(this, objPosition);
            }
            moveObjPosition(touchPosition, false);
        }
        else {
            cancelLongPressTimer();
        }
    }

    protected abstract void onDragStarted();

    protected abstract void onDragEnd();

    /**
     * The tap point is recorded first, so subclasses and the listener can read it in their
     * callbacks.
     */
    protected void onDoubleTap() {
        setTapPoint(touchPosition.x, touchPosition.y);
        if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Double Tap!!");
        cancelDoubleTapTimer();
        if(clampMovableRect) setMovableRect(null, 0, false);

        onDoubleTapped();
        if(eventListener != null) eventListener.onObjDoubleTapped(this, touchPosition);
    }

    protected void onSingleTap() {
        setTapPoint(touchPosition.x, touchPosition.y);
        cancelDoubleTapTimer();
        if(clampMovableRect) setMovableRect(null, 0, false);
        if(Logger.canLog) Logger.writeLog(Logger.TAG_PET, "Single Tap!!");

        onSingleTapped();
        if(eventListener != null) eventListener.onObjSingleTapped(this, touchPosition);
    }

    protected abstract void onDoubleTapped();

    protected abstract void onSingleTapped();

    protected void cancelDoubleTapTimer() {
        if(doubleTapCommand != null) {
            doubleTapCommand.cancel();
            doubleTapCommand = null;
        }
    }

    protected void cancelLongPressTimer() {
        if(longPressCommand != null) {
            longPressCommand.cancel();
            longPressCommand = null;
        }
    }

    protected void cancelMovableTimer() {
        if(movableRectCommand != null) {
            movableRectCommand.cancel();
            movableRectCommand = null;
        }
    }

    /**
     * Matches by identity against the current command fields, so a command no longer stored in any
     * of them matches no branch.
     */
    @Override
    public void onCommandCompleted(Command command) {
        if(command == longPressCommand) {
            onDragStart();
        }
        else if(command == doubleTapCommand) {
            onSingleTap();
        }
        else if(command == movableRectCommand) {
            setMovableRect(null, 0, false);
        }
    }

    protected boolean isTypePhone;

    protected Rect tmpRect = new Rect();

    protected boolean dragging;
    protected boolean petting;
    protected boolean blockPetting;
    protected boolean canMove;
    protected boolean touchActive;
    /**
     * The drag or tap point in background coordinates; relative drags offset it from the object
     * center.
     */
    protected Point touchPosition = new Point();
    /**
     * Last finger position in screen coordinates, used for relative-drag deltas.
     */
    protected Point lastTouchPoint = new Point();
    protected boolean relativeDrag;
    /**
     * Local object states keyed by id; true marks persistent entries, false ordinary ones.
     */
    protected HashMap<String, Boolean> states = new HashMap<>();
    protected TouchTracker touchAnalyzer = new TouchTracker();

    protected ActionFrame currentFrame;
    protected ObjAction currentAction;
    protected boolean interceptDisabled;
    protected boolean inDockingArea;
    /**
     * Bounds last applied by updateViewPosition, used to skip identical updates.
     */
    protected Rect imageRect = new Rect();
    protected boolean noTapSound, noTouchSound;
    /**
     * Set by applyFrame and cleared by moveObjPosition after it requests layout.
     */
    protected boolean sizeChanged;
    protected int currentFrameId;
    protected int frameIndex;
    protected Bitmap currentBitmap;
    protected boolean initialDesktopMode;

    public void setBlockPetting(boolean mode) {
        this.blockPetting = mode;
    }

    public void setRelativeDrag(boolean flag) {
        this.relativeDrag = flag;
    }

    public void setDraggable(boolean flag) {
        this.draggable = flag;
    }

    /**
     * When false, applyFrame never caches frame bitmaps.
     */
    protected boolean needCache = true;

}

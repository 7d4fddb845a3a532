/*
 * Hosts decoration views attached to an object control. Each DecoView registers through
 * notifyAddDecoView and unregisters through notifyRemoveDecoView, and asks the control for its
 * bounds, facing direction, scale, side and overlay mode. Moves, hidden-state changes and overlay
 * refreshes reach the base class first and then go to every registered view, so each view reads
 * values that are already updated.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ObjDecoControl extends ObjControl implements DecoView.DecoHost {
	/**
	 * Registered decoration views in the order they registered. A view added twice appears twice,
	 * and remove drops only the first match.
	 */
	protected ArrayList<DecoView> decoViews = new ArrayList<>();
	protected Rect decoBounds = new Rect();

	public ObjDecoControl(Context context, boolean desktopMode) {
		super(context, desktopMode);
	}

	public ObjDecoControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void clearAll(boolean forSync) {
		super.clearAll(forSync);
		// Views are hidden one by one only in desktop mode or during sync; otherwise the list is
		// emptied and the views themselves are left alone.
		if(desktopMode || forSync) {
			// hide() removes the view from decoViews through notifyRemoveDecoView
			while(decoViews.size() > 0) {
				DecoView decoView = decoViews.get(0);
				decoView.hide();
			}
		} else {
			decoViews.clear();
		}
	}

    @Override
    public Rect getDecoControlBounds() {
        // The same Rect is refilled and returned on every call, so a caller that keeps it sees it
        // change on the next query.
        getObjHitRect(decoBounds);
        return decoBounds;
    }

    @Override
    public ObjControlBase.Direction getDecoControlDirection() {
        return getPetDirection();
    }

    @Override
    public float getDecoControlViewScale() {
        return getViewScale();
    }

    @Override
    public boolean isDecoControlHidingAction() {
        return isBaseAction;
    }

	@Override
	public boolean isDecoControlLeftSide() {
		return isLeftSide();
	}

	@Override
	public boolean isDecoControlOverlayMode() {
		return !isTypePhone;
	}

    @Override
    public void moveObjPosition(Point point, boolean aniMove) {
        super.moveObjPosition(point, aniMove);
        for(DecoView decoView : decoViews) {
            decoView.updatePosition(getBGWidth(), getBGHeight());
        }
    }

    @Override
	protected void onHiddenChanged(boolean isHidden) {
		super.onHiddenChanged(isHidden);
		for(DecoView decoView : decoViews) {
			decoView.onApplyHiddenPetImage(this, isHidden);
		}
	}

    @Override
    public void notifyAddDecoView(DecoView decoView) {
		decoViews.add(decoView);
    }

    @Override
	public void notifyEventDecoView(DecoView decoView, String event, int event2) {

	}

    @Override
    public void notifyRemoveDecoView(DecoView decoView) {
        decoViews.remove(decoView);
    }

	@Override
	protected void refreshOverlay() {
		super.refreshOverlay();
		for(DecoView decoView : decoViews) {
			decoView.changeOverlayMode(!isTypePhone);
		}
	}

	@Override
	public View getDecoControlView() {
		return this;
	}
}

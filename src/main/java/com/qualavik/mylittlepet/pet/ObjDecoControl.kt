/*
 * Keeps a list of decoration views attached to an object control and keeps them in step with it.
 * Views are registered through notifyAddDecoView and notifyRemoveDecoView. They read the object's
 * direction, hit bounds, scale, side, overlay and hiding state through the IDecoControl getters.
 * Moves, overlay-mode changes and hidden-image changes are first handled by the parent, then
 * passed to every registered view.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

open class ObjDecoControl : ObjControl, IDecoControl {
    /**
     * Duplicates are not checked, so a view added twice gets each update twice and needs two
     * removals.
     */
    protected var decoViews = ArrayList<BaseDecoView>()

    constructor(context: Context, isDesktopMode : Boolean) : super(context, isDesktopMode)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun notifyAddDecoView(decoView: BaseDecoView) {
        decoViews.add(decoView)
    }

    override fun notifyRemoveDecoView(decoView: BaseDecoView) {
        decoViews.remove(decoView)
    }

    override fun getDecoControlDirection(): PetDirection {
        return petDirection
    }
    override fun getDecoControlBounds(): Rect {
        // Returns the shared rtHit rectangle itself, so a caller that keeps it sees it change on
        // the next call.
        getObjHitRect(rtHit)
        return rtHit
    }
    override fun getDecoControlViewScale(): Float {
        return viewScale
    }
    override fun isDecoControlLeftSide(): Boolean {
        return isLeftSide
    }
    override fun isDecoControlOverlayMode(): Boolean {
        return !isTypePhone
    }
    override fun isDecoControlHidingAction(): Boolean {
        return isHidingAction
    }
    override fun getDecoControlView(): View {
        return this
    }

    override fun notifyEventDecoView(decoView: BaseDecoView, event: String, eventParam : Int) {
    }

    override fun clearAll(needDetachSubView: Boolean) {
        super.clearAll(needDetachSubView)

        // The loop ends only if each hide() takes its view out of decoViews, as
        // notifyRemoveDecoView does; the other branch just forgets the views.
        if (isDesktopMode || needDetachSubView) {
            while (decoViews.size > 0) {
                decoViews[0].hide()
            }
        } else {
            decoViews.clear()
        }
    }
    override fun handleOverlayModeChange() {
        super.handleOverlayModeChange()
        decoViews.forEach { it.changeOverlayMode(!isTypePhone) }
    }

    override fun moveObjPosition(pt: Point, force: Boolean) {
        super.moveObjPosition(pt, force)

        decoViews.forEach { it.updatePosition(getBGWidth(), getBGHeight()) }
    }

    override fun handleApplyHiddenImage(isHidden: Boolean) {
        super.handleApplyHiddenImage(isHidden)

        decoViews.forEach { it.onApplyHiddenPetImage(this, isHidden) }
    }
}

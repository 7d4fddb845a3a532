/*
 * Host that deco views attach to: it provides bounds, direction, view and scale for placement, and
 * receives add, remove and event notifications from each deco view.
 */
package com.qualavik.mylittlepet.pet

import android.graphics.Rect
import android.view.View

interface IDecoControl {
    fun getDecoControlBounds() : Rect
    fun getDecoControlDirection(): PetDirection
    fun getDecoControlView(): View
    fun isDecoControlOverlayMode(): Boolean
    fun isDecoControlHidingAction(): Boolean
    fun isDecoControlLeftSide(): Boolean
    fun getDecoControlViewScale(): Float
    fun notifyAddDecoView(decoView: BaseDecoView)
    fun notifyRemoveDecoView(decoView: BaseDecoView)
    fun notifyEventDecoView(decoView: BaseDecoView, event: String, eventParam: Int)
}

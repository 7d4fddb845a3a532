/*
 * Listener callbacks for an object control being moved, dragged, petted or tapped, each given the
 * control and a point. It also carries a request to limit the control's position, given a type,
 * mode, point and size.
 */
package com.qualavik.mylittlepet.pet

import android.graphics.Point

interface OnObjControlEvent {

    fun onObjMoved(objControl : ObjControlBase, pt : Point)

    fun onObjStartDragging(objControl : ObjControlBase, pt : Point)
    fun onObjEndDragging(objControl : ObjControlBase, pt : Point)

    fun onObjStartPetting(objControl : ObjControlBase, pt : Point)
    fun onObjEndPetting(objControl : ObjControlBase, pt : Point)

    fun onObjSingleTapped(objControl : ObjControlBase, pt : Point)
    fun onObjDoubleTapped(objControl : ObjControlBase, pt : Point)

    fun onObjNeedLimitPosition(objControl: ObjControlBase, positionType : PositionType, positionMode : PositionMode, pt: Point, width: Int, height: Int)
}

/*
 * Reports whether a control's resources finished loading or failed.
 */
package com.qualavik.mylittlepet.pet

interface OnObjResourceReadyEvent {
    fun onObjResourceReady(objControl: ObjControlBase)
    fun onObjResourceFailed(objControl: ObjControlBase)
}

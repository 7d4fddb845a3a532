/*
 * Contract for a balloon view: gives its view, fills a caller-supplied Point with its size, and
 * reports states and options.
 */
package com.qualavik.mylittlepet.pet

import android.graphics.Point
import android.view.View

interface IBallonView {
    fun getView() : View
    fun getBalloonSize(size : Point)
    fun getScenarioStates() : Array<String>
    fun touchEnabled() : Boolean
    fun cancelBalloon() : Boolean
    fun supportDirection() : Boolean
    fun updateLockScreenMode(hasLockScreen:Boolean)
}

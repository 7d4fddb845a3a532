/*
 * Balloon decoration that draws its bubble from one of two drawables chosen by the pet's facing
 * direction. It reports itself as a Balloon-type view that follows direction and takes neither
 * clicks nor touches.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context

import com.qualavik.mylittlepet.R

class BalloonDecoView(context: Context, isDesktopMode: Boolean, decoControl: IDecoControl, balloon: PetBalloon, decoder: IBalloonTagDecoder) :
    BaseBalloonDecoView(context, isDesktopMode, decoControl, balloon, decoder) {

    override fun applyBackgroundImage() {
        // Left uses bg_balloon_left; every other direction uses bg_balloon.
        if (currentDirection == PetDirection.Left) {
            contentView!!.setBackgroundResource(R.drawable.bg_balloon_left)
        } else {
            contentView!!.setBackgroundResource(R.drawable.bg_balloon)
        }
    }

    override fun supportDirection(): Boolean {
        return true
    }

    override fun getDecoViewType(): DecoViewType {
        return DecoViewType.Balloon
    }

    override fun isClickable(): Boolean {
        return false
    }

    override fun isTouchable(): Boolean {
        return false
    }
}

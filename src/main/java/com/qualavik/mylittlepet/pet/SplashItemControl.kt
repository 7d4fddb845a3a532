package com.qualavik.mylittlepet.pet

import android.content.Context
import android.graphics.Point

/**
 * Adds nothing to BaseSplashItemControl and passes every constructor argument through unchanged.
 */
class SplashItemControl(context: Context, itemId: String, startEvent: String,
                        pt: Point, spread: Int, initialSpeed: Float, mu: Float):
    BaseSplashItemControl(context, itemId, startEvent, pt, spread, initialSpeed, mu)

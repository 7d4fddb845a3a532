/*
 * A FallingItemObj subtype with no behaviour of its own; its constructor passes every argument
 * unchanged to FallingItemObj.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Point;

public class TextDecoView extends FallingItemObj {

    public TextDecoView(Context context, String decoType, String savedText, Point displaySize, int willBackYear, float floorRatio, float sizeRatio) {
        super(context, decoType, savedText, displaySize, willBackYear, floorRatio, sizeRatio);
    }
}

/*
 * Subclasses implement only onProgressChanged; touch start and stop do nothing.
 */
package com.qualavik.appframework.util

import android.widget.SeekBar

abstract class SimpleOnSeekBarChangeListener: SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

/*
 * singleClick drops taps that come within 500 ms of the last accepted one, while clicks forwards
 * every tap.
 */
@file:JvmName("SimpleOnClickListenerKt")

package com.qualavik.appframework.util

import android.view.View

fun View.singleClick(listener:View.OnClickListener) {
    setOnClickListener(object: SimpleOnClickListener() {
        override fun handleOnClick(view: View) {
            listener.onClick(view)
        }
    })
}

fun View.clicks(listener:View.OnClickListener) {
    setOnClickListener {view -> listener.onClick(view) }
}

/*
 * Reuses the whole gift screen unchanged under a second activity class.
 */
package com.qualavik.mylittlepet.ui.noti

class ReceiveGiftActivity2 : ReceiveGiftActivity()

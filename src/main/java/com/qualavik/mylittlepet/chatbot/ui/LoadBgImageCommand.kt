/*
 * Decodes the activity's background image file into a bitmap inside the command's procedure and
 * leaves it in data for the command's result handler.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.net.Uri
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.ImageUtil
import java.io.File

class LoadBgImageCommand(val activity: DoctorActivity) : ThreadCommand() {
    override suspend fun handleCommandProc() {
        super.handleCommandProc()

        val uri = Uri.fromFile(File(activity.getBGFilename()))
        // 1280 by 1280 is passed as the requested size.
        val b = ImageUtil.decodeBitmapFromUri(activity.applicationContext, uri, 1280, 1280)
        data = b
    }
}

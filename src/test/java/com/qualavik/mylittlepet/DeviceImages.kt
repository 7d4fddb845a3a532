package com.qualavik.mylittlepet

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: the device's media store holds these images (a JPEG of each colour), and the app may read them and use the camera. */
fun deviceImages(vararg colors: Int) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    colors.forEachIndexed { i, color ->
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "photo$i.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") })!!
        app.contentResolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}

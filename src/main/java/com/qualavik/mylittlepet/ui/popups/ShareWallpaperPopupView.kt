/*
 * Previews a captured wallpaper bitmap and offers to recapture, save or share the image stored at
 * uri. That image is treated as temporary: dismiss deletes it unless keepBitmapFile is true, and
 * only the API 29+ save path sets that flag. Saving and sharing both branch on the API level. On
 * older releases saving copies the file elsewhere. Share wraps a file path in a FileProvider URI
 * on API 24 to 28.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaActionSound
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView

import androidx.core.content.FileProvider

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.MediaScannerCommand
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.SoundManager

import java.io.File

class ShareWallpaperPopupView (context: Context, controller: LightPopupViewController, listener: OnUICommandListener?, var bitmap: Bitmap, var uri: Uri) : LightPopupView(context, controller) {
    @SetViewId(R.id.iv_wallpaper)
    lateinit var ivWallpaper: ImageView

    var actionSound: MediaActionSound? = null
    /**
     * When false, dismiss deletes the image at uri.
     */
    var keepBitmapFile = false;

    init {
        this.listener = listener
    }

    override fun createView(): View {
        val view = safeInflate(R.layout.popup_share_wallpaper)
        AnnotationUtil.connectViewIds(this, view)

        ivWallpaper.setImageBitmap(bitmap)

        SoundManager.playSound(null, "[item_tap.ogg]", 0)
        return view
    }

    @OnClick(R.id.btn_recapture)
    fun recapture() {
        // Fires command 20, then dismisses; keepBitmapFile is still false at this point, so the
        // temporary image is deleted.
        fireUICommand(20)
        dismiss()
    }

    @OnClick(R.id.btn_save)
    fun saveWallpaper() {
        // Below API 29 the save copies the image to a new external photo filename and scans it, and
        // the image at uri is still deleted on dismiss.
        if (Build.VERSION.SDK_INT < 29) {
            val externalPath = Constants.getNewExternalPhotoFilename(false)
            try {
                val outFile = File(externalPath)
                outFile.parentFile?.mkdirs()
                // A null stream throws here and lands in the catch, like any copy error.
                context.contentResolver.openInputStream(uri)!!.use { input ->
                    outFile.outputStream().use { output -> input.copyTo(output) }
                }
            } catch (x: Throwable) {
                x.printStackTrace()
                // On a failed copy the popup stays open and no message is shown.
                return
            }
            MediaScannerCommand(externalPath).execute()
        } else {
            // On API 29+ the image stays where it is at uri, so the flag below stops dismiss from
            // deleting it.
            ImageUtil.updateMediaPending(context, uri, 0)
            keepBitmapFile = true;
        }
        // The popup closes only from the message callback; if baseActivity is null, no message
        // appears and the popup stays open.
        baseActivity?.showMessage(context.getString(R.string.photo_alert_saved), { closePopupView() })
    }

    @OnClick(R.id.btn_share)
    fun shareWallpaper() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/jpg"
            // On API 24 to 28 the uri is turned into a file path and shared through the
            // packageName + ".provider" FileProvider authority. If no path can be resolved,
            // sharing quietly returns. Other API levels share the uri itself.
            if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 29) {
                val realPath = ImageUtil.getRealPathFromURI(context, uri) ?: return
                val photoFile = File(realPath)
                val uri2 = FileProvider.getUriForFile(context, context.packageName + ".provider", photoFile)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri2)
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            }
            baseActivity?.startActivity(Intent.createChooser(shareIntent, context.getText(R.string.common_button_share)))
        } catch (x: Throwable) {
            x.printStackTrace()
        }
    }

    override fun dismiss() {
        if (actionSound != null) {
            try {
                // Errors while releasing the sound are ignored, and the field is still cleared
                // below.
                actionSound?.release()
            } catch (_: Throwable) {
            }
            actionSound = null;
        }
        super.dismiss()
        if (!keepBitmapFile) {
            try {
                // API 29+ deletes through the content resolver. Older releases resolve a file path
                // and delete that file, and a null path leaves the file in place.
                if (Build.VERSION.SDK_INT >= 29) {
                    context.contentResolver.delete(uri, null, null)
                } else {
                    val realPath = ImageUtil.getRealPathFromURI(context, uri)
                    if (realPath != null) FileUtil.deleteFile(realPath)
                }
            } catch (_: Throwable) {
            }
        }
    }
    override fun handleBackgroundCancel() {
        // 외부 클릭 시 팝업 안닫힘
    }
}

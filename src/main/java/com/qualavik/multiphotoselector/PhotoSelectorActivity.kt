/*
 * Shows a PhotoSelectorView limited to maxCount, with OK, cancel and camera buttons, and returns
 * the chosen photos to its caller under "PSA_Result". The camera button launches a capture into
 * the file named by the "filename" extra through a FileProvider Uri. When the capture succeeds the
 * activity either returns that Uri at once or, when returnAlbumItem is set, has
 * MediaScannerConnection scan the file, reads the matching MediaStore row into an AlbumItem with a
 * ThreadCommand and returns that. cameraUri is kept in the saved instance state so the capture
 * result can still be answered after the activity is recreated.
 */
package com.qualavik.multiphotoselector

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.singleClick

import java.io.File

class PhotoSelectorActivity : BaseActivity()
    , OnPhotoSelected, MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * The launcher is registered in a property initializer, during construction, which is before
     * the activity starts as registerForActivityResult requires.
     */
    private val pickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        handlePickLauncherResult(result)
    }

    private lateinit var photoSelectorView:PhotoSelectorView
    private var maxCount = 0
    private lateinit var filename:String
    private var returnAlbumItem = false
    private var cameraUri:String? = null
    private var connection:MediaScannerConnection? = null
    override fun getContentLayoutId(): Int = R.layout.activity_photo_selector

    override fun initContentView() {
        photoSelectorView = findViewById(R.id.photo_selector)
        photoSelectorView.maxCount(maxCount).listener(this)

        findViewById<View>(R.id.btn_ok).singleClick {
            fireResult()
        }
        findViewById<View>(R.id.btn_cancel).singleClick {
            cancelResult()
        }
        findViewById<View>(R.id.btn_camera).singleClick {
            // runCatching swallows failures from takeCamera, such as a FileProvider error for the
            // path, leaving the screen as it was.
            runCatching { takeCamera() }
        }
        updateCount()
    }

    override fun preOnCreate(savedInstanceState: Bundle?) {
        super.preOnCreate(savedInstanceState)
        if (savedInstanceState != null) {
            this.cameraUri = savedInstanceState.getString("cameraUri")
        }
        // The "filename" extra is required and a missing one throws here; maxCount defaults to 0,
        // which leaves the OK label without a count.
        filename = intent.getStringExtra("filename")!!
        maxCount = intent.getIntExtra("maxCount", 0)
        returnAlbumItem = intent.getBooleanExtra("returnAlbumItem", false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("cameraUri", cameraUri)
    }

    override fun onDestroy() {
        super.onDestroy()
        ThumbnailManager.clearCache()
        if (connection != null) {
            connection!!.disconnect()
            connection = null
        }
    }

    private fun takeCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val uri = FileProvider.getUriForFile(this, this.packageName+".provider", File(filename))
        cameraUri = uri.toString()
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.putExtra("return-data", true)
        pickLauncher.launch(intent)
    }

    private fun handlePickLauncherResult(result: ActivityResult) {
        // A cancelled capture keeps the selector open with its current selection.
        if (result.resultCode != RESULT_OK) return

        if (!returnAlbumItem) {
            val intent = Intent()
            // cameraUri is parsed back from its string form, so a value restored from saved state
            // works the same as a fresh one.
            intent.putExtra("PSA_Result", arrayOf(Uri.parse(cameraUri)))
            setResult(RESULT_OK, intent)
            finish()
        } else {
            scanMediaPath()
        }
    }

    private fun scanMediaPath() {
        showLoadingPopupView()
        connection = MediaScannerConnection(this, this)
        connection!!.connect()
    }

    override fun onPhotoSelectChanged(view: PhotoSelectorView) {
        updateCount()
    }

    private fun updateCount() {
        val btnOK = findViewById<TextView>(R.id.btn_ok)
        val selCount = photoSelectorView.getSelCount()
        // OK is disabled and dimmed to half opacity while nothing is selected; with maxCount 5 and
        // two photos picked the label is the button text followed by "(2/5)".
        btnOK.isEnabled = selCount > 0
        btnOK.alpha = if (selCount > 0) 1.0f else 0.5f
        if (maxCount != 0) {
            val str = btnOK.context.getString(R.string.common_button_use)
            val text = String.format("%s (%d/%d)", str, selCount, maxCount)
            btnOK.text = text
        }
    }

    private fun fireResult() {
        val intent = Intent()
        if (returnAlbumItem) {
            // The extra type follows returnAlbumItem, matching what MultiPhotoSelector reads for
            // messages 1000 and 1001.
            intent.putExtra("PSA_Result", photoSelectorView.getSelectedPhotoAlbums())
        } else {
            intent.putExtra("PSA_Result", photoSelectorView.getSelectedPhoto())
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun cancelResult() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onMediaScannerConnected() {
        // Scans filename, the path the camera wrote to, so the new photo gets a MediaStore row;
        // the reply comes in onScanCompleted.
        connection!!.scanFile(filename, null)
    }

    override fun onScanCompleted(path: String, uri: Uri) {
        val uri = uri.toString()
        // 스캔된 content URI 의 마지막 경로가 미디어 ID
        val id = uri.substring(uri.lastIndexOf('/') + 1).toLong()

        LoadAlbumItemCommand(id).data(id).listener {
            // The loading popup shown in scanMediaPath is hidden before the item is handled,
            // whether or not a row was found.
            hideLoadingPopupView()
            handleAlbumItem((it as LoadAlbumItemCommand).result)
        }.execute()
    }

    inner class LoadAlbumItemCommand(var orgId: Long) : ThreadCommand() {
        var result:AlbumItem? = null

        override suspend fun handleCommandProc() {
            val projection = AlbumItem.CREATOR.getProjection()
            val contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val cr = AppInstance.context.contentResolver
            // Only the first row matching the id is read; with no row, result stays null.
            val cursor = MediaStore.Images.Media.query(cr, contentUri, projection, "_id=?", arrayOf("" + orgId), null)
            if (cursor.moveToNext()) {
                result = AlbumItem(cursor)
            }
            cursor.close()
        }
    }

    private fun handleAlbumItem(result: AlbumItem?) {
        // A null item leaves the activity open with no result set.
        if (result == null) return
        val intent = Intent()
        intent.putExtra("PSA_Result", arrayOf(result))
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun getScreenName(): String {
        return "사진선택"
    }
}

/*
 * Drives photo picking for a BaseActivity: it registers itself as an activity event handler, asks
 * for the storage or camera permissions that fit the SDK level, and then starts either the system
 * image picker or PhotoSelectorActivity with the same reqId. The answer reaches the activity
 * through notifyActivityEventHandlerMessage from handleOnActivityResult, or with a null payload
 * from handleOnRequestPermissionsResult when a grant is refused. photoUri is the shared state that
 * tells the two paths apart: selectPhotoFromAlbum clears it and selectPhotoFromCamera sets it, so
 * the permission callback can resume the right one. init must run before a selection so the
 * callbacks reach this object, and close undoes it.
 */
package com.qualavik.multiphotoselector

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.qualavik.appframework.base.ActivityEventHandler
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.photo.PhotoSelector
import com.qualavik.appframework.util.FileUtil

import java.io.File

/**
 * BaseActivity 에서 앨범, 카메라 선택 동작을 편하게 하기 위해 정의된 클래스
 * 카메라 또는 앨범 선택 후 결과는 Event 메시지로 전달됨
 *  - returnAlbumItem 이 false 인 경우 1000 과 Uri[] 가 전달됨
 *  - returnAlbumItem 이 true 인 경우 1001 과 선택된 앨범 항목 배열이 전달됨
 * 권한처리 등의 작업은 여기서 대행함
 */
class MultiPhotoSelector : PhotoSelector, ActivityEventHandler {
    companion object CREATOR : Parcelable.Creator<MultiPhotoSelector> {
        override fun createFromParcel(parcel: Parcel): MultiPhotoSelector = MultiPhotoSelector(parcel)
        override fun newArray(size: Int): Array<MultiPhotoSelector?> = arrayOfNulls(size)
    }

    /**
     * Guards init and close so the handler is registered at most once; it is not written to the
     * parcel, so a restored instance starts out unregistered.
     */
    var eventRegistered = false
    override var params: String = ""

    /**
     * Request code shared by both launched activities and matched in handleOnActivityResult; close
     * sets it to 0.
     */
    override var reqId = 0
    /**
     * Matched against the code in handleOnRequestPermissionsResult; both selection methods use it,
     * so a grant result resumes whichever path photoUri points to.
     */
    var permissionReqCode = 0
    var maxCount = 0
    var returnAlbumItem = false
    /**
     * Non-null only on the camera path; after a permission grant it decides between
     * startCameraIntent and startAlbumIntent.
     */
    var photoUri: Uri? = null
    var filename: String? = null

    constructor(resultReqCode:Int, permissionReqCode:Int, maxCount:Int, returnAlbumItem:Boolean) {
        reqId = resultReqCode
        this.permissionReqCode = permissionReqCode
        this.maxCount = maxCount
        this.returnAlbumItem = returnAlbumItem
    }

    override fun init(activity: BaseActivity) {
        if (eventRegistered) return
        activity.registerActivityEventHandler(this)
        eventRegistered = true
    }

    override fun close(activity: BaseActivity) {
        if (!eventRegistered) return
        activity.unregisterActivityEventHandler(this)
        eventRegistered = false
        reqId = 0
        permissionReqCode = 0
        photoUri = null
    }

    override fun selectPhotoFromAlbum(activity: BaseActivity) {
        photoUri = null
        filename = null
        // Above SDK 32 the READ_MEDIA_IMAGES permission is asked for in place of
        // READ_EXTERNAL_STORAGE. A true result ends the call here, and the picker is then started
        // only from handleOnRequestPermissionsResult once every grant succeeds.
        if (Build.VERSION.SDK_INT>32) {
            activity.requestPermissions(permissionReqCode, arrayOf(Manifest.permission.READ_MEDIA_IMAGES)).let {
                if (it) return
            }
        } else {
            activity.requestPermissions(permissionReqCode, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)).let {
                if (it) return
            }
        }
        startAlbumIntent(activity)
    }

    override fun selectPhotoFromCamera(activity: BaseActivity, filename: String) {
        this.filename = filename
        // The Uri is built before the permission request so that photoUri is already non-null when
        // the grant callback arrives and picks the camera path; the authority is the package name
        // plus ".provider".
        photoUri = FileProvider.getUriForFile(activity, AppInstance.packageName+".provider", File(filename))
        if (Build.VERSION.SDK_INT>32) {
            activity.requestPermissions(permissionReqCode, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)).let {
                if (it) return
            }
        } else {
            activity.requestPermissions(permissionReqCode, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)).let {
                if (it) return
            }
        }
        startCameraIntent(activity)
    }

    private fun startAlbumIntent(activity: BaseActivity) {
        // runCatching drops any exception from startActivityForResult, so a failed launch produces
        // no result message.
        activity.runCatching {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            this.startActivityForResult(intent, reqId)
        }
    }

    private fun startCameraIntent(activity: BaseActivity) {
        // filename must contain a '/': for "/x/pics/a.jpg" the directory "/x/pics" is created
        // before the camera writes there, while without a slash lastIndexOf gives -1 and substring
        // throws.
        filename!!.substring(0, filename!!.lastIndexOf("/")).let { dir -> FileUtil.makeDirectory(dir) }
        val intent = Intent(activity, PhotoSelectorActivity::class.java).apply {
            putExtra("maxCount", maxCount)
            putExtra("filename", filename)
            putExtra("returnAlbumItem", returnAlbumItem)
        }
        activity.runCatching {
            this.startActivityForResult(intent, reqId)
        }
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, so changing one side without the
     * other shifts every later value; a null params string becomes empty.
     */
    constructor(parcel: Parcel) {
        reqId = parcel.readInt()
        permissionReqCode = parcel.readInt()
        maxCount = parcel.readInt()
        photoUri = parcel.readParcelable(Uri::class.java.classLoader)
        filename = parcel.readString()
        // returnAlbumItem travels as one byte, 1 for true and 0 for false.
        returnAlbumItem = parcel.readByte() == 1.toByte()
        params = parcel.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(reqId)
        dest.writeInt(permissionReqCode)
        dest.writeInt(maxCount)
        dest.writeParcelable(photoUri, flags)
        dest.writeString(filename)
        dest.writeByte((if (returnAlbumItem) 1 else 0).toByte())
        dest.writeString(params)
    }

    override fun handleOnPause(activity: BaseActivity) {
    }

    override fun handleOnDestroy(activity: BaseActivity) {
    }

    override fun handleOnResume(activity: BaseActivity) {
    }

    override fun handleOnSaveInstanceState(activity: BaseActivity, outState: Bundle?) {
    }

    override fun handleOnRestoreInstanceState(activity: BaseActivity, state: Bundle?) {
    }

    /**
     * Results with another request code return false so other handlers can take them; a cancelled
     * result with this code also returns false and sends no message.
     */
    override fun handleOnActivityResult(activity: BaseActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == reqId) {
            if (resultCode != RESULT_OK) return false

            if (!returnAlbumItem) {
                // A null photoUri here means the system picker ran, which returns a single Uri in
                // data.
                if (photoUri == null) {
                    // ACTION_PICK 으로 앨범 선택후 성공한 경우 결과가 넘어오며, getData() 하면 URI 가 돌아옴
                    photoUri = data!!.data
                }

                // PhotoSelectorActivity returns its Uris under "PSA_Result"; the plain picker sets
                // no such extra, so the fallback is a one-element array holding photoUri, while
                // two selected photos give an array of size 2.
                val pickedAlbums = data!!.getParcelableArrayExtra("PSA_Result")
                val result = pickedAlbums?.let {
                    Array<Uri?>(it.size) { index ->
                        it[index] as Uri
                    }
                } ?: arrayOf(photoUri)

                activity.notifyActivityEventHandlerMessage(1000, result)
            } else {
                val pickedAlbums = data!!.getParcelableArrayExtra("PSA_Result")
                // The album item array is sent as found, which is null if the extra is absent.
                activity.notifyActivityEventHandlerMessage(1001, pickedAlbums)
            }
            return true
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun handleOnStop(activity: BaseActivity) {
    }

    override fun handleOnStart(activity: BaseActivity) {
    }

    override fun handleOnRequestPermissionsResult(activity: BaseActivity, requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
        // A null grant array or any refused permission sends a null payload with the message code
        // that matches returnAlbumItem, so listeners see denial as an empty result.
        if (requestCode != permissionReqCode) return false
        if (grantResults == null) {
            activity.notifyActivityEventHandlerMessage(if (!returnAlbumItem) 1000 else 1001, null)
            return true
        }
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                activity.notifyActivityEventHandlerMessage(if (!returnAlbumItem) 1000 else 1001, null)
                return true
            }
        }
        // All grants succeeded, so the selection that was waiting for them is resumed.
        when (photoUri) {
            null -> {
                startAlbumIntent(activity)
            }
            else -> {
                startCameraIntent(activity)
            }
        }
        return true
    }
}

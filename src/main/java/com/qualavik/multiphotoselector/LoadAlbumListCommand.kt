/*
 * Loads image rows from the device media store on a ThreadCommand and leaves them in result,
 * newest modification first. When the command is built with an activity and permission checking is
 * on, execute registers a one-shot event handler and requests the read permission that fits the
 * SDK level. That handler's result callback unregisters itself and only then starts the background
 * run. handleCommandProc checks permission again, fills result through loadImageList and sorts it.
 */
package com.qualavik.multiphotoselector

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.qualavik.appframework.base.ActivityEventHandler
import com.qualavik.appframework.base.BaseActivity
import com.qualavik.appframework.base.SimpleActivityEventHandler
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.ThreadCommand

import java.util.ArrayList
import java.util.Collections

class LoadAlbumListCommand : ThreadCommand {
    private var _contentResolver: ContentResolver
    /**
     * This list is filled during the background run, so it should only be read after the command
     * completes.
     */
    var result : ArrayList<AlbumItem> = ArrayList<AlbumItem>()
    private var _checkPermission: Boolean = false
    private var _randomPhoto: Boolean = false
    /**
     * A value of 0 means no limit. A positive value is appended as a LIMIT clause after the sort
     * order.
     */
    private var _limit: Int = 0

    private var _activity: BaseActivity? = null
    private var _handler: ActivityEventHandler? = null

    constructor(activity: BaseActivity, checkPermission: Boolean) : super() {
        _activity = activity
        _contentResolver = activity.contentResolver
        _checkPermission = checkPermission
    }

    /**
     * With no activity, needPermission always returns false, so execute never requests a
     * permission and the run starts straight away.
     */
    constructor(contentResolver: ContentResolver): super() {
        _contentResolver = contentResolver
        _checkPermission = true
    }

    /**
     * Returns this so the call can be chained before execute. When set, the query returns at most
     * one random row instead of the list.
     */
    fun random(random: Boolean): LoadAlbumListCommand {
        _randomPhoto = random
        return this
    }

    override fun execute(): Command {
        if (_checkPermission && needPermission()) {
            _handler = object: SimpleActivityEventHandler() {
                override fun handleOnRequestPermissionsResult(
                    activity: BaseActivity,
                    requestCode: Int,
                    permissions: Array<out String>?,
                    grantResults: IntArray?,
                ): Boolean {
                    // The request code must match the one passed to requestPermissions below. A
                    // false return leaves other results to other handlers. Grant results are not
                    // inspected here: the check in handleCommandProc sets errorCode if the
                    // permission is still missing.
                    if (requestCode == 99888) {
                        clearHandler()
                        // This calls ThreadCommand's execute rather than this override, so the
                        // permission request is not repeated.
                        super@LoadAlbumListCommand.execute()
                        return true
                    }
                    return false
                }
            }
            _activity!!.registerActivityEventHandler(_handler!!)

            // On SDK levels above S_V2, image access needs READ_MEDIA_IMAGES; older levels use the
            // storage permissions.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                _activity!!.requestPermissions(99888, arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
            } else {
                _activity!!.requestPermissions(99888, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
        } else {
            super.execute()
        }
        return this
    }

    /**
     * Unregistering the handler stops a later permission result from starting a job that was
     * already cancelled.
     */
    override fun cancelJob() {
        super.cancelJob()
        clearHandler()
    }

    /**
     * Only the read permission is checked, even though older SDK levels also request the write
     * permission.
     */
    private fun needPermission(): Boolean {
        if (_activity != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                return _activity!!.needRequestPermissions(arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
            } else {
                return _activity!!.needRequestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            }
        }

        return false
    }

    override suspend fun handleCommandProc() {
        // If the permission was denied, result stays empty and errorCode -1 marks the failure.
        if (needPermission()) {
            errorCode = -1
            return
        }

        try {
            loadImageList()
        } catch (e: Throwable) {
            // errors are ignored; whatever was loaded so far is kept
        }

        // Sorts by date in descending order. For dates 2,000 and 1,000 the result is -1, so the
        // newer item comes first. Equal dates return 0, and because the sort is stable those items
        // keep their query order.
        Collections.sort(result, object : Comparator<AlbumItem> {
            override fun compare(item1: AlbumItem?, item2: AlbumItem?): Int {
                if (item1!!.date == item2!!.date) {
                    return 0
                } else if (item1.date > item2.date) {
                    return -1
                } else {
                    return 1
                }
            }
        })
    }

    @SuppressLint("Range")
    private fun loadImageList() {
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val cursor: Cursor?
        if (_randomPhoto) {
            cursor = _contentResolver.query(
                uri,
                AlbumItem.getProjection(),
                "",
                null,
                "RANDOM() LIMIT 1"
            )
        } else {
            if (_limit == 0) {
                // A null projection returns every column, which includes all the columns AlbumItem
                // reads.
                cursor = _contentResolver.query(
                    uri,
                    null,
                    "",
                    null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC"
                )
            } else {
                cursor = _contentResolver.query(
                    uri,
                    AlbumItem.getProjection(),
                    "",
                    null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC LIMIT " + _limit
                )
            }
        }

        // If the query returns no cursor, result stays empty and no error is set.
        if (cursor == null) return

        while (cursor.moveToNext()) {
            val item = AlbumItem(cursor)
            result.add(item)
        }

        cursor.close()
    }

    private fun clearHandler() {
        if (_activity != null && _handler != null) {
            _activity!!.unregisterActivityEventHandler(_handler!!)
            _handler = null
        }
    }
}

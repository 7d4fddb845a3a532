/*
 * Lets the user pick an image from the media gallery or take one with the camera, asking for
 * runtime permissions first, and reports the outcome to the host activity as message 1000 carrying
 * either a one-element Uri array or null. init registers the object so the activity forwards
 * permission and activity results to it, and close undoes that. When requestPermissions returns
 * true, the select methods return early and the intent is started from
 * handleOnRequestPermissionsResult instead. Request codes, photo Uri, file name and params go
 * through a Parcel, so a pending camera target survives recreation.
 */
package com.qualavik.simplephotoselector

import android.Manifest
import android.app.Activity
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

class SimplePhotoLoader(resultReqCode: Int, permissionReqCode: Int): PhotoSelector, ActivityEventHandler, Parcelable
{
	// Rebuilds instances through the Parcel constructor below.
	companion object CREATOR : Parcelable.Creator<SimplePhotoLoader> {
		override fun createFromParcel(parcel: Parcel): SimplePhotoLoader {
			return SimplePhotoLoader(parcel)
		}

		override fun newArray(size: Int): Array<SimplePhotoLoader?> {
			return arrayOfNulls(size)
		}
	}

	override var reqId: Int
	override var params : String = ""
	private var _eventRegistered : Boolean = false
	private var _permissionReqCode: Int
	private var _photoUri : Uri? = null
	private var _filename : String? = null
	private var _filter: String? = null

	// Reads in exactly the order writeToParcel writes: two ints for the primary constructor, then
	// Uri, file name and params; _filter and _eventRegistered are not restored, so a restored
	// loader starts unregistered.
	constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt()) {
		_photoUri = parcel.readParcelable(Uri::class.java.classLoader)
		_filename = parcel.readString()
		params = parcel.readString() ?: ""
	}

	init {
		this.reqId = resultReqCode
		this._permissionReqCode = permissionReqCode
	}

	override fun init(activity: BaseActivity)
	{
		// Repeated init calls register the handler only once.
		if(_eventRegistered)
			return

		activity.registerActivityEventHandler(this)
		_eventRegistered = true
	}

	override fun close(activity: BaseActivity)
	{
		if(!_eventRegistered)
			return

		activity.unregisterActivityEventHandler(this)
		_eventRegistered = false

		reqId = 0
		_permissionReqCode = 0
		_photoUri = null
	}

	override fun selectPhotoFromAlbum(activity: BaseActivity)
	{
		// A null _photoUri marks an album request; both result handlers rely on this to tell the
		// two flows apart.
		_photoUri = null
		_filename = null

		// API 33 and later (above S_V2) use READ_MEDIA_IMAGES, while older versions use
		// READ_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
			if (activity.requestPermissions(_permissionReqCode, arrayOf(Manifest.permission.READ_MEDIA_IMAGES)))
				return
		} else {
			if (activity.requestPermissions(_permissionReqCode, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)))
				return
		}

		startAlbumIntent(activity)
	}

	override fun selectPhotoFromCamera(activity: BaseActivity, filename: String)
	{
		_filename = filename
		// Below M a file Uri is used; otherwise FileProvider builds a content Uri with authority
		// packageName + ".provider", which must match a provider the app declares. Setting it
		// before the permission request is what later routes to the camera intent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			_photoUri = Uri.fromFile(File(_filename!!))
		else
			_photoUri = FileProvider.getUriForFile(activity, AppInstance.packageName + ".provider", File(_filename!!))

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
			if (activity.requestPermissions(
					_permissionReqCode,
					arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)))
				return
		} else {
			if (activity.requestPermissions(
					_permissionReqCode,
					arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)))
				return
		}

		startCameraIntent(activity)
	}

	fun startAlbumIntent(activity: BaseActivity)
	{
		// A non-null _filter replaces the intent's type; if no activity can be started, the caller
		// receives a null result.
		val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
		if(_filter != null)
			intent.setType(_filter)
		try
		{
			activity.startActivityForResult(intent, reqId)
		}
		catch(t: Throwable)
		{
			activity.notifyActivityEventHandlerMessage(1000, null)
		}
	}

	fun startCameraIntent(activity: BaseActivity)
	{
		// Creates the parent directory of the target file, e.g. "/a/b/c.jpg" gives "/a/b"; the
		// file name must therefore contain a '/'.
		FileUtil.makeDirectory(_filename!!.substring(0, _filename!!.lastIndexOf("/")))
		val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
		intent.putExtra(MediaStore.EXTRA_OUTPUT, _photoUri)
		intent.putExtra("return-data", true)
		try
		{
			activity.startActivityForResult(intent, reqId)
		}
		catch(t: Throwable)
		{
			activity.notifyActivityEventHandlerMessage(1000, null)
		}
	}

	// Field order must stay in step with the Parcel constructor.
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(reqId)
		dest.writeInt(_permissionReqCode)
		dest.writeParcelable(_photoUri, flags)
		dest.writeString(_filename)
		dest.writeString(params)
	}

	override fun describeContents(): Int {
		return 0
	}

	// ActivityEventHandler implementations

	override fun handleOnRequestPermissionsResult(activity: BaseActivity, requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean
	{
		// Codes belonging to other requests return false and are left unconsumed.
		if(requestCode != _permissionReqCode)
			return false

		if (grantResults == null)
		{
			activity.notifyActivityEventHandlerMessage(1000, null)
			return true
		}
		// A single denial among several permissions reports null; an empty result array passes the
		// loop and starts the intent.
		for (i in grantResults)
		{
			val result = i
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				activity.notifyActivityEventHandlerMessage(1000, null)
				return true
			}
		}
		// album selection leaves _photoUri unset, camera capture sets it beforehand
		if (_photoUri == null)
			startAlbumIntent(activity)
		else
			startCameraIntent(activity)

		return true
	}

	override fun handleOnActivityResult(activity: BaseActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
	{
		if (requestCode != reqId)
			return false

		// For the camera, _photoUri is the output file and the returned data is ignored; for the
		// album, the picked item's Uri comes from data.data.
		if (resultCode == Activity.RESULT_OK && (_photoUri != null || data != null))
		{
			if (_photoUri == null)
				_photoUri = data!!.data
			if (_photoUri == null)
				activity.notifyActivityEventHandlerMessage(1000, null)
			else
			{
				// Success is always delivered as a one-element Uri array.
				val uri = arrayOfNulls<Uri>(1)
				uri[0] = _photoUri
				activity.notifyActivityEventHandlerMessage(1000, uri)
			}
		}
		else
			activity.notifyActivityEventHandlerMessage(1000, null)

		return true
	}

	override fun handleOnStart(activity: BaseActivity) {
	}

	override fun handleOnResume(activity: BaseActivity) {
	}

	override fun handleOnPause(activity: BaseActivity) {
	}

	override fun handleOnStop(activity: BaseActivity) {
	}

	override fun handleOnDestroy(activity: BaseActivity) {
	}

	override fun handleOnSaveInstanceState(activity: BaseActivity, outState: Bundle?) {
	}

	override fun handleOnRestoreInstanceState(activity: BaseActivity, state: Bundle?) {
	}
}

/*
 * Resolves a phone number to a contact's display name and a small photo. The number goes through
 * the PhoneLookup filter URI, and the first matching row fills contact. errorCode marks the two
 * early exits: -1 when no URI could be built, and -2 when the query failed.
 */
package com.qualavik.mylittlepet.commands

import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.getDp2px

/**
 * PetContact 검색 커멘드(전화번호만 주어진 경우)
 * - 검색조건: 전화번호(phoneNumber)
 * - 검색결과: 이름, 사진
 */

class FindContactCommand(phoneNumber: String) : ThreadCommand() {
	var contact = PetContact()

	init {
		contact.phoneNumber = phoneNumber
	}

	companion object {
		var lastCallContact:PetContact? = null
		var lastSMSContact:PetContact? = null
	}

	override suspend fun handleCommandProc() {
		val context = AppInstance.context
		val contentResolver = context.contentResolver

		// Uri.encode keeps characters such as + or # in the number from breaking the URI path.
		val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact.phoneNumber))
		if (uri == null) {
			errorCode = -1
			return
		}

		val proj: Array<String>? = arrayOf(
			ContactsContract.PhoneLookup.DISPLAY_NAME,
			ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI)

		var cur: Cursor? = null
		try {
			cur = contentResolver.query(uri, proj, null, null, null)
		} catch (ignored: Throwable) {}

		if (cur == null) {
			errorCode = -2
			return
		}

		if (cur.moveToNext()) {
			var col = 0
			contact.displayName = cur.getString(col++)
			contact.photoUri = cur.getString(col++)

			if (contact.photoUri != null) {
				// The photo is first decoded within a 300×300 bound, then scaled to a
				// getDp2px(20f) square. If scaling throws, the larger decoded bitmap is kept.
				contact.photoBitmap = ImageUtil.decodeBitmapFromUri(context, Uri.parse(contact.photoUri!!), 300, 300)
				contact.photoBitmap?.let {
					val maxWidthDp = getDp2px(20f)
					try { contact.photoBitmap = Bitmap.createScaledBitmap(it, maxWidthDp, maxWidthDp, false) }
					catch (e:Throwable) {}
				}
			}
		}
		cur.close()
	}

}

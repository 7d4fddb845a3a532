/*
 * Looks up a phone number for the name given to the constructor. handleCommandProc runs a
 * substring LIKE match on phone rows and copies the NUMBER of the first match into
 * contact.phoneNumber. With no match, or on any failure, the number stays as it was.
 */
package com.qualavik.mylittlepet.commands

import android.database.Cursor
import android.provider.ContactsContract
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.util.Logger

/**
 * PetContact 검색 커멘드(이름만 주어진 경우)
 * - 검색조건: 이름(displayName)
 * - 검색결과: 전화번호
 */

class FindContactByNameCommand(name: String) : BaseContactCommand() {
	var contact = PetContact()

	init {
		contact.displayName = name
	}
	override suspend fun handleCommandProc() {
		val context = AppInstance.context
		val contentResolver = context.contentResolver

		val whereClause = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?"
		val whereArgs = arrayOf("%" + contact.displayName + "%")
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_CONTACT, "FindContactByNameCommand - sql($whereClause, ${whereArgs[0]})")

		val resultCols = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
		var cur: Cursor? = null
		try {
			cur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, resultCols, whereClause, whereArgs, null)
			// A null cursor throws here and lands in the catch, so the number is left unchanged.
			if (cur!!.moveToFirst()) {
				contact.phoneNumber = cur.getString(0)
			}
		} catch (ignored: Throwable) {}

		cur?.close()

		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_CONTACT, "FindContactByNameCommand - result(${contact.phoneNumber})")
	}
}

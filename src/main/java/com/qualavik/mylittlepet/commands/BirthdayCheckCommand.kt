/*
 * Collects contacts whose event date, birthday or other anniversary, falls on today's month and
 * day, ignoring the year. handleCommandProc scans every Event row of the contacts data table into
 * eventContacts. It then fills each entry's name with a second query through getContactName, keyed
 * by the raw contact id. Rows that cannot be read are skipped rather than failing the command.
 */
package com.qualavik.mylittlepet.commands

import android.database.Cursor
import android.provider.ContactsContract
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.MyTime

/**
 * 주소록에서 오늘이 생일(기념일)인 사람들을 찾는 커멘드
 */

class BirthdayCheckCommand : ThreadCommand() {
	var eventContacts = ArrayList<EventContact>()

	override suspend fun handleCommandProc() {
		// 현재 날짜 구하기
		val now = MyTime().setToNow()
		// Month is treated as zero-based, so adding one makes it comparable to the 1–12 month in
		// the stored date.
		val nMonth = now.month + 1
		val nDay = now.monthDay

		val cr = AppInstance.context.contentResolver

		val projection:Array<String>? = null			// 컬럼 리스트 (null 이면 모두 포함)
		val selection = "mimetype=?"		// 필터링 SELECT 조건(null 이면 필터링 안함. RAW_CONTACT_ID로 모든 정보를 엮을 수 있음)
		val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
		val sortOrder = ContactsContract.Data.RAW_CONTACT_ID	// 소트순서

		var cursor:Cursor? = null
		try {
			cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder)
		} catch (ignored: Throwable) {}
		// A failed or null query leaves eventContacts empty.
		if (cursor == null) return

		var event:String
		var parts:List<String>
		var eMonth:Int
		var eDay:Int
		var eventType:Int
		var eventContact:EventContact
		while (cursor.moveToNext()) {
			event = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)) ?: ""
			if (event.isEmpty()) continue
			parts = event.split("-")
			if (parts.size < 3) continue

			try {
				// Taking the last two parts accepts both full and year-less dates: "1990-05-17"
				// splits into 3 parts and "--05-17" into 4, with two empty ones, and both end in
				// 05 and 17.
				eMonth = parts[parts.size - 2].toInt()
				eDay = parts[parts.size - 1].toInt()
				if (eMonth != nMonth || eDay != nDay) continue
			} catch(ignored: Throwable) { continue }

			// On Event rows, data2 holds the event's type.
			eventType = cursor.getInt(cursor.getColumnIndex("data2"))
			eventContact = EventContact()
			eventContact.eventType = eventType
			eventContact.contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID))
			eventContacts.add(eventContact)
		}
		cursor.close()

		// 친구 이름 가져오기
		val n = eventContacts.size
		for (i in 0..n-1) {
			eventContact = eventContacts[i]
			eventContact.name = getContactName(eventContact)
		}
	}

	/**
	 * Returns the display name from the first structured-name row for the raw contact id. Returns
	 * an empty string if the query gives no cursor or no rows.
	 */
	fun getContactName(contact: EventContact):String {
		val cr = AppInstance.context.contentResolver

		val projection:Array<String>? = null
		val selection = "raw_contact_id=? and mimetype=?"
		val selectionArgs = arrayOf("${contact.contactId}", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		val sortOrder = ContactsContract.Data.RAW_CONTACT_ID

		val cursor:Cursor? = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder)
		if (cursor == null) return ""
		while (cursor.moveToNext()) {
			val name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
			cursor.close()
			return name
		}
		cursor.close()
		return ""
	}
}

/*
 * Tracks one timed exclamation prompt: its type, repeat interval, time of last action and whether
 * a prompt is pending. The type's ordinal drives everything: it picks the row of the
 * exclamation_info string array, which is split on "|" into the message, button titles, scripts
 * and menu targets, and it suffixes the bundle keys. Type, interval and last action time go
 * through serialize and the DataReader constructor, or the Parcel pair, in the same order, while
 * the pending flag travels only through the bundle methods. Callers poll getRemainTime, then show
 * the prompt and route the chosen button through yesAction or noAction, both of which end in
 * execMenu.
 */
package com.qualavik.mylittlepet.data

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.AppUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.main.MainActivity

// 느낌표 아이템 관리 클래스
class ExclamationData : Parcelable, Persistent {
	/**
	 * Ordinals are stored, used as array indexes and used as key suffixes, so reordering or
	 * inserting entries shifts saved data and the exclamation_info rows they map to.
	 */
	enum class ExclamationType {
		CookieCharge,	// 냥빵 충전 (기본)
		Adoption,		// 펫 입양하기 (기획전 펫 획득)
		PetCafe,		// 펫까페 (자동 냥빵)
		PlayPet,		// 친구 펫 놀아주기
		MasterRoad,		// 마스터로드 이벤트
		Game,			// MPLAY에 새 게임이 추가되었습니다.
	}

	var exclamationType:ExclamationType = ExclamationType.CookieCharge
	/**
	 * Measured in milliseconds, as the 30-day offset in test shows; getRemainTime compares it with
	 * now minus lastActionDate.
	 */
	var interval:Long = 0
	var lastActionDate:Long = 0
	/**
	 * Not written by serialize or writeToParcel; only the bundle methods persist it.
	 */
	var hasExclamation:Boolean = false

	constructor(type:ExclamationType, interval:Long, now:Long) {
		exclamationType = type
		this.interval = interval
		lastActionDate = now
	}

	constructor(reader: DataReader) {
		val version = reader.readInt()
		// Reads must follow the order serialize writes: version, ordinal, interval,
		// lastActionDate. An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
		exclamationType = ExclamationType.values()[reader.readInt()]
		interval = reader.readLong()
		lastActionDate = reader.readLong()
	}

	override fun serialize(writer: DataWriter) {
		writer.writeInt(1) // version
		writer.writeInt(exclamationType.ordinal)
		writer.writeLong(interval)
		writer.writeLong(lastActionDate)
	}

	fun loadFromBundle(bundle:PersistentBundle) {
		// Keys carry the ordinal, e.g. PlayPet uses lastActionDate_3 and hasExclamation_3, so all
		// types share one bundle; missing keys give 0 and false.
		lastActionDate = bundle.getLong("lastActionDate_${exclamationType.ordinal}", 0 )
		hasExclamation = bundle.getBoolean("hasExclamation_${exclamationType.ordinal}", false )
	}

	fun loadFromOldBundle(bundle:Bundle) {
		lastActionDate = bundle.getLong("lastActionDate_${exclamationType.ordinal}", 0 )
		hasExclamation = bundle.getBoolean("hasExclamation_${exclamationType.ordinal}", false )
	}

	fun saveToBundle(bundle:PersistentBundle) {
		bundle.putLong("lastActionDate_${exclamationType.ordinal}", lastActionDate )
		bundle.putBoolean("hasExclamation_${exclamationType.ordinal}", hasExclamation )
	}

	fun getMessage(): String {
		val context = AppInstance.context
		// 01. 메시지(배열, 랜덤 처리)
		// 02. 버튼1 (예 타이틀)
		// 03. 버튼1 콤보(스크립트)
		// 04. 버튼2 (아니오 타이틀)
		// 05. 버튼2 콤보(스크립트)
		val message = context.resources.getStringArray(R.array.exclamation_info)[exclamationType.ordinal]
		// Field 0 holds alternative messages separated by "/", and one is picked at random on each
		// call.
		return message.split("|")[0].split("/").random()
	}

	fun getYesTitle(): String {
		val context = AppInstance.context
		val message = context.resources.getStringArray(R.array.exclamation_info)[exclamationType.ordinal]
		// Field 1 is the yes title, 2 the yes script, 3 the no title and 4 the no script; a row
		// with too few fields throws IndexOutOfBoundsException.
		return message.split("|")[1]
	}

	fun getNoTitle(): String {
		val context = AppInstance.context
		val message = context.resources.getStringArray(R.array.exclamation_info)[exclamationType.ordinal]
		return message.split("|")[3]

	}

	fun getYesScenario(): String {
		val context = AppInstance.context
		val message = context.resources.getStringArray(R.array.exclamation_info)[exclamationType.ordinal]
		return message.split("|")[2]
	}

	fun getNoScenario(): String {
		val context = AppInstance.context
		val message = context.resources.getStringArray(R.array.exclamation_info)[exclamationType.ordinal]
		return message.split("|")[4]
	}

	fun resetAction(now:Long, hasExclamation:Boolean) {
		this.lastActionDate = now
		this.hasExclamation = hasExclamation
	}

	fun yesAction():Boolean {
		// 01. 메시지(배열, 랜덤 처리)
		// 02. 버튼1 (예 타이틀)
		// 03. 버튼1 콤보(스크립트)
		// 04. 버튼2 (아니오 타이틀)
		// 05. 버튼2 콤보(스크립트)
		// 07. 예를 선택했을 때 실행할 메뉴 (url 또는 메인 메뉴)
		// 08. 아니오를 선택했을 때 실행할 메뉴 (url 또는 메인 메뉴)
		val context = AppInstance.context
		val message = context.resources.getStringArray(R.array.exclamation_info)[exclamationType.ordinal]
		val scenario = message.split("|")
		// The numbering above is 1-based, so item 07 is index 6; a row with fewer than seven
		// fields has no yes menu and returns false.
		if( scenario.size < 7 )
			return false
		return execMenu(context, scenario[6])
	}

	fun noAction():Boolean {
		val context = AppInstance.context
		val message = context.resources.getStringArray(R.array.exclamation_info)[exclamationType.ordinal]
		val scenario = message.split("|")
		// Item 08 is index 7, so eight fields are needed for a no menu.
		if( scenario.size < 8)
			return false
		return execMenu(context, scenario[7])
	}

	fun execMenu(context: Context, menu:String):Boolean {
		// Targets shorter than two characters mean no menu. Anything containing :// goes to
		// AppUtil.executeUrl and its result is returned; anything else is opened as a main menu
		// name and reported as handled.
		if( menu.length < 2 )
			return false
		if( menu.contains("://") ) {	// url 처리
			return AppUtil.executeUrl(context, menu)
		}
		MainActivity.startMainMenu(context, menu )
		return true
	}

	fun getRemainTime(now:Long):Long {
		// E.g. interval 3600000, lastActionDate 1000, now 2000000: waitTime 1999000, so 1601000
		// remains.
		val waitTime = now - lastActionDate
		if( waitTime > interval ) {
			// After the interval, MasterRoad waits another 10000 while the road is inactive or
			// completed, so it is checked again later instead of firing.
			if( exclamationType == ExclamationType.MasterRoad ) {
				val proc = MyProfile.mpProfile.roadProc
				if( !proc.isActivated || proc.isCompleted )
					return 10000 // 마스터로드가 비활성 상태거나 완료된 상태이면 10초동안 기다렸다가 다음action 처리
			}
			return 0
		}
		// A waitTime exactly equal to interval lands here and yields 0.
		return interval - waitTime
	}

	fun hasExclamation():Boolean {
		return hasExclamation
	}

	fun clearExclamation() {
		hasExclamation = false
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		// Same layout as serialize; hasExclamation is not included, so a parceled copy starts with
		// it false.
		dest.writeInt(1)
		dest.writeInt(exclamationType.ordinal)
		dest.writeLong(interval)
		dest.writeLong(lastActionDate)
	}

	override fun deserialize(reader: DataReader) {
	}

	constructor(parcel: Parcel) {
		val version = parcel.readInt()
		exclamationType = ExclamationType.values()[parcel.readInt()]
		interval = parcel.readLong().toLong()
		lastActionDate = parcel.readLong().toLong()
	}

	companion object CREATOR : Parcelable.Creator<ExclamationData> {
		override fun createFromParcel(parcel: Parcel): ExclamationData {
			return ExclamationData(parcel)
		}

		override fun newArray(size: Int): Array<ExclamationData?> {
			return arrayOfNulls<ExclamationData?>(size)
		}
	}
	fun test(now:Long) {
		// 30*24*60*60 is 2,592,000 as Int, and multiplying by 1000L makes the Long 2,592,000,000,
		// so any shorter interval counts as elapsed.
		lastActionDate = now - 30 * 24 * 60 * 60 * 1000L
	}

	override fun toString(): String {
		return exclamationType.toString()
	}
}

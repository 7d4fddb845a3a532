/*
 * Base for profile sections that save themselves to a file per section and refresh from server
 * JSON. Subclasses supply the section key and the mapping to bundles and JSON. loadFromFile
 * migrates an old-format file once and otherwise reads the new one, while saveToFile takes a
 * snapshot and hands it to a background writer that merges overlapping saves. serial carries the
 * "txno" value through files and server updates.
 */
package com.qualavik.mylittlepet.data.profile

import android.content.Context
import android.os.Bundle
import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

/**
 * 정보 저장 database용 객체의 기본 클래스
 */
abstract class MPDataBase {
	var serial = 0
		protected set
	private var savingThread: Command? = null
	private var needSaveBundle: PersistentBundle? = null

	/**
	 * 저장될 파일의 이름에 사용될 키를 반환한다.
	 * @return 파일 이름 키
	 */
	abstract val sectionKey: String

	fun loadFromFile(context: Context) {
		val filePath = getFilename(context, true)
		// If an old-format file exists, it is loaded, rewritten in the new format, and then
		// deleted even when loading failed.
		if (FileUtil.fileExists(filePath)) {
			// old 버전
			this.serial = 0
			var bundle:Bundle? = null
			try {
				bundle = FileUtil.readBundleFromFile(this.javaClass.classLoader!!, filePath)
				this.serial = if (bundle != null) {bundle.getInt("txno")} else 0
				loadFromOldBundle(bundle)
				saveToFile(false)
			} catch (t: Throwable) {
				t.printStackTrace()
				// A reset happens only when the file was read but failed to apply; a failed read
				// leaves the current fields untouched.
				if (bundle != null) {
					try {
						loadFromBundle(null)
					} catch (t2: Throwable) {
						t2.printStackTrace()
					}
				}
			}
			FileUtil.deleteFileWthBackup(filePath)
		} else {
			this.serial = 0
			var bundle:PersistentBundle? = null
			try {
				bundle = PersistentMngr.readFromFile(getFilename(context, false))
				this.serial = if (bundle != null) {bundle.getInt("txno", 0)} else 0
				loadFromBundle(bundle)
			} catch (t: Throwable) {
				t.printStackTrace()
				// Reports the failure under the lowercase section key, for example
				// data_crash_chat.
				AnalyticsManager.reportEvent("data_crash_${sectionKey.lowercase()}") // 로딩 실패
				if (bundle != null) {
					try {
						loadFromBundle(null)
					} catch (t2: Throwable) {
						t2.printStackTrace()
					}
				}
			}
		}
	}

	protected abstract fun loadFromOldBundle(bundle: Bundle?)
	protected abstract fun loadFromBundle(bundle: PersistentBundle?)

	open fun saveToFile(addSerial: Boolean = false): Boolean {
		if (addSerial) this.serial++
		val bundle = PersistentBundle()
		// txno is written before the subclass fields and read back into serial by loadFromFile.
		bundle.putInt("txno", this.serial)
		saveToBundle(bundle)
		saveBundleThreaded(bundle)
		return true
	}
	private fun saveBundleThreaded(bundle: PersistentBundle) {
		// While a write runs, only the newest bundle is kept, so three saves during one write
		// leave only the third to be written next.
		if (savingThread != null) {
			needSaveBundle = bundle
			return
		}
		val writer = DataWriter(200000, 200000)
		// The bundle is serialized on the calling thread, and only the file write runs on the
		// background thread.
		writer.writePersistent(bundle)
		savingThread = ThreadCommand()
			.threadProc{
					command:Command ->
				val filePath = getFilename(AppInstance.context, false)
				PersistentMngr.writeToFile(filePath, writer)
			}.listener {
					command: Command ->
				savingThread = null
				needSaveBundle?.let {
					val bundle = it
					needSaveBundle = null
					saveBundleThreaded(bundle)
				}
			}.execute()
	}
	protected abstract fun saveToBundle(bundle: PersistentBundle)

	protected open fun getFilename(context: Context, isOld: Boolean): String {
		return context.filesDir.toString()+"/MP_${sectionKey}" + (if (isOld) ".dat" else "2.dat")
	}

	open fun clear(context: Context) {
		// Deletes only the new-format file.
		FileUtil.deleteFileWthBackup(getFilename(context, false))
	}

	/**
	 * 서버에서 수신한 정보로 갱신
	 * @param jsonData 서버에서 수신한 정보
	 * @param init 초기화 패킷 여부
	 *
	 */
	open fun update(jsonData: JSONObject, init: Boolean) {
		// The serial is taken from the packet, or becomes 0 if txno is missing, before loading.
		this.serial = JSONUtil.getJsonInt(jsonData, "txno", 0)
		try {
			// If loadFromJSON throws partway, the fields it already set stay and the save is
			// skipped.
			loadFromJSON(jsonData, init)
			saveToFile()
		} catch(t: Throwable) {
			t.printStackTrace()
		}
	}
	protected abstract fun loadFromJSON(jsonData: JSONObject, init: Boolean)
}

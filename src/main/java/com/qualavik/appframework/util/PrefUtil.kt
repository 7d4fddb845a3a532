/*
 * Keeps two SharedPreferences files, "Default" and "Config", mirrored in in-memory maps that the
 * getters read and the setters update under one read/write lock. A setter that changes a value
 * also records it in a pending map for its file. sync hands that whole pending map to a
 * ThreadCommand on Dispatchers.IO, which commits it with writeToPref and then refreshes a
 * "_"-prefixed backup copy with backupPref. At most one such write is in flight, tracked by
 * syncCommand; its listener clears that field and calls sync again so later batches follow. init
 * must run first: it fills the maps, falling back to the backup file when the main file lacks its
 * init flag.
 */
package com.qualavik.appframework.util

import android.content.Context
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.ThreadCommand
import kotlinx.coroutines.Dispatchers
import java.util.HashMap
import java.util.concurrent.locks.ReentrantReadWriteLock

object PrefUtil {
    private const val PREF_FILE_CONFIG = "Config"
    private const val PREF_FILE_DEFAULT = "Default"
    /**
     * writeToPref sets this to true whenever a file lacks it, so loadFromPref can tell a missing
     * or emptied main file from a written one.
     */
    private const val KEY_IS_INIT = "_is_init"
    /**
     * Only ever a key in the pending maps and never written to a file: its presence makes
     * writeToPref wipe the file before applying the rest of the batch.
     */
    private const val KEY_CLEAR = "_clear_all"

    /**
     * Guards the four maps and syncCommand: getters share it, while setters, clear and sync's
     * handoff take it exclusively.
     */
    private val lock = ReentrantReadWriteLock()

    /**
     * Non-null while a batch is being written; sync starts no new write until the listener resets
     * it.
     */
    internal var syncCommand : ThreadCommand? = null
    internal var valueMap = HashMap<String, Any?>()
    internal var configValueMap = HashMap<String, Any?>()

    /**
     * Changes not yet handed to sync, where Unit marks a removal and KEY_CLEAR a wipe. sync
     * replaces these maps rather than emptying them, so the map given to the IO thread is not
     * touched by later setters.
     */
    internal var modifiedMap = HashMap<String, Any?>()
    internal var modifiedConfigMap = HashMap<String, Any?>()

    /**
     * Loads both files under the write lock, so getters called meanwhile wait until the maps are
     * filled. Only values restored from a backup are written back here.
     */
    fun init(context: Context) {
        val writeLock = lock.writeLock()
        writeLock.lock()
        // Default is loaded before Config, and loadFromPref may write restored values back to disk
        // on this thread while the lock is held.
        loadFromPref(context, PREF_FILE_DEFAULT, valueMap)
        loadFromPref(context, PREF_FILE_CONFIG, configValueMap)
        writeLock.unlock()
    }

    fun clear() {
        // 잠깐 lock하고..
        writeLock {
            // Pending edits are dropped because the wipe supersedes them; setters called before
            // the next sync add to this same batch, and writeToPref applies them after wiping, so
            // they survive.
            valueMap.clear()
            modifiedMap.clear()
            modifiedMap[KEY_CLEAR] = true
        }
        // sync
        sync()
    }

    fun clearConfig() {
        // 잠깐 lock하고..
        writeLock {
            configValueMap.clear()
            modifiedConfigMap.clear()
            modifiedConfigMap[KEY_CLEAR] = true
        }
        // sync
        sync()
    }

    fun getStrValue( key: String, defValue: String? ): String? {
        var ret = defValue
        readLock {
            // containsKey rather than a null check: a key set to null through setStrValue returns
            // null, not defValue, and a value of another type under the key makes the cast throw.
            if (valueMap.containsKey(key)) {
                ret = valueMap[key] as String?
            }
        }

        return ret
    }

    fun setStrValue( key: String, value: String?, syncNow: Boolean = true ) {
        var changed = false

        writeLock {
            @Suppress("UNCHECKED_CAST")
            val oldValue = valueMap[key]

            // An absent key gives oldValue null, so setStrValue(k, null) counts as unchanged and
            // stores nothing, and setStrValue(k, "a") twice syncs only once.
            changed = (value != oldValue)

            if ( changed ) {
                valueMap[key] = value
                modifiedMap[key] = value
            }
        }

        // With syncNow false, the change waits in modifiedMap until some later sync call.
        if ( changed && syncNow) {
            sync()
        }
    }

    fun getBoolValue( key: String, defValue: Boolean ): Boolean {
        var ret = defValue
        readLock {
            if (valueMap.containsKey(key)) {
                // The cast fails if the key holds null or a non-Boolean, so each key must be read
                // with the type it was written with.
                ret = valueMap[key] as Boolean
            }
        }

        return ret
    }
    fun setBoolValue( key: String, value: Boolean, syncNow: Boolean = true ) {
        var changed = false
        writeLock {
            @Suppress("UNCHECKED_CAST")
            val oldValue = valueMap[key]

            changed = (oldValue != value)
            if ( changed ) {
                valueMap[key] = value
                modifiedMap[key] = value
            }
        }
        if ( changed && syncNow) {
            sync()
        }
    }

    fun getIntValue(key: String, defValue: Int): Int {
        var ret = defValue
        readLock {
            if (valueMap.containsKey(key)) {
                ret = valueMap[key] as Int
            }
        }

        return ret
    }
    fun setIntValue(key: String, value: Int, syncNow: Boolean = true ) {
        var changed = false
        writeLock {
            @Suppress("UNCHECKED_CAST")
            val oldValue = valueMap[key]

            // An absent key gives null, which is not an Int, so the first write always counts as a
            // change; setting 5 over a stored 5 does not.
            changed = oldValue !is Int || value != oldValue

            if ( changed ) {
                valueMap[key] = value
                modifiedMap[key] = value
            }
        }
        if ( changed && syncNow) {
            sync()
        }
    }

    fun getFloatValue(key: String, defValue: Float): Float {
        var ret = defValue
        readLock {
            if (valueMap.containsKey(key)) {
                ret = valueMap[key] as Float
            }
        }

        return ret
    }
    fun setFloatValue(key: String, value: Float, syncNow: Boolean = true ) {
        var changed = false
        writeLock {
            @Suppress("UNCHECKED_CAST")
            val oldValue = valueMap[key]

            changed = (oldValue != value)
            if ( changed ) {
                valueMap[key] = value
                modifiedMap[key] = value
            }
        }
        if ( changed && syncNow) {
            sync()
        }
    }

    fun getLongValue(key: String, defValue: Long): Long {
        var ret = defValue
        readLock {
            if (valueMap.containsKey(key)) {
                ret = valueMap[key] as Long
            }
        }

        return ret
    }
    fun setLongValue(key: String, value: Long, syncNow: Boolean = true ) {
        var changed = false
        writeLock {
            @Suppress("UNCHECKED_CAST")
            val oldValue = valueMap[key]

            changed = oldValue !is Long || value != oldValue

            if ( changed ) {
                valueMap[key] = value
                modifiedMap[key] = value
            }
        }
        if ( changed && syncNow) {
            sync()
        }
    }

    fun removeValue(key: String, syncNow: Boolean = true): Boolean {
        var changed = false
        writeLock {
            changed = valueMap.containsKey(key)

            if ( changed ) {
                valueMap.remove(key)
                // Unit rather than null is the removal marker, because a null entry makes
                // writeToPref write a null String instead of removing the key.
                @Suppress("UNCHECKED_CAST")
                modifiedMap[key] = Unit
            }
        }
        if ( changed && syncNow) {
            sync()
        }
        // Returns false, without syncing, when the key was not cached.
        return changed
    }

    fun getConfigString( key: String, defValue: String? ): String? {
        var ret = defValue
        readLock {
            // Config getters and setters follow the same containsKey, cast and change rules as the
            // default ones, against configValueMap and modifiedConfigMap.
            if (configValueMap.containsKey(key)) {
                ret = configValueMap[key] as String?
            }
        }

        return ret
    }

    fun setConfigString( key: String, value: String?, syncNow: Boolean = true ) {
        var changed = false

        writeLock {
            @Suppress("UNCHECKED_CAST")
            val oldValue = configValueMap[key]

            changed = (value != oldValue)

            if ( changed ) {
                configValueMap[key] = value
                modifiedConfigMap[key] = value
            }
        }

        if ( changed && syncNow) {
            sync()
        }
    }

    fun getConfigBool( key: String, defValue: Boolean ): Boolean {
        var ret = defValue
        readLock {
            if (configValueMap.containsKey(key)) {
                ret = configValueMap[key] as Boolean
            }
        }

        return ret
    }
    fun setConfigBool( key: String, value: Boolean, syncNow: Boolean = true ) {
        var changed = false

        writeLock {
            @Suppress("UNCHECKED_CAST")
            val oldValue = configValueMap[key]

            changed = (value != oldValue)

            if ( changed ) {
                configValueMap[key] = value
                modifiedConfigMap[key] = value
            }
        }

        if ( changed && syncNow) {
            sync()
        }
    }

    fun getConfigFloat( key: String, defValue: Float ): Float {
        var ret = defValue
        readLock {
            if (configValueMap.containsKey(key)) {
                ret = configValueMap[key] as Float
            }
        }

        return ret
    }
    fun setConfigFloat( key: String, value: Float, syncNow: Boolean = true ) {
        var changed = false

        writeLock {
            @Suppress("UNCHECKED_CAST")
            val oldValue = configValueMap[key]

            changed = (value != oldValue)

            if ( changed ) {
                configValueMap[key] = value
                modifiedConfigMap[key] = value
            }
        }

        if ( changed && syncNow) {
            sync()
        }
    }

    fun getConfigLong( key: String, defValue: Long ): Long {
        var ret = defValue
        readLock {
            if (configValueMap.containsKey(key)) {
                ret = configValueMap[key] as Long
            }
        }

        return ret
    }
    fun setConfigLong( key: String, value: Long, syncNow: Boolean = true ) {
        var changed = false

        writeLock {
            @Suppress("UNCHECKED_CAST")
            val oldValue = configValueMap[key]

            changed = (oldValue !is Long || value != oldValue)

            if ( changed ) {
                configValueMap[key] = value
                modifiedConfigMap[key] = value
            }
        }

        if ( changed && syncNow) {
            sync()
        }
    }

    fun removeConfigValue(key: String, syncNow: Boolean = true): Boolean {
        var changed = false
        writeLock {
            changed = configValueMap.containsKey(key)

            if ( changed ) {
                configValueMap.remove(key)
                @Suppress("UNCHECKED_CAST")
                modifiedConfigMap[key] = Unit
            }
        }
        if ( changed && syncNow) {
            sync()
        }
        return changed
    }

    fun sync() {
        var syncMap: HashMap<String, Any?>? = null
        var filename = ""
        var command: ThreadCommand? = null
        writeLock {
            // When a write is already running, nothing happens here: the pending changes stay in
            // place, and the running command's listener calls sync again to pick them up.
            if ( syncCommand == null ) {
                // Default changes go first, and Config changes are taken only when Default has
                // none pending. Example: setStrValue then setConfigBool; the second sync finds
                // syncCommand set and returns, and the listener's sync later takes the Config
                // batch.
                if (modifiedMap.isNotEmpty()) {
                    syncMap = modifiedMap
                    // A new map is swapped in, so setters after this point fill a fresh batch
                    // while the IO block holds the old one.
                    modifiedMap = HashMap()
                    filename = PREF_FILE_DEFAULT
                } else if (modifiedConfigMap.isNotEmpty()) {
                    syncMap = modifiedConfigMap
                    modifiedConfigMap = HashMap()
                    filename = PREF_FILE_CONFIG
                }

                if ( syncMap != null ) {
                    syncCommand = ThreadCommand()
                    command = syncCommand
                }
            }
        }

        // Only the caller that created the command starts it, outside the lock, passing the batch
        // through data and the file name by capture.
        command?.let { threadCommand ->
            threadCommand.threadProc {
                via ->
                    @Suppress("UNCHECKED_CAST")
                    val map = via.data as HashMap<String, Any?>
                    // The batch is committed before the backup is refreshed, so the backup copies
                    // a file that already contains it.
                    writeToPref(map, filename)
                    backupPref(filename)
            }.dispatcher(Dispatchers.IO)
            .data(syncMap).listener({
                // syncCommand is reset before the nested sync, otherwise that sync would see a
                // running command and leave pending changes unwritten.
                writeLock {
                    syncCommand = null
                }
                sync()
            }).execute()
        }
    }

    internal fun writeToPref(updated: HashMap<String, Any?>, filename: String) {
        // as? gives null for a batch without the clear marker.
        val isClearAll = updated[KEY_CLEAR] as? Boolean

        val pref = AppInstance.context.getSharedPreferences( filename, 0)
        val keys = updated.keys
        val editor = pref.edit()

        // A batch carrying the clear marker deletes the main and backup files and empties the
        // cached values, then the rest of that batch is written.
        if ( isClearAll == true ) {
            // Deleting the main and backup XML files and clearing the editor keeps a wiped file
            // from being restored out of an old backup before backupPref writes a new one.
            removeAllPref(filename)
            editor.clear()
        }
        // Read from the file as it was before this commit; with the clear marker set, the flag is
        // written regardless of this value.
        val isInit = pref.getBoolean(KEY_IS_INIT, false)

        if ( isInit == false || isClearAll == true) {
            editor.putBoolean(KEY_IS_INIT, true)
        }

        for( key in keys ) {
            if ( key == KEY_CLEAR ) continue
            when (val value = updated[key]) {
                // Null entries come from the String setters called with null.
                null -> editor.putString(key, value as String?)
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Long -> editor.putLong(key, value)
                is Unit -> editor.remove(key)
            }
        }
        // commit writes synchronously, and backupPref copies the file right after this returns.
        editor.commit()

    }

    private fun removeAllPref(filename: String) {
        // Parent of filesDir, which holds the shared_prefs directory: "/data/user/0/pkg/files"
        // becomes "/data/user/0/pkg".
        val packPath = AppInstance.context.filesDir.toString().let {
            it.substring(0, it.lastIndexOf('/'))
        }
        val prefFile = "$packPath/shared_prefs/$filename.xml"
        // The "_" file is the backup that backupPref creates and loadFromPref reads under the name
        // "_"+filename.
        val _prefFile = "$packPath/shared_prefs/_$filename.xml"
        FileUtil.deleteFile(prefFile)
        FileUtil.deleteFile(_prefFile)
    }

    internal fun backupPref(filename: String) {
        val packPath = AppInstance.context.filesDir.toString().let {
            it.substring(0, it.lastIndexOf('/'))
        }
        val prefFile = "$packPath/shared_prefs/$filename.xml"
        val prefTarget = "$packPath/shared_prefs/__$filename.xml"
        val _prefTarget = "$packPath/shared_prefs/_$filename.xml"

        // 파일 복사..
        FileUtil.deleteFile(_prefTarget)
        // The copy goes to a "__" name first and is then moved onto the "_" name, so the file that
        // loadFromPref reads is filled by the move rather than by the copy.
        FileUtil.copy(prefFile, prefTarget)
        FileUtil.move(prefTarget, _prefTarget)
    }

    private fun loadFromPref(context: Context, filename: String, map: HashMap<String, Any?>) {
        var pref = context.getSharedPreferences( filename, 0)
        var restored = false

        // A main file without the init flag, whether missing or emptied, is read from the "_"
        // backup instead.
        if ( pref.getBoolean(KEY_IS_INIT, false) == false) {
            // 초기값이 없다면 백업 파일에서 읽기..
            pref = context.getSharedPreferences( "_$filename", 0)
            restored = true
        } else {
            // 백업 파일이 없다면 한번 백업 받음...
            val packPath = AppInstance.context.filesDir.toString().let {
                it.substring(0, it.lastIndexOf('/'))
            }
            val _prefFile = "$packPath/shared_prefs/_$filename.xml"

            // Makes sure a backup exists from the first load of an already initialized file,
            // before any sync has run.
            if ( FileUtil.fileExists(_prefFile) == false) {
                backupPref(filename)
            }
        }

        // Every entry lands in the map, including KEY_IS_INIT itself.
        pref.all.forEach {
            map[it.key] = it.value
        }

        // Values read from the backup are written to the main file so later commits keep them.
        if ( restored && map.isNotEmpty() ) {
            // With an empty backup nothing is written here, and the main file stays without its
            // flag.
            writeToPref(map, filename)
        }
    }

    private fun readLock(proc: () -> Unit) {
        val readLock = lock.readLock()
        readLock.lock()
        // try/finally releases the read lock even when a getter's cast throws inside proc.
        try {
            proc()
        } finally {
            readLock.unlock()
        }
    }

    private fun writeLock(proc: () -> Unit) {
        val writeLock = lock.writeLock()
        writeLock.lock()
        proc()
        writeLock.unlock()
    }
}

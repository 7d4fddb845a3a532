/*
 * Loads a subclass's raw data set from one of three sources: a bundled JSON asset when its
 * resource version is newer than the one recorded in preferences, a legacy Bundle file, or the
 * current persistent file. A protocol result can also replace the data. Subclasses supply the
 * asset name, the preference key, the resource version and the parse, load and save hooks. Loads
 * from the asset, the legacy file and a protocol result all end in saveToFile, which writes the
 * new-format file under a language-specific name. currentDataVersion is set before each save so
 * that the stored version matches the loaded data.
 */
package com.qualavik.applepiebase

import android.content.Context
import android.os.Bundle

import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil

import org.json.JSONObject

abstract class RawDataBase
{
    // A null asset filename skips the asset step entirely, so only saved files are used.
    abstract val assetFilename: String?
    abstract val assetPrefName: String?
    abstract val assetResVersion: Int
    // Version of the data currently held: the asset's resource version, the stored "DV" value, or
    // the protocol's dataVersion.
    var currentDataVersion: Int = 0
        protected set

    fun init(context: Context) {
        val assetsFilename = assetFilename
        // The asset path returns true only after the data is parsed and saved, so a stale or
        // failing asset falls through to the saved files.
        if (assetsFilename != null && initFromAsset(context, assetsFilename))
            return

        // The legacy ".dat" file is checked first; when present it is converted by loading it
        // through loadRawDataFromOldBundle, writing it in the new format, and then deleting it.
        val filename = getFilename(context, true)
        if (FileUtil.fileExists(filename))
        {
            val bundle: Bundle? = FileUtil.readBundleFromFile(javaClass.classLoader!!, filename)
            if (bundle != null)
            {
                this.currentDataVersion = bundle.getInt("DV")
                this.loadRawDataFromOldBundle(bundle)
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_COMM, "RawData loaded!! : " + this.currentDataVersion)
                saveToFile(context)
            }
            else if (assetPrefName != null && PrefUtil.removeConfigValue(assetPrefName!!))
            {
                // Removing the stored asset version makes the next getConfigLong return 0, so the
                // retried init reparses the asset whenever assetResVersion is above 0.
                init(context)
            }
            // The legacy file is deleted whether it was converted or the retry ran instead.
            FileUtil.deleteFileWthBackup(filename)
        }

        else
        {
            // The new-format "2.dat" file is read through PersistentMngr and needs no conversion,
            // so it is not saved again.
            val bundle = PersistentMngr.readFromFile(getFilename(context, false))
            if (bundle != null)
            {
                this.currentDataVersion = bundle.getInt("DV")
                this.loadRawDataFromBundle(bundle)
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_COMM, "RawData loaded!! : " + this.currentDataVersion)

            }
            else if (assetPrefName != null && PrefUtil.removeConfigValue(assetPrefName!!))
            {
                init(context)
            }
        }
    }

    protected abstract fun loadRawDataFromOldBundle(bundle: Bundle)
    protected abstract fun loadRawDataFromBundle(bundle: PersistentBundle)

    // Replaces the data with a server payload; bodyData must be a JSONObject or the cast throws,
    // and the result is saved at once.
    fun init(protocolResult: HelloPetProtocolResult) {
        this.currentDataVersion = protocolResult.dataVersion
        parseRawData(protocolResult.bodyData as JSONObject)
        if (Logger.canLog)
            Logger.writeLog(Logger.TAG_COMM, String.format("JSONCommand : RawData Updated!! - filename(%s), version(%d)", assetFilename, currentDataVersion))

        saveToFile(AppInstance.context)
    }

    // Does nothing by default; subclasses that receive JSON from the asset or protocol override
    // it.
    protected open fun parseRawData(rawData: JSONObject) {}

    private fun initFromAsset(context: Context, assetsFilename: String): Boolean {
        // When an asset filename is set, assetPrefName must be non-null or this throws. Example:
        // saved 3 and assetResVersion 4 parses the asset and records 4, and on the next launch 4 >
        // 4 is false, so the saved files are used.
        val savedResVersion = PrefUtil.getConfigLong(assetPrefName!!, 0).toInt()
        val resVersion = assetResVersion
        if (resVersion > savedResVersion)
        {
            val rawDataText = FileUtil.getStringFromAssets(context, assetsFilename)
                               ?: return false
            val root = JSONUtil.parseJSONString(rawDataText)
            val body = JSONUtil.getJsonObject(root!!, "body")
            // The preference is written only after the save, so a failure before that point leaves
            // the older version recorded and the asset is parsed again next time.
            try {
                parseRawData(body as JSONObject)
                currentDataVersion = resVersion
                saveToFile(AppInstance.context)
                PrefUtil.setConfigLong(assetPrefName!!, currentDataVersion.toLong())
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_COMM, String.format("JSONCommand : Assets RawData Updated!! - filename(%s), version(%d)", assetsFilename, currentDataVersion))
                return true
            }
            catch (e: Throwable) {
                e.printStackTrace()
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_COMM, "JSONCommand : Assets RawData Error!!")
                return false
            }
        }
        return false
    }

    // Always writes the new-format file, never the legacy one.
    protected fun saveToFile(context: Context) {
        val filename = getFilename(context, false)
        val bundle = PersistentBundle()
        bundle.putInt("dataVersion", currentDataVersion)
        saveRawDataToBundle(bundle)
        // Locking on the runtime class serialises writes from instances of the same subclass.
        synchronized(javaClass) { PersistentMngr.writeToFile(filename, bundle) }
    }

    // For a language type of en, this gives "<filesDir>/RawData_en.dat" for the legacy file and
    // "<filesDir>/RawData_en2.dat" otherwise.
    protected open fun getFilename(context: Context, isOld: Boolean): String {
        val langType = AppInstance.getLangType()
        return context.filesDir.toString() + "/RawData_" + langType + if (isOld) ".dat" else "2.dat"
    }

    protected abstract fun saveRawDataToBundle(bundle: PersistentBundle)
}

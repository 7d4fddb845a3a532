/*
 * Finds, copies and loads the zipped resource files for pets and items, and caches what it loads.
 * init lists the zip files bundled in assets into resMap, saves the app version, starts a
 * background read of pet names and works out which objects still need files downloaded. Loading
 * copies any newer bundled zip into the resource folder, loads it into an ObjResource and keeps it
 * in cacheMap under "resType_objId". requestObjResource and releaseObjResource add listeners to
 * those entries and remove them. Methods marked @Synchronized share this object's lock, so the
 * cache, updateNeededRes and asset copies change for one caller at a time, and resMap stays empty
 * until init runs.
 */
package com.qualavik.mylittlepet.pet

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.pattern.ThreadCommand
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.ItemDataBase
import com.qualavik.mylittlepet.data.MString
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.global.ZipResType
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object ObjResManager {
    /**
     * Filled only by init. Values are the full asset file names, which later name comparisons also
     * treat as version marks.
     */
    private var resMap = HashMap<String, String>()      // Pet : PetId (+ suffix), Item : ItemId, Icon : PetId + "c"
    /**
     * An entry made by requestObjResource may still be loading, with isFinshed false and resource
     * null; entries made by addResourceCache are finished.
     */
    internal var cacheMap = HashMap<String, CachedRes>()      // the name reload thread changes it too, so it is used only under this object's lock

    var lastError = ""

    /**
     * Shared by getPetName and getItemName and keyed by id alone. It is read and written without
     * the lock.
     */
    private var petNameCache = HashMap<String, String?>()
    /**
     * Non-null while a background name load runs, which keeps reloadPetNames to one load at a
     * time.
     */
    private var nameCommand: Command? = null

    /**
     * Null means nothing needs downloading; otherwise it lists the pets and items that have at
     * least one missing file with no newer-or-equal asset. Reads are synchronized, and the private
     * setter is called from init, checkNeedResUpdate and the synchronized updateDownloadedObjs.
     */
    @get:Synchronized
    var updateNeededRes: List<ItemDataBase>? = null
        private set

    val needResDonwload get() = (updateNeededRes != null)

    fun init(context: Context) {
        val mgr = context.assets
        // asset에 압축된 형태로 포함된 파일들을 목록화한다.
        try {
            val fileList = mgr.list("")
            if (fileList != null) {
                for (filename in fileList) {
                    if (filename.endsWith(".zip")) {
                        if (filename.startsWith("pet")) {
                            // Names split on "_". "pet_cat_3.zip" gives three parts and the key
                            // "cat", used for Media. "pet_cat_i_3.zip" gives four parts and the
                            // key "cati", the Info form that getAssetResName looks up.
                            val filelist = filename.split("_")
                            if (filelist.size == 3) {
                                resMap[filelist[1]] = filename
                            } else {
                                resMap[filelist[1] + filelist[2]] = filename
                            }
                        } else if (filename.startsWith("item")) {
                            val filelist = filename.split("_")
                            // Item names use the second part alone, so item media lookups need no
                            // suffix.
                            resMap[filelist[1]] = filename
                        } else if (filename.startsWith("icon")) {
                            val filelist = filename.split("_")
                            // Icon keys add "c", so "icon_cat_3.zip" gives "catc".
                            resMap[filelist[1] + "c"] = filename
                        }
                    }
                }
            }
        } catch (ioe: IOException) {
            // A listing failure leaves resMap as filled so far, and init still goes on. The copy
            // methods then return false for names that are not listed.
            ioe.printStackTrace()
        }
        // 현재 앱 버전을 저장한다.
        val globalAppVersion = AppUtil.getAppVersion(context)
        PrefUtil.setConfigString("appVersion", globalAppVersion)

        // Returns at once. The names reach petNameCache later, through the command listener.
        reloadPetNames()    // 백그라운드에서 실행

        // 꼭 다운로드해야 하는 목록 정의
        updateNeededRes = getUpdateNeededFiles()
    }

    /**
     * Rebuilds the list from the files now on disk and in resMap, so needResDonwload follows the
     * current state.
     */
    fun checkNeedResUpdate() {
        updateNeededRes = getUpdateNeededFiles()
    }

    fun getAssetResName(objId: String, zipResType: ZipResType) : String? {
        // 리소스 종류별 접미사를 붙여 검색한다.
        var key = objId
        // Media adds no suffix, so a Media lookup uses the bare id, which matches the pet media
        // keys and item keys built in init.
        if (zipResType == ZipResType.Info) {
            key += "i"
        } else if (zipResType == ZipResType.Scenario) {
            key += "s"
        } else if (zipResType == ZipResType.Icon) {
            key += "c"
        }
        return resMap[key]
    }

    /**
     * Copies the bundled zip for one file kind into the resource folder. It returns true only when
     * the copy was fully written. It returns false when assets lack the file, no destination name
     * can be built, a downloaded file has a later name, or an I/O error occurs.
     */
    @Synchronized
    fun copyObjFileFromAsset(context: Context?, assetManager: AssetManager, resType: String?, objId: String, zipResType: ZipResType): Boolean {
        val assetRes = getAssetResName(objId, zipResType)
        if (assetRes == null) {
            return false    // 복사해야 할 assets에 파일이 제공되지 않음
        }
        // context and resType must be non-null. Only the folder of this name is used below,
        // because the file is written under the asset's own name.
        val destFilename = Constants.getObjResFilename(context!!, resType!!, objId, zipResType, true) ?: return false
        // 기존 다운로드된 파일보다 신버전이거나 아예 없는 경우에만 내부 리소스로부터 복사한다.
        Constants.getObjResDownloadedFilename(context, resType, objId, zipResType)?.let { downloadFilePath ->
            val downloadFile = FileUtil.extractFileName(downloadFilePath)
            // Names compare as strings, character by character. An asset "pet_cat_2.zip" against a
            // download "pet_cat_3.zip" gives a negative result, so the download is kept. Equal
            // names fall through, and the asset is copied again.
            if (assetRes.compareTo(downloadFile) < 0) {
                // 다운로드된 파일이 신버전이므로 이쪽은 복사에서 제외
                return false
            }
        }

        val resPath = FileUtil.extractFilePath(destFilename)
        // Asset으로부터 복사
        var iStream: InputStream? = null
        var oStream: FileOutputStream? = null
        // The copy keeps the asset's name, so later name comparisons see its version part.
        val fileName = "$resPath/$assetRes"
        var result = false
        try {
            FileUtil.makeDirectory(resPath)
            iStream = assetManager.open(assetRes)
            oStream = FileOutputStream(fileName)
            val buffer = ByteArray(8192)
            // read returns -1 at the end of the stream, which ends the loop. A count of zero also
            // ends it.
            do {
                val readCount = iStream.read(buffer)
                if (readCount > 0) {
                    oStream.write(buffer, 0, readCount)
                }
            } while (readCount > 0)
            result = true
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
        // Both streams are closed on success and on failure alike. result stays false if any step
        // threw.
        FileUtil.safeCloseInputStream(iStream)
        FileUtil.safeCloseOutputStream(oStream)
        return result
    }

    /**
     * Runs the copy for all four file kinds. clearLastResFiles runs for a kind only after that
     * kind's copy returned true, so a failed copy leaves that kind's older files alone.
     */
    fun copyObjFilesFromAssets(context: Context, resType: String?, objId: String) {
        val mgr = context.assets
        if (ObjResManager.copyObjFileFromAsset(context, mgr, resType, objId, ZipResType.Info)) {
            // 구버전 Info파일 삭제
            Constants.clearLastResFiles(context, resType!!, objId, ZipResType.Info)
        }
        if (ObjResManager.copyObjFileFromAsset(context, mgr, resType, objId, ZipResType.Scenario)) {
            // 구버전 Scenario 파일 삭제
            Constants.clearLastResFiles(context, resType!!, objId, ZipResType.Scenario)
        }
        if (ObjResManager.copyObjFileFromAsset(context, mgr, resType, objId, ZipResType.Media)) {
            Constants.clearLastResFiles(context, resType!!, objId, ZipResType.Media)
        }
        if (ObjResManager.copyObjFileFromAsset(context, mgr, resType, objId, ZipResType.Icon)) {
            Constants.clearLastResFiles(context, resType!!, objId, ZipResType.Icon)
        }
    }

    /**
     * Pets load Info, Scenario and Media from indexes 0 to 2, while items load only the Media path
     * at index 2. A null path is passed as an empty string, and ObjResource decides what that
     * means.
     */
    @Synchronized
    fun loadObjResource(isPet: Boolean, res: ObjResource?, filenames: Array<String?>, writeCacheOnly: Boolean): Boolean {
        if (isPet) {
            return res!!.loadResource(filenames[0] ?: "", filenames[1] ?: "", filenames[2] ?: "", writeCacheOnly)
        } else {
            val mediaFilename = filenames[2] ?: ""
            return res!!.loadSingleResource(mediaFilename, writeCacheOnly)
        }
    }

    /**
     * Returns a finished cached resource when one exists. Otherwise it copies newer assets, loads
     * from disk and stores the result in the cache. It returns null when loading fails.
     */
    @Synchronized
    fun loadObjResource(context: Context?, resType: String, objId: String): ObjResource? {
        Logger.writeLog(Logger.TAG_RES, "loadObjResource : $objId")
        val key = "${resType}_$objId"
        // An entry that is still loading, or finished without a resource, does not count, and the
        // resource is loaded again here.
        cacheMap[key]?.let { cache ->
            if (cache.isFinshed) {
                if (cache.resource != null) {
                    Logger.writeLog(Logger.TAG_RES, "Cache Applied : $objId")
                    return cache.resource
                }
            }
        }
        val res = ObjResource(resType, objId)
        // The copy uses the application context, while the paths below use the caller's context,
        // which must be non-null.
        copyObjFilesFromAssets(AppInstance.context, resType, objId)
        // Info / Scenario / Media 파일 경로
        val filepaths = arrayOfNulls<String>(3)
        filepaths[0] = Constants.getObjResFilename(context!!, resType, objId, ZipResType.Info, true)
        filepaths[1] = Constants.getObjResFilename(context, resType, objId, ZipResType.Scenario, true)
        filepaths[2] = Constants.getObjResFilename(context, resType, objId, ZipResType.Media, true)
        val isPet = ("pet" == resType)
        if (!loadObjResource(isPet, res, filepaths, false)) {
            // 로딩에 실패한 파일과 캐시 파일을 삭제한다.
            if (isPet) {
                FileUtil.deleteFile(filepaths[0])
                FileUtil.deleteFile(filepaths[1])
                FileUtil.deleteFile(filepaths[2])
                FileUtil.deleteFile(filepaths[0] + ".cache")
                FileUtil.deleteFile(filepaths[1] + ".cache")
            } else {
                FileUtil.deleteFile(filepaths[2])
            }
            return null
        }
        Logger.writeLog(Logger.TAG_RES, "Add to Cache : $objId, $res")
        // Overwrites any existing entry for this key with a finished entry that has no listeners.
        addResourceCache(key, res)
        return res
    }

    fun loadPetInfo(context: Context?, petId: String): PetInfo? {
        val res = loadObjResource(context, "pet", petId) ?: return null
        // A null objInfo gives null. Otherwise the pet resource's info is cast to PetInfo.
        return res.objInfo as PetInfo?
    }

    fun loadItemInfo(context: Context?, itemId: String): ItemInfo? {
        val res = loadObjResource(context, "item", itemId) ?: return null
        return res.objInfo as ItemInfo?
    }

    /**
     * Takes the first frame of the action found by category. It returns null when no such action
     * exists.
     */
    fun loadPetImage(context: Context?, res: ObjResource, actionName: String?, needCache: Boolean): Bitmap? {
        val info = res.getObjActionByCategory(actionName)
        if (info == null) {
            return null
        }
        val frame = info.frames[0]
        return res.getBitmapForFrame(frame, needCache)
    }

    /**
     * Calls each listener that has not been fired yet with the loaded resource. The calls go
     * through a zero-delay DelayCommand rather than running inline. It does nothing while the
     * resource is still null.
     */
    private fun fireDelayed(cache: CachedRes) {
        if (cache.resource == null) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_RES, "fireDelayed No Resource")
            }
            return
        }
        DelayCommand(0L)
            .data(cache)
            .listener { command ->
                val res = command.data as CachedRes
                // The size is read once, when the command runs, so listeners added during the loop
                // wait for a later run.
                val size = res.listeners.size
                for (i in 0 until size) {
                    val item = res.listeners[i]
                    if (!item.isFired) {
                        // isFired is set before the call, so later fireDelayed runs on the same
                        // entry skip listeners that were already called.
                        item.isFired = true
                        item.listener.onObjResourceResult(res.resource)
                    }
                }
            }.execute()
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_RES, "fireDelayed executed")
        }
    }

    /**
     * On a miss, it creates a loading entry holding this listener and starts it. On a hit, it
     * appends the listener and schedules delivery if the resource is already there.
     */
    @Synchronized
    fun requestObjResource(context: Context, resType: String, objId: String, listener: ObjResRequestListener) {
        val key = "${resType}_${objId}"
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_RES, "requestObjResource : $key")
        }
        val cache = cacheMap[key]
        if (cache == null) {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_RES, "Resource cache hit failed")
            }
            val newCache = CachedRes(objId, resType, ListenerItem(listener))
            cacheMap[key] = newCache
            newCache.start(context)
        } else {
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_RES, "Resource cache hit!!")
            }
            val item = ListenerItem(listener)
            cache.listeners.add(item)
            // If the entry is still loading, fireDelayed returns at once, and this listener stays
            // unfired in the list.
            item.isFired = false
            fireDelayed(cache)
        }
    }

    // 로딩된 리소스를 캐시에 등록
    private fun addResourceCache(key: String, resource: ObjResource) {
        val info = resource.objInfo!!
        val cache = CachedRes(info.objId, resource.resType, null)
        cache.resource = resource
        cache.isFinshed = true
        cacheMap[key] = cache
    }

    /**
     * Removes only the first listener equal to the given one. The entry and its resource stay in
     * cacheMap, so a later request still hits.
     */
    @Synchronized
    fun releaseObjResource(resType: String, objId: String, listener: ObjResRequestListener) {
        val key = "${resType}_$objId"
        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_RES, "releaseObjResource : $key")
        }
        val res = cacheMap[key]
        if (res == null) {
            return
        }
        res.listeners.let {
            // 첫 번째로 일치하는 리스너만 제거
            val size = it.size
            for (index in 0 until size) {
                val item = it[index]
                if (listener == item.listener) {
                    // The loop breaks right after the removal, so it never reads the shifted
                    // indexes.
                    it.removeAt(index)
                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_RES, "Cache Listener Removed : $key")
                    }
                    break
                }
            }
        }
        // 여기서 cache를 지우진 않는다.
    }

    fun getPetName(petId: String): String {
        val name = petNameCache[petId]
        if (name != null) {
            return name
        }

        val context = AppInstance.context
        // A failed load returns the generic pet label without caching it, so the next call tries
        // the load again.
        val info = loadPetInfo(context, petId) ?: return context.getString(R.string.common_ui_pet)
        val petName = info.name
        petNameCache[petId] = petName
        return petName
    }

    /**
     * Splits on commas and joins the names with ", ", so "a,b" gives "NameA, NameB". Ids are not
     * trimmed, and a null input gives null.
     */
    fun getPetNames(petIds: String?): String? {
        var rewardPets = ""
        if (petIds == null) {
            return null
        }
        val petIdList = petIds.split(",")
        for (petId in petIdList) {
            val isFirst = (rewardPets == "")
            val objName = getPetName(petId)
            rewardPets += if (isFirst) objName else ", $objName"
        }
        return rewardPets
    }

    fun getItemName(itemId: String): String {
        val name = petNameCache[itemId]
        if (name != null) {
            return name
        }

        val context = AppInstance.context
        // A failed load returns the generic reward label uncached. Item names share the cache used
        // for pet names.
        val info = loadItemInfo(context, itemId) ?: return context.getString(R.string.achievement_reward_item)
        val itemName = info.name
        petNameCache[itemId] = itemName
        return itemName
    }

    // 캐시에 없는 펫 이름을 백그라운드에서 읽어 온다.
    private fun reloadPetNames() {
        // Only one name load runs at a time. The listener clears nameCommand when it finishes.
        if (nameCommand != null) {
            return
        }

        // Only pets missing from petNameCache are loaded, and nothing starts if every pet is
        // already cached.
        val objIds = ArrayList<String>()
        RawData.current.rawDataPets.let {
            for (obj in it) {
                if (petNameCache[obj.objId] == null) objIds.add(obj.objId)
            }
        }
        if (objIds.size == 0) {
            return
        }

        if (Logger.canLog) {
            Logger.writeLog(Logger.TAG_CACHE, "Reload PetNames : ${objIds.size}")
        }
        // The worker fills its own map, kept as the command's data, and never touches
        // petNameCache; the listener merges that map in. Each loadObjResource call here takes this
        // object's lock, so it waits behind other synchronized calls.
        nameCommand = ThreadCommand().threadProc { command ->
            val resultMap = HashMap<String, String>()
            (command as ThreadCommand).data(resultMap)
            val context = AppInstance.context
            for (objId in objIds) {
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_CACHE, "Load PetName Info : $objId")
                }
                // Loading also puts the pet's resource in cacheMap, so later loads of these pets
                // hit the cache.
                val info = loadObjResource(context, "pet", objId)
                if (info == null) {
                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_CACHE, "Load PetName Failed")
                    }
                    continue
                }
                val objInfo = info.objInfo as PetInfo?
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_CACHE, "Load PetName Result : ${objInfo!!.name}")
                }
                resultMap[objId] = objInfo!!.name
            }
        }.dispatcher(Dispatchers.IO)
            .listener { command ->
                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_CACHE, "Reload PetNames Finished")
                }
                val resultMap = command.data as HashMap<String, String>
                for (objId in resultMap.keys) {
                    petNameCache[objId] = resultMap[objId]
                }
                nameCommand = null
            }.execute()
    }

    /**
     * Copies the icon zip from assets when it is not on disk, then decodes the named entry. Any
     * failure, including a missing file or entry, falls back to defResId. A defResId of 0 means no
     * fallback, and null is returned.
     */
    fun loadPetIconBitmap(petId: String, iconFilename: String, defResId: Int): Bitmap? {
        val context = AppInstance.context
        var ret: Bitmap? = null
        val filename = Constants.getObjResFilename(context, "pet", petId, ZipResType.Icon, true)
        if (!FileUtil.fileExists(filename)) {
            val mgr = context.assets
            copyObjFileFromAsset(context, mgr, "pet", petId, ZipResType.Icon)
        }
        var zip: ZipFile? = null
        try {
            zip = ZipFile(filename)
            val entry = zip.getEntry(iconFilename)
            val bytes = FileUtil.extractZipEntryDataFromZip(zip, entry)
            val opts = BitmapFactory.Options()
            // DENSITY_DEFAULT is 160, so the decoded bitmap is marked as 320 dpi.
            opts.inDensity = DisplayMetrics.DENSITY_DEFAULT * 2
            ret = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size, opts)
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        FileUtil.safeCloseZipFile(zip)
        if (ret == null) {
            if (defResId != 0) {
                ret = BitmapFactory.decodeResource(context.resources, defResId)
            }
        }
        return ret
    }

    /**
     * Reads the pet's balloon texts from a JSON string array in the icon zip. Any failure returns
     * the texts read so far, which may be none.
     */
    fun loadPetInteractiveBalloons(petId: String) : Array<String> {
        val balloons = ArrayList<String>()
        // icon 파일에서 말풍선 목록을 읽는다.
        val context = AppInstance.context
        val objResFile = Constants.getObjResFilename(context, "pet", petId, ZipResType.Icon, true)
        if (!FileUtil.fileExists(objResFile)) {
            // assets에 포함되었다면 복사해 온다.
            copyObjFileFromAsset(context, context.assets, "pet", petId, ZipResType.Icon)
        }

        var zip: ZipFile? = null
        try {
            // interactive entry 이름은 다국어 버전이 있을 수 있다.
            zip = ZipFile(objResFile)
            val jsonEntry = getInteractiveBalloonEntry(zip, petId)
            val bytes = FileUtil.extractZipEntryDataFromZip(zip, jsonEntry!!)
            val data = String(bytes!!, charset("utf-8"))
            val jsonRoot = JSONArray(data)
            for (i in 0 until jsonRoot.length()) {
                val msg = JSONUtil.getJsonString(jsonRoot, i)
                balloons.add(msg!!)
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        FileUtil.safeCloseZipFile(zip)
        return balloons.toTypedArray()
    }

    /**
     * Outside English locales, it tries "interactive_<petId>_<countryCode>.json" first and then
     * falls back to "interactive_<petId>.json". It returns null when neither entry exists.
     */
    fun getInteractiveBalloonEntry(zipFile: ZipFile, petId: String): ZipEntry? {
        var jsonEntry: ZipEntry? = null
        // interactive entry 이름은 다국어 버전이 있을 수 있다.
        if (!MString.isEnglishLocale) {
            jsonEntry = zipFile.getEntry("interactive_" + petId + "_" + MString.countryCode + ".json")
        }
        if (jsonEntry == null) {
            jsonEntry = zipFile.getEntry("interactive_$petId.json")
        }
        return jsonEntry
    }

    // 파일이 없을 때, assets에 해당 파일이 없거나 assets 쪽이 구버전이면 갱신이 필요하다.
    fun needUpdateObjResFile(filepath: String) : Boolean {
        // An existing file never needs an update. For a missing file, the asset key is rebuilt
        // from the name, and a missing asset means the file must be downloaded.
        if (FileUtil.fileExists(filepath)) {
            return false
        }
        val filename = FileUtil.extractFileName(filepath)
        val filenames = filename.split("_")
        // Icon names add "c". Item names and three-part pet names use the id alone. Four-part pet
        // names join the id and the kind, as init does.
        val objId = if ("icon" == filenames[0]) {
            filenames[1] + "c"
        } else if ("item" == filenames[0] || filenames.size == 3) {
            // 아이템 또는 파일명이 3개로 구성된 경우
            filenames[1]
        } else {
            filenames[1] + filenames[2]
        }
        val assetFilename = resMap[objId] ?: return true
        // An asset that sorts before the file name is older, so asset "pet_cat_2.zip" against
        // "pet_cat_3.zip" returns true. Equal or later asset names return false, since
        // copyObjFileFromAsset can supply the file.
        return assetFilename.compareTo(filename) < 0
    }

    /**
     * Drops the cache entries of the downloaded objects so the next load reads the new files. It
     * then removes those objects from updateNeededRes, matching by equals, and sets the list to
     * null when none remain, which turns needResDonwload false.
     */
    @Synchronized
    fun updateDownloadedObjs(list: ArrayList<ItemDataBase>) {
        // 다운로드된 객체를 캐시대기열에서 삭제
        list.forEach {
            cacheMap.remove(it.getResType() + "_" + it.objId)
        }
        // 파일 다운로드 필요 목록에서 제거
        updateNeededRes?.let { needUpdateObjs ->
            val newList = ArrayList<ItemDataBase>()
            needUpdateObjs.forEach {
                if (!list.contains(it)) newList.add(it)
            }
            updateNeededRes = if (newList.isEmpty()) null else newList
        }
    }

    // Pet과 Item의 목록을 뽑아 리소스 파일의 버전체크를 진행한다.
    private fun getUpdateNeededFiles() : ArrayList<ItemDataBase>? {
        // Checks pets first, then items. It returns null rather than an empty list when nothing is
        // needed.
        val context = AppInstance.context
        val updateNeeded = ArrayList<ItemDataBase>()
        RawData.current.rawDataPets.forEach {
            if (needUpdateObj(context, it)) {
                updateNeeded.add(it)
            }
        }
        RawData.current.rawDataItems.forEach {
            if (needUpdateObj(context, it)) {
                updateNeeded.add(it)
            }
        }
        return if (updateNeeded.size == 0) null else updateNeeded
    }

    /**
     * Checks Media for every object; pets then also check Info, Scenario and Icon. It stops at the
     * first file that needs an update, and a path that cannot be built counts as no update.
     */
    private fun needUpdateObj(context: Context, obj: ItemDataBase) : Boolean {
        val resType = obj.getResType()!!
        val objId = obj.objId
        var updateNeeded: Boolean

        // media 파일은 오브젝트 타입에 상관없이 필요한 자원이다.
        val mediaFile = Constants.getObjResFilename(context, resType, objId, ZipResType.Media, false)
        if (mediaFile == null) {
            return false
        }
        updateNeeded = needUpdateObjResFile(mediaFile)
        if (updateNeeded) {
            return true
        }

        if ("item" == obj.getResType()) {
            // 나머지 파일 타입은 아이템에서는 쓰지 않는다.
            return false
        }

        // pet : info / scenario / media / icon
        var objResFile = Constants.getObjResFilename(context, resType, objId, ZipResType.Info, false)
        if (objResFile == null) {
            return false
        }
        updateNeeded = needUpdateObjResFile(objResFile)
        if (updateNeeded) {
            return true
        }

        objResFile = Constants.getObjResFilename(context, resType, objId, ZipResType.Scenario, false)
        if (objResFile == null) {
            return false
        }
        updateNeeded = needUpdateObjResFile(objResFile)
        if (updateNeeded) {
            return true
        }

        objResFile = Constants.getObjResFilename(context, resType, objId, ZipResType.Icon, false)
        if (objResFile == null) {
            return false
        }
        updateNeeded = needUpdateObjResFile(objResFile)
        return updateNeeded
    }
}

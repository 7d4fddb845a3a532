/*
 * Loads one pet or item resource (its info, actions and scenarios) from zip archives or from cache
 * files, keeps a media zip open for frame images, and picks a scenario for an event or id list.
 * loadSingleResource and loadResource are the entry points: each tries a cache pair first through
 * loadInfoFromCacheFile and loadScenarioFromCacheFile, falls back to parsing info.json and
 * scenario.json with loadActionInfo and loadActionScenario, then rewrites the new-format cache.
 * The arrays and their lookup maps (objActions with objActionMap, scenarios with scenarioMap) are
 * shared state that the loaders replace, and every query method reads them. Scenario selection
 * gathers candidates, notes which constraint kinds any candidate declares, runs only those filters
 * in a fixed order, each falling back to default-flagged scenarios, then picks one at random. The
 * bitmap methods read from mediaZipFile, so a load that opens media must come first, and release
 * closes it.
 */
package com.qualavik.mylittlepet.pet

import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.persistent.PersistentMngr
import com.qualavik.appframework.util.FileUtil
import com.qualavik.appframework.util.ImageUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.global.AppConfig
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.ui.home.PetService
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * resType is compared with "pet" and "item" when parsing info and cache validation, and objId is
 * only compared with "2010" during scenario cache validation; both are given at construction and
 * not changed by the shown methods.
 */
class ObjResource(var resType: String, var objId: String) {
    /**
     * Set by loadActionInfo to a PetInfo or ItemInfo, or from a cache file; both load methods
     * report failure when it is still null after loading.
     */
    var objInfo: ObjInfo? = null
    /**
     * objActions and objActionMap are refilled together by every info loader; when two actions
     * share an actionId the array keeps both but the map keeps the one loaded last.
     */
    var objActions = arrayOf<ObjAction>()
    var objActionMap = HashMap<Int, ObjAction>()
    /**
     * scenarios and scenarioMap follow the same pairing as the action fields, keyed by scenarioId,
     * with the last duplicate winning in the map.
     */
    var scenarios = arrayOf<Scenario>()
    var scenarioMap = HashMap<String, Scenario>()

    /**
     * Both accessors are synchronized on this instance, so a message written by a load on one
     * thread is seen by readers on another; it holds the errorMsg of the stage that failed.
     */
    var lastError: String = ""
        @Synchronized get() = field
        @Synchronized set(error) {
            field = error
        }

    /**
     * Assigned the media path at the start of either load method, before anything can fail, so it
     * is set even when the load fails.
     */
    var resFileName: String = ""
    /**
     * Null until a load opens the media archive and again after release. getBitmapSizeForFrame
     * dereferences it outside any try on a cache miss, so it throws while this is null, whereas
     * getBitmapForFrame catches that and returns null.
     */
    var mediaZipFile: ZipFile? = null
    /**
     * True when at least one loaded scenario accepts the "doubleTap" event; each scenario loader
     * resets it to false and recomputes it while filling the scenario list.
     */
    var hasDoubleTapScenario = false
        private set


    /**
     * Adds ".png" only when the name has no dot anywhere, so "walk1" becomes "walk1.png" while
     * "walk1.jpg" and "a.b" are returned unchanged.
     */
    fun getImageName(filename: String): String {
        if (!filename.contains(".")) {
            return "$filename.png"
        } else {
            return filename
        }
    }


    /**
     * Collects scenarios that accept the event in load order; with justExcludeDefault true, those
     * flagged isDefaultEventsParam are left out. The cache loaders call it with false to check
     * that "start" and "myroom" scenarios exist.
     */
    private fun getScenariosByEvents(eventName: String, justExcludeDefault: Boolean): ArrayList<Scenario>
    {
        val list: ArrayList<Scenario> = ArrayList()
        for (scenario in scenarios)
        {
            if (scenario.canApplyEvent(eventName))
            {
                if (!justExcludeDefault || !scenario.isDefaultEventsParam)
                    list.add(scenario)
            }
        }

        return list
    }

    /**
     * Stops at the first scenario accepting the event and applies none of the filters, so a true
     * result does not guarantee getScenarioByEvent will return a scenario.
     */
    fun hasScenario(eventName: String): Boolean
    {
        for (s in scenarios)
        {
            if (s.canApplyEvent(eventName))
                return true
        }
        return false
    }

    /**
     * get scenario by scenario id
     * @param scenarioId
     */
    fun getScenarioById(scenarioId: String): Scenario? {
        // Plain map lookup: null for an unknown id, and for duplicate ids the scenario loaded
        // last.
        return scenarioMap[scenarioId]
    }

    /**
     * Resolves each id through scenarioMap, skipping unknown ones, then narrows the list through
     * the time, package, mode, state and pre-action filters before a random pick; unlike
     * getScenarioByEvent there is no event-params stage. Each occurrence of an id adds an entry,
     * so ["a","a","b"] gives "a" a two-in-three chance when both survive the filters.
     */
    fun getScenarioByIds(actionId: String?, scenarioIds: Array<String>, objControl: ObjControl): Scenario? {
        if (scenarioIds.isEmpty()) {
            return null
        }
        var list = ArrayList<Scenario>()
        var selectedScenario: Scenario? = null
        var checkTime = 0
        var checkPackage = 0
        var checkModes = 0
        var checkState = 0
        var checkPreActions = 0
        for (id in scenarioIds) {
            // A run of the same id reuses the scenario looked up for the previous id instead of
            // querying the map again; a repeat that is not adjacent is looked up anew, and either
            // way each occurrence adds one entry.
            if (selectedScenario != null && id == selectedScenario.scenarioId) {
                list.add(selectedScenario)
            } else {
                // An unknown id makes selectedScenario null, so that id is skipped and the next id
                // is looked up rather than compared.
                selectedScenario = scenarioMap.get(id)
                if (selectedScenario != null) {
                    list.add(selectedScenario)
                    // A flag becomes 1 once any candidate declares that kind of constraint; a
                    // filter whose flag stays 0 is skipped, so candidates without any such
                    // constraint are never narrowed by it.
                    if (checkTime == 0 && selectedScenario.hasTimeConstraints()) {
                        checkTime = 1
                    }
                    if (checkPackage == 0 && selectedScenario.hasPackageConstraints()) {
                        checkPackage = 1
                    }
                    if (checkModes == 0 && selectedScenario.hasModeConstraints()) {
                        checkModes = 1
                    }
                    if (checkPreActions == 0 && selectedScenario.hasPreActionsConstraints()) {
                        checkPreActions = 1
                    }
                    if (checkState == 0 && selectedScenario.hasStateConstraints()) {
                        checkState = 1
                    }
                }
            }
        }
        if (list.size == 0) {
            return null
        }
        // Each filter takes the previous one's output, so defaults chosen at one stage are what
        // the next stage sees; once a stage returns an empty list, the later stages loop over
        // nothing and the method returns null.
        if (checkTime != 0) {
            list = filterByTime(AppConfig.currentTimeRange, list)
        }
        if (checkPackage != 0) {
            list = filterByPackage(PetService.getCurrentPackagename(), list)
        }
        if (checkModes != 0) {
            // The mode string is built by Constants.getModeString from the control's current
            // petMoveMode and canMove, and scenarios are matched against it by canApplyMode.
            val moveModeStr = Constants.getModeString(objControl.petMoveMode, objControl.canMove)
            list = filterByMode(moveModeStr, list)
        }
        if (checkState != 0) {
            list = filterByState(objControl, list)
        }
        if (checkPreActions != 0) {
            list = filterByPreActions(actionId, list)
        }
        if (list.size == 0) {
            return null
        } else {
            // The random value is used directly as an index, so AppInstance.getRandomInt must
            // return a value from zero up to list.size minus one.
            return list[AppInstance.getRandomInt(list.size)]
        }
    }

    /**
     * search scenario whose including event
     * @param event
     */
    fun searchScenario(event: String): Array<Scenario> {
        // Same match as hasScenario but collects every accepting scenario, unfiltered and in load
        // order, into a new array that is empty when none match.
        val list: ArrayList<Scenario> = ArrayList()
        for (s in scenarios) {
            if (s.canApplyEvent(event)) {
                list.add(s)
            }
        }
        return list.toTypedArray()
    }

    /**
     * Candidates are all scenarios accepting the event; the filters then run in the order time,
     * package, mode, event params, state, pre-actions, each only if some candidate declared that
     * constraint. For example, if no candidate passes canApplyTime but A is isDefaultApplyTime,
     * the time stage yields [A] and the remaining stages decide whether A survives.
     */
    fun getScenarioByEvent(actionId: String?, event: String, params: Array<String>?, objControl: ObjControl): Scenario? {
        val l: ArrayList<Scenario> = ArrayList()
        var checkTime = 0
        var checkPackage = 0
        var checkModes = 0
        var checkEventParam = 0
        var checkPreActions = 0
        var checkState = 0
        for (s in scenarios)
        {
            if (s.canApplyEvent(event))
            {
                l.add(s)
                if (checkTime == 0 && s.hasTimeConstraints())
                    checkTime = 1
                if (checkPackage == 0 && s.hasPackageConstraints())
                    checkPackage = 1
                if (checkModes == 0 && s.hasModeConstraints())
                    checkModes = 1
                if (checkPreActions == 0 && s.hasPreActionsConstraints())
                    checkPreActions = 1
                if (checkEventParam == 0 && s.hasEventsParamConstraints())
                    checkEventParam = 1
                if (checkState == 0 && s.hasStateConstraints())
                    checkState = 1
            }
        }

        // No scenario accepts the event at all, so there is nothing to filter.
        if (l.size == 0)
            return null

        var list: ArrayList<Scenario> = l
        if (checkTime != 0)
            list = filterByTime(AppConfig.currentTimeRange, list)
        if (checkPackage != 0)
            list = filterByPackage(PetService.getCurrentPackagename(), list)
        if (checkModes != 0)
        {
            var moveModeStr: String = Constants.getModeString(objControl.petMoveMode, objControl.canMove)
            list = filterByMode(moveModeStr, list)
        }
        // When params is null the event-params stage is skipped even if candidates declare such
        // constraints, leaving them to compete on the other filters.
        if (checkEventParam != 0 && params != null)
            list = filterByEventsParam(params, list)
        if (checkState != 0)
            list = filterByState(objControl, list)
        if (checkPreActions != 0)
            list = filterByPreActions(actionId, list)

        if (list.size == 0)
            return null
        else
            return list[AppInstance.getRandomInt(list.size)]
    }

    /**
     * Keeps candidates that pass the check; only when none pass does it return those flagged as
     * default for this constraint, and if there are none of those either it returns an empty list.
     * A passing candidate is never also counted as a default. For example, A passing, B default
     * and C neither gives [A]; B and C alone give [B]; C alone gives [].
     */
    private fun filterByEventsParam(params: Array<String>, list: ArrayList<Scenario>): ArrayList<Scenario> {
        val validList: ArrayList<Scenario> = ArrayList()
        val defaultList: ArrayList<Scenario> = ArrayList<Scenario>()
        for (action in list) {
            if (action.canApplyEventsParams(params)) {
                validList.add(action)
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by eventsParam - "+ action.toString())
            } else if (action.isDefaultEventsParam) {
                defaultList.add(action)
            }
        }
        if (validList.size == 0) {
            // if there are one or more default actiosn, !!
            if (defaultList.size == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario")
                return validList

            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario")
                return defaultList
            }
        }
        return validList
    }

    private fun filterByTime(timeRange: String, list: ArrayList<Scenario>): ArrayList<Scenario> {
        // Same pass-or-default rule as filterByEventsParam, judged by canApplyTime against
        // AppConfig.currentTimeRange; the initial capacity of 20 only sizes the backing array.
        val validList: ArrayList<Scenario> = ArrayList<Scenario>(20)
        val defaultList: ArrayList<Scenario> = ArrayList<Scenario>()
        for (action in list) {
            if (action.canApplyTime(timeRange)) {
                validList.add(action)
                if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_PET, "Select by time %s - %s".format(timeRange, action.toString()))
            } else if (action.isDefaultApplyTime) {
                defaultList.add(action)
            }
        }
        if (validList.size == 0) {
            // if there are one or more default actiosn, !!
            if (defaultList.size == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario")
                return validList
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario")
                return defaultList
            }
        }
        return validList
    }

    /**
     * Same pass-or-default rule judged by canApplyPackage with the name from
     * PetService.getCurrentPackagename.
     */
    private fun filterByPackage(packageName: String, list: ArrayList<Scenario>): ArrayList<Scenario> {
        // With an empty package name nothing is narrowed and the input list itself is returned,
        // not a copy.
        if (packageName.isEmpty())
            return list

        val validList: ArrayList<Scenario> = ArrayList()
        val defaultList: ArrayList<Scenario> = ArrayList()
        for (action in list) {
            if (action.canApplyPackage(packageName)) {
                validList.add(action)
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by package %s - %s".format(packageName, action.toString()))
            } else if (action.isDefaultPackages) {
                defaultList.add(action)
            }
        }
        if (validList.size == 0) {
            // if there are one or more default actiosn, !!
            if (defaultList.size == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario")
                return validList
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario")
                return defaultList
            }
        }
        return validList
    }

    /**
     * Same pass-or-default rule judged by canApplyMode against the mode string built by the
     * caller.
     */
    private fun filterByMode(moveModeStr: String, list: ArrayList<Scenario>): ArrayList<Scenario> {
        val validList: ArrayList<Scenario> = ArrayList()
        val defaultList: ArrayList<Scenario> = ArrayList()
        for (action in list) {
            if (action.canApplyMode(moveModeStr)) {
                validList.add(action)
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by Mode %s - action : %s".format(moveModeStr, action.toString()))
            } else if (action.isDefaultApplyModes) {
                defaultList.add(action)
            }
        }
        if (validList.size == 0) {
            // if there are one or more default actiosn, !!
            if (defaultList.size == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario")
                return validList
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario")
                return defaultList
            }
        }
        return validList
    }

    /**
     * Same pass-or-default rule; the whole control is handed to canApplyState so each scenario
     * judges the pet's state itself.
     */
    private fun filterByState(objControl: ObjControl, list: ArrayList<Scenario>): ArrayList<Scenario> {
        val validList: ArrayList<Scenario> = ArrayList()
        val defaultList: ArrayList<Scenario> = ArrayList()
        for (action in list) {
            if (action.canApplyState(objControl)) {
                validList.add(action)
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, String.format("Select by State - action : %s", action.toString()))
            } else if (action.isDefaultState) {
                defaultList.add(action)
            }
        }
        if (validList.size == 0) {
            // if there are one or more default actiosn, !!
            if (defaultList.size == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario")
                return validList
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario")
                return defaultList
            }
        }
        return validList
    }

    /**
     * Same pass-or-default rule judged by canApplyPreActions against the id of the action given by
     * the caller.
     */
    private fun filterByPreActions(actionId: String?, list: ArrayList<Scenario>): ArrayList<Scenario> {
        // Without an action id there is nothing to compare pre-actions against, so the input list
        // is returned unchanged.
        if (StringUtil.isEmpty(actionId)) {
            return list
        }
        val validList = ArrayList<Scenario>()
        val defaultList = ArrayList<Scenario>()
        for (action in list) {
            if (action.canApplyPreActions(actionId!!)) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Select by pre-action Id : %s - %s".format(actionId, action.toString()))
                validList.add(action)
            } else if (action.isDefaultPreActions) {
                defaultList.add(action)
            }
        }
        if (validList.size == 0) {
            // if there are one or more default actiosn, !!
            if (defaultList.size == 0) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "No Default Scenario")
                return validList
            } else {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_PET, "Apply Default Scenario")
                return defaultList
            }
        }
        return validList
    }

    /**
     * Takes the size from a cached bitmap when PetBitmapCache has one for the frame's resKey;
     * otherwise it asks ImageUtil for the size of the zip entry without decoding into the cache.
     * Returns false when neither source gives a size.
     */
    fun getBitmapSizeForFrame(frame: ActionFrame, outSize: Point): Boolean {
        var success = false
        val bitmap = PetBitmapCache.getCache(frame.resKey)
        if (bitmap != null)
        {
            outSize.set(bitmap.width, bitmap.height)
            success = true
        }
        else
        {
            // The entry path is "images/" plus the normalized name, so a frame named "idle_01" is
            // read from "images/idle_01.png".
            val entryName = "images/" + getImageName(frame.filename)
            success = ImageUtil.createBitmapSizeFromZipFile(mediaZipFile!!, entryName, outSize)
        }

        return success
    }


    /**
     * create or get cache bitmap of ActionFrame
     * @param frame
     * @param needCache
     */
    fun getBitmapForFrame(frame: ActionFrame, needCache: Boolean): Bitmap? {
        // With needCache false the image is always decoded from the zip and the cache is only
        // touched to clear it on OutOfMemoryError; with true the cache is checked first and a
        // decoded miss is stored. Every decode failure is swallowed and gives null.
        var bitmap: Bitmap? = null
        if (needCache == false) {
            val entryName = "images/" + getImageName(frame.filename)
            try {
                bitmap = ImageUtil.createBitmapFromZipFile(mediaZipFile!!, entryName)
            } catch (e: OutOfMemoryError) {
                // let's clear cache
                PetBitmapCache.clearCache()
                // One retry only, after the whole cache was emptied to free memory; any failure on
                // it, including a second OutOfMemoryError, leaves bitmap null.
                try {
                    bitmap = ImageUtil.createBitmapFromZipFile(mediaZipFile!!, entryName)
                } catch (t: Throwable) {
                }
            } catch (t: Throwable) {
            }
        } else {
            bitmap = PetBitmapCache.getCache(frame.resKey)
            if (bitmap == null) {
                val entryName = "images/" + getImageName(frame.filename)
                try {
                    bitmap = ImageUtil.createBitmapFromZipFile(mediaZipFile!!, entryName)
                } catch (e: OutOfMemoryError) {
                    // let's clear cache
                    PetBitmapCache.clearCache()
                    try {
                        bitmap = ImageUtil.createBitmapFromZipFile(mediaZipFile!!, entryName)
                    } catch (t: Throwable) {
                    }
                } catch (t: Throwable) {
                }
                // Only successful decodes are cached, so a frame that failed is decoded again on
                // the next call.
                if (bitmap != null) {
                    PetBitmapCache.addCache(frame.resKey, bitmap)
                }
            }
        }

        return bitmap
    }

    /**
     * load action file of zip format
     * @param zipFile
     */
    fun loadActionInfo(zipFile: ZipFile) {

        // A missing or unparsable info.json yields null from JSONUtil and is turned into an
        // exception before any state changes.
        val petJson: JSONObject = JSONUtil.parseJSONStringFromZipFile(zipFile, "info.json")
            ?: throw Exception("Invalid Info Zip File!!")
        var lastJson: JSONObject? = null

        try {
            // resType selects the info class; any other value throws a plain Exception, which the
            // JSONException handler below does not catch, so it reaches the caller unchanged.
            if ("pet" == resType) {
                objInfo = PetInfo(petJson)
            } else if ("item" == resType) {
                objInfo = ItemInfo(petJson)
            } else {
                throw java.lang.Exception("Invalid Info Zip File!!")
            }
            // A missing "actions" array is treated as empty, so the resource loads with zero
            // actions.
            var array: JSONArray? = JSONUtil.getJsonArray(petJson, "actions")
            if (array == null) {
                array = JSONArray()
            }

            val count = array!!.length()
            val actions = ArrayList<ObjAction>()
            // The map is cleared before the loop but objActions is replaced only after every
            // action parsed, so after a failure partway the map holds just the actions parsed so
            // far while the array keeps its previous contents.
            objActionMap.clear()
            for (i in 0..<count) {
                val json = array!!.getJSONObject(i)
                // Tracks the action being parsed so an error message can name it.
                lastJson = json
                val action = ObjAction(objInfo!!.objId, json)
                actions.add(action)
                objActionMap.put(action.actionId, action)
            }
            objActions = actions.toTypedArray()
        } catch (e: JSONException) {
            if (objInfo == null) {
                throw java.lang.Exception("Parse Info Error - PetInfo")
            } else if (lastJson == null) {
                throw e
            }
            val nameStr: String? = JSONUtil.getJsonString(lastJson, "name")
            throw java.lang.Exception("Parse Info Error - name : $nameStr, error : ${e.message}")
        }
    }

    /**
     * Unlike loadActionInfo, this checks for the entry first, so both a missing scenario.json and
     * an unparsable one give "Invalid Scenario Zip File!!".
     */
    fun loadActionScenario(zipFile: ZipFile) {

        val scenarioEntry: ZipEntry? = zipFile.getEntry("scenario.json")
        val json: JSONObject? = if (scenarioEntry != null) JSONUtil.parseJSONStringFromZipFile(zipFile, "scenario.json") else null
        if (json == null) {
            throw java.lang.Exception("Invalid Scenario Zip File!!")
        }

        var lastJson: JSONObject? = null
        // Reset before parsing so it reflects only this file; if parsing fails it stays false
        // while scenarios keeps its previous array.
        this.hasDoubleTapScenario = false
        try {
            // getJSONArray throws when "scenarios" is missing; lastJson is still null then, so the
            // caller sees "No Valid Scenario Info".
            val array: JSONArray = json.getJSONArray("scenarios")
            val count = array.length()
            this.scenarioMap.clear()
            val arrayList = ArrayList<Scenario>()

            for (i in 0..<count) {
                val json2: JSONObject = array.getJSONObject(i)
                lastJson = json2
                val action = Scenario(json2)
                arrayList.add(action)
                this.scenarioMap.put(action.scenarioId, action)
                // Once set the check is skipped for the remaining scenarios.
                if (this.hasDoubleTapScenario == false && action.canApplyEvent("doubleTap")) {
                    this.hasDoubleTapScenario = true
                }
            }
            this.scenarios = arrayList.toTypedArray()
        } catch (e: Throwable) {
            if (lastJson == null) {
                throw java.lang.Exception("Parse Scenario Error - No Valid Scenario Info")
            }
            val sid = JSONUtil.getJsonString(lastJson, "sid")!!
            throw java.lang.Exception("Parse Scenario Error - sid : $sid, error : $e")
        }
    }

    /**
     * One media zip supplies info.json, scenario.json and the images, and the cache names are
     * derived from its path: "/x/pet.zip" gives "/x/pet.zip_i.cache" (old format) and
     * "/x/pet.zip_i2.cache" (new). With writeCacheOnly true the caches are not read, both files
     * are parsed and the new caches rewritten, and the zip is still left open.
     */
    fun loadSingleResource(mediaFilename: String, writeCacheOnly: Boolean): Boolean
    {
        var success: Boolean
        // Updated before each step that can fail, so lastError names the stage, for example "Save
        // Info Cache Error" when only the cache write threw.
        var errorMsg = ""
        resFileName = mediaFilename
        val infoCache: String = mediaFilename + "_i.cache"
        val actionCache: String = mediaFilename + "_i2.cache"
        val scenarioCache: String = mediaFilename + "_s.cache"
        val scenarioCache2: String = mediaFilename + "_s2.cache"
        try
        {
            var time: Long = System.currentTimeMillis()

            // open media zip
            errorMsg = "Load Info Zip Error : $mediaFilename"
            // Opened first, so a missing or unreadable media file fails as "Load Info Zip Error"
            // before any cache is consulted.
            mediaZipFile = ZipFile(mediaFilename)

            // load action info
            if (writeCacheOnly || !loadInfoFromCacheFile(infoCache, actionCache)) {

                // The probe time is logged only when the cache lookup actually ran.
                if (writeCacheOnly == false) {
                    val test = System.currentTimeMillis() - time
                    time = System.currentTimeMillis()
                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_RES, "Check Info Cache Time : " + test + "ms");
                    }
                }
                try {
                    // Parsed from the media archive opened above, which stays open afterward for
                    // images.
                    loadActionInfo(mediaZipFile!!)
                } catch (t: Throwable) {
                    errorMsg = "Parse Info Error : " + t + "(" + mediaFilename + ")"
                    throw t
                }

                var test = System.currentTimeMillis() - time
                time = System.currentTimeMillis()
                errorMsg = "Save Info Cache Error : $mediaFilename"
                // Only the new-format name is written; the old-format name is read and then
                // deleted by loadInfoFromCacheFile.
                saveInfoToCacheFile(actionCache)

                if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_RES, "Action Loaded : " + test + "ms")
            }

            // load scenario
            if (writeCacheOnly || !loadScenarioFromCacheFile(scenarioCache, scenarioCache2)) {

                // Same timing as for info, measured from the end of the info stage.
                if (writeCacheOnly == false) {
                    val test = System.currentTimeMillis() - time
                    time = System.currentTimeMillis()
                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_RES, "Check Scenario Cache Time : " + test + "ms");
                }

                try {
                    // Errors here keep the info already loaded in memory, but the whole call still
                    // reports failure.
                    loadActionScenario(mediaZipFile!!)
                } catch (t: Throwable) {
                    errorMsg = "Parse Scenario Error : " + t + "(" + mediaFilename + ")"
                    throw t
                }
                val test = System.currentTimeMillis() - time

                errorMsg = "Save Scenario Cache Error : $mediaFilename"
                // A failure writing this cache fails the whole load even though scenarios are
                // already in memory.
                saveScenarioToCacheFile(scenarioCache2)
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Scenario Loaded : " + test + "ms");
            }
            success = true
        } catch (t: Throwable) {
            t.printStackTrace()
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_RES, "Resource Load Failed!! : " + ObjResManager.lastError);
            }
            release()
            lastError = errorMsg
            success = false
        }

        // A run with no exception still fails when no info exists, for example when the new cache
        // stored a null "oi".
        if (success && objInfo == null) {
            lastError = "Invalid Info File!!"
            success = false
        }
        return success
    }

    /**
     * Info, scenario and media come from separate files and any path may be empty to skip that
     * part; caches are named by appending ".cache" (old format) or "2.cache" (new), so "a.zip"
     * gives "a.zip.cache" and "a.zip2.cache". The info and scenario zips are closed after parsing
     * while the media zip stays open.
     */
    fun loadResource(infoFilename: String, scenarioFilename: String, mediaFilename: String, writeCacheOnly: Boolean): Boolean {
        var success = true
        var errorMsg = ""
        try {
            // Same stage-message pattern as loadSingleResource: errorMsg is set before each step
            // so lastError names the stage that threw.
            resFileName = mediaFilename
            var time: Long = System.currentTimeMillis()

            // load info
            if (infoFilename.isNotEmpty()) {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Load Info Resource : " + infoFilename);

                // The source file must exist even when a valid cache does, so a cache alone cannot
                // stand in for a missing info file.
                if (FileUtil.fileExists(infoFilename)==false)
                {
                    errorMsg = "No Info File : "+infoFilename;
                    throw Exception(errorMsg);
                }
                // Old cache name first, new name second, matching the parameter order of
                // loadInfoFromCacheFile.
                if (writeCacheOnly || !loadInfoFromCacheFile(infoFilename + ".cache", infoFilename + "2.cache")) {

                    if (writeCacheOnly == false) {
                        val test = System.currentTimeMillis() - time
                        time = System.currentTimeMillis()
                        if (Logger.canLog)
                            Logger.writeLog(Logger.TAG_RES, "Check Info Cache Time : " + test + "ms");
                    }

                    // Opened only on a cache miss or when writeCacheOnly forces a reparse.
                    val infoZipFile = ZipFile(infoFilename)
                    try {
                        loadActionInfo(infoZipFile)
                    } catch (t: Throwable) {
                        // Closed before rethrowing so a parse failure does not leave the archive
                        // open; on success it is closed below before the cache is written.
                        FileUtil.safeCloseZipFile(infoZipFile)
                        errorMsg = "Parse Info Error : " + t + "(" + infoFilename + ")"
                        throw t
                    }
                    val test = System.currentTimeMillis() - time
                    time = System.currentTimeMillis()
                    infoZipFile.close()
                    errorMsg = "Save Info Cache Error : $infoFilename"
                    saveInfoToCacheFile(infoFilename + "2.cache")

                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_RES, "Action Loaded : " + test + "ms")

                }
            } else
            {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Skip Load Info Resource : " + infoFilename);
            }

            // load scenario
            if (scenarioFilename.isNotEmpty()) {
                // Same existence check, cache probe and parse sequence as the info stage, using
                // the scenario paths.
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Load Scenario Resource : " + scenarioFilename);

                if (FileUtil.fileExists(scenarioFilename)==false)
                {
                    errorMsg = "No Scenario File : "+scenarioFilename;
                    throw Exception(errorMsg);
                }

                if (writeCacheOnly || !loadScenarioFromCacheFile(scenarioFilename + ".cache", scenarioFilename + "2.cache")) {

                    if (writeCacheOnly == false) {
                        val test = System.currentTimeMillis() - time
                        time = System.currentTimeMillis()
                        if (Logger.canLog)
                            Logger.writeLog(Logger.TAG_RES, "Check Scenario Cache Time : " + test + "ms");
                    }

                    val scenarioZipFile = ZipFile(scenarioFilename)
                    try {
                        loadActionScenario(scenarioZipFile)
                    } catch (t: Throwable) {
                        FileUtil.safeCloseZipFile(scenarioZipFile)
                        errorMsg = "Parse Scenario Error : " + t + "(" + scenarioFilename + ")"
                        throw t
                    }
                    val test = System.currentTimeMillis() - time
                    time = System.currentTimeMillis()
                    scenarioZipFile.close()
                    errorMsg = "Save Scenario Cache Error : $scenarioFilename"
                    saveScenarioToCacheFile(scenarioFilename + "2.cache")

                    if (Logger.canLog)
                        Logger.writeLog(Logger.TAG_RES, "Scenario Loaded : " + test + "ms");
                }
            } else
            {
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Skip Load Info Resource : " + scenarioFilename);
            }

            // load media
            if (writeCacheOnly == false && mediaFilename.isNotEmpty()) {
                // The log line reports infoFilename here, not the media path.
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Load Media Resource : " + infoFilename);
                // Opened last and only when writeCacheOnly is false, so a cache-only run never
                // opens media and mediaZipFile keeps whatever it held before.
                mediaZipFile = ZipFile(mediaFilename)
                val test = System.currentTimeMillis() - time
                if (Logger.canLog)
                    Logger.writeLog(Logger.TAG_RES, "Resource Files Opened : " + test + "ms")
            }
        } catch (t: Throwable) {
            // Any failure logs, closes the media zip through release and records the stage
            // message; parsed data stays in memory.
            t.printStackTrace()
            if (Logger.canLog) {
                Logger.writeLog(Logger.TAG_RES, "Resource Load Failed!! : " + ObjResManager.lastError);
            }
            release()
            lastError = errorMsg
            success = false
        }

        // Skipping info with an empty infoFilename succeeds only if objInfo was already set by an
        // earlier load on this instance; otherwise the call fails with "Invalid Info File!!".
        if (success && objInfo == null) {
            lastError = "Invalid Info File!!"
            success = false
        }
        return success
    }

    /**
     * Closes only the media archive and clears the reference; info, actions and scenarios remain
     * usable for lookups and selection.
     */
    fun release() {
        FileUtil.safeCloseZipFile(mediaZipFile)
        mediaZipFile = null
    }

    /**
     * The keys "ve", "oi" and "oa" and the value 10 must match what loadInfoFromNewCacheFile
     * reads, since any other "ve" makes it reject the file.
     */
    fun saveInfoToCacheFile(filename: String) {
        val pb = PersistentBundle()
        pb.putInt("ve", 10)
        pb.putPersistent("oi", objInfo)
        pb.putPersistentArray("oa", objActions)
        PersistentMngr.writeToFile(filename, pb)
    }

    /**
     * Written with the same "ve" value that loadScenarioFromNewCacheFile requires, with scenarios
     * under "sc".
     */
    fun saveScenarioToCacheFile(filename: String) {
        val pb = PersistentBundle()
        pb.putInt("ve", 10)
        pb.putPersistentArray("sc", scenarios)
        PersistentMngr.writeToFile(filename, pb)
    }

    /**
     * An old-format file takes priority: it is loaded, converted by writing the new file, then
     * deleted whether or not it loaded, so conversion is tried once. A failed old load returns
     * false without reading the new file, and the caller then parses the zip.
     */
    private fun loadInfoFromCacheFile(oldFilename: String, filename: String): Boolean {
        var success = true
        // process OLD file and remove

        if (FileUtil.fileExists(oldFilename)) {
            // The new file is written only after a successful old load, so it is never built from
            // half-read data.
            if (loadInfoFromOldCacheFile(oldFilename)) {
                saveInfoToCacheFile(filename);
            }
            else {
                success = false;
            }
            // Deleted even after a failed read, so the next call goes straight to the new-format
            // file.
            FileUtil.deleteFile(oldFilename);
        } else {
            success = loadInfoFromNewCacheFile(filename)
        }
        return success
    }

    /**
     * Reads an Android Bundle with keys "ve", "oi", "oa_c" holding a count, and "oa_0" to
     * "oa_n-1"; a count of 3 reads oa_0, oa_1 and oa_2, and any missing entry throws on !! and
     * returns false.
     */
    private fun loadInfoFromOldCacheFile(filename: String): Boolean {
        // The class loader of this class is passed so the bundle can resolve the parcelable info
        // and action classes.
        val classLoader: ClassLoader = this.javaClass.getClassLoader()
        val bundle: Bundle? = FileUtil.readBundleFromFile(classLoader, filename)
        if (bundle == null) {
            return false
        }
        try {
            // Bundle.getInt gives 0 for a missing key, so a file without "ve" fails this check.
            val version: Int = bundle.getInt("ve")
            if (version!= 10) {
                Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Invalid Version $filename");
                return false
            }
            // objInfo is replaced before the count is checked, so a file rejected for zero actions
            // still leaves this objInfo in place.
            objInfo = bundle.getParcelable("oi")
            objActionMap.clear()
            val count: Int = bundle.getInt("oa_c")
            // A zero count, whether stored or from a missing "oa_c", rejects the file.
            if (count == 0) {
                return false
            }
            val actions = ArrayList<ObjAction>()
            for (i in 0..<count) {
                val action: ObjAction = bundle.getParcelable<ObjAction>("oa_" + i)!!
                actions.add(action)
                objActionMap.put(action.actionId, action)
            }
            objActions = actions.toTypedArray()
        } catch (t: Throwable) {
            Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Failed "+filename);
            return false;
        }
        Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Succeeded "+filename);
        return true;
    }

    /**
     * Reads the PersistentBundle written by saveInfoToCacheFile; a missing file gives false at
     * once, and a wrong version, missing "oa" or a failed cast is caught and also gives false.
     */
    private fun loadInfoFromNewCacheFile(filename: String): Boolean
    {
        // Unlike the old format, an empty "oa" array is accepted here and loads zero actions.
        val pb = PersistentMngr.readFromFile(filename) ?: return false;
        try {
            val version: Int = pb.getInt("ve")
            if (version!= 10) {
                Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Invalid Version $filename");
                return false
            }
            objInfo = pb.getPersistent("oi") as ObjInfo?
            objActionMap.clear()
            // The !! turns a missing array into an exception that the catch below reports as a
            // failed cache.
            val list = pb.getPersistentArray("oa")!!
            val oaList = Array(list.size) { i -> list[i] as ObjAction };
            objActions = oaList;
            for (action in objActions)
            {
                objActionMap.put(action.actionId, action)
            }
        } catch (t: Throwable) {
            Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Failed "+filename);
            return false

        }
        Logger.writeLog(Logger.TAG_RES, "loadInfoFromCacheFile : Succeeded " + filename);
        return true;
    }

    /**
     * Same old-first, convert-then-delete sequence as loadInfoFromCacheFile, applied to the
     * scenario caches.
     */
    private fun loadScenarioFromCacheFile(oldFilename: String, filename: String): Boolean
    {
        var success: Boolean = true

        // process OLD file and remove
        if (FileUtil.fileExists(oldFilename))
        {
            // The new file is written only after the old one loaded and passed validation.
            if (loadScenarioFromOldCacheFile(oldFilename))
            {
                saveScenarioToCacheFile(filename)
            }
            else
            {
                success = false
            }
            FileUtil.deleteFile(oldFilename)
        }
        else
        {
            success = loadScenarioFromNewCacheFile(filename)
        }

        return success
    }

    /**
     * Reads "ve", "sc_c" and "sc_0" to "sc_n-1" from an Android Bundle, then requires at least one
     * "start" scenario and, for "pet" resources whose objId is not "2010", at least one "myroom"
     * scenario. A failed check returns false so the caller reparses from the zip, but the scenario
     * state has already been replaced by then.
     */
    private fun loadScenarioFromOldCacheFile(filename: String): Boolean
    {
        val classLoader: ClassLoader = this.javaClass.getClassLoader()
        val bundle: Bundle? = FileUtil.readBundleFromFile(classLoader, filename)
        if (bundle == null)
        {
            return false
        }
        try
        {
            val version: Int = bundle.getInt("ve")
            if (version!= 10) {
                Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Invalid Version " + filename);
                return false;
            }
            // A zero count, stored or from a missing key, rejects the file before any state is
            // touched.
            val count: Int = bundle.getInt("sc_c")
            if (count == 0)
            {
                return false
            }
            // Reset only once the count is known to be non-zero, so a rejected empty file leaves
            // earlier scenarios intact.
            this.scenarioMap.clear()
            this.hasDoubleTapScenario = false

            val actions: ArrayList<Scenario> = ArrayList()
            for (i in 0..<count)
            {
                val action: Scenario = bundle.getParcelable<Scenario>("sc_" + i)!!
                actions.add(action)
                this.scenarioMap.put(action.scenarioId, action)
                if (this.hasDoubleTapScenario == false && action.canApplyEvent("doubleTap"))
                {
                    this.hasDoubleTapScenario = true
                }
            }
            this.scenarios = actions.toTypedArray()
            // Validation runs after scenarios is assigned because getScenariosByEvents reads that
            // field.
            if (getScenariosByEvents("start", false).size == 0)
            {
                throw java.lang.Exception("No Start Scenario")
            }
            // Item resources and the pet with objId "2010" skip the "myroom" requirement.
            if ("pet" == resType && objId != "2010")
            {
                if (getScenariosByEvents("myroom", false).size == 0)
                {
                    throw java.lang.Exception("No Myroom Scenario")
                }
            }
        }
        catch (t: Throwable)
        {
            Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Failed " + filename);
            return false;
        }
        Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Succeeded " + filename);
        return true;
    }
    /**
     * Reads the bundle written by saveScenarioToCacheFile and applies the same "start" and
     * "myroom" checks as the old format; any failure, including an empty array that lacks "start",
     * returns false.
     */
    private fun loadScenarioFromNewCacheFile(filename: String): Boolean
    {
        val pb = PersistentMngr.readFromFile(filename) ?: return false;
        try
        {
            val version: Int = pb.getInt("ve")
            if (version!= 10) {
                Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Invalid Version $filename");
                return false
            }
            this.scenarioMap.clear()
            this.hasDoubleTapScenario = false

            // The !! and the cast in the next line both throw into the catch, which reports the
            // file as a failed cache.
            val list = pb.getPersistentArray("sc")!!
            val scenarioList = Array(list.size) { i -> list[i] as Scenario };
            this.scenarios = scenarioList;
            for (scenario in scenarios)
            {
                this.scenarioMap.put(scenario.scenarioId, scenario)
                if (this.hasDoubleTapScenario == false && scenario.canApplyEvent("doubleTap"))
                {
                    this.hasDoubleTapScenario = true
                }
            }
            // Validated after the state is replaced, so a rejected file still leaves its scenarios
            // loaded until the zip is reparsed.
            if (getScenariosByEvents("start", false).size == 0)
            {
                throw java.lang.Exception("No Start Scenario")
            }
            if ("pet" == resType && objId != "2010")
            {
                if (getScenariosByEvents("myroom", false).size == 0)
                {
                    throw java.lang.Exception("No Myroom Scenario")
                }
            }
        }
        catch (t: Throwable)
        {
            Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Failed $filename");
            return false;
        }
        Logger.writeLog(Logger.TAG_RES, "loadScenarioFromCacheFile : Succeeded "+filename);
        return true;
    }

    /**
     * Map lookup keyed by the integer actionId; null for an unknown id, and the last loaded action
     * for duplicates.
     */
    fun getObjActionById(actionId: Int): ObjAction? {
        return objActionMap.get(actionId)
    }

    /**
     * get a random action of the category
     * @param category
     */
    fun getObjActionByCategory(category: String?): ObjAction?
    {
        // Collects every action whose isCategory matches, then picks one at random with the same
        // index rule as scenario selection; null when none match.
        val list: ArrayList<ObjAction> = ArrayList();
        for (action in objActions)
        {
            if (action.isCategory(category!!))
            {
                list.add(action);
            }
        }
        val count: Int = list.size;
        if (count == 0)
        {
            return null;
        }
        else
        {
            return list.get(AppInstance.getRandomInt(count));
        }
    }

    /**
     * get action list by action type
     */
    fun getActionsByType(type: ObjAction.ActionType): Array<ObjAction?> {
        // Returns a new array of matching actions in objActions order; entries are never null even
        // though the element type allows it.
        val list: ArrayList<ObjAction?> = ArrayList<ObjAction?>()
        for (action in this.objActions)
        {
            if (action.actionType == type) {
                list.add(action)
            }
        }
        return list.toTypedArray<ObjAction?>()
    }

    /**
     * get action list by action type, appended to the given list
     * @param type
     * @param list
     */
    fun getActionsByType(type: ObjAction.ActionType, list: ArrayList<ObjAction?>): Array<ObjAction?> {
        // Appends matches to the caller's list, changing it, and returns an array of the whole
        // list including entries it held before. If the list holds [X] and Y and Z match, the list
        // becomes [X, Y, Z] and the array has three elements, so repeated calls with one list
        // gather several types.
        for (action in this.objActions)
        {
            if (action.actionType == type) {
                list.add(action)
            }
        }
        return list.toTypedArray<ObjAction?>()
    }
}

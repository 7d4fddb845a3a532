/*
 * Holds the app's raw configuration: pet and item catalogs, heart tables and rewards, cookie
 * infos, themes, packages, missions, and several slash- or comma-separated setting strings for ads
 * and timed chances. One process-wide instance is reached through current. Data enters as JSON
 * through parseRawData and the sale and mission update methods, or from a saved PersistentBundle
 * or legacy Bundle through the load methods; saveRawDataToBundle writes the same keys that
 * loadRawDataFromBundle reads. Changes are made on a copy: copyCurrent round-trips the current
 * instance through a bundle, the caller edits the copy, and replaceCurrent writes it to file,
 * swaps it in under the companion lock and republishes the video reward count.
 */
package com.qualavik.mylittlepet.global

import android.content.Context
import android.os.Bundle
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.data.DataBroker
import com.qualavik.appframework.data.SimpleDataProvider
import com.qualavik.appframework.data.types.IntData
import com.qualavik.appframework.pattern.DelayCommand
import com.qualavik.appframework.persistent.PersistentBundle
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.applepiebase.RawDataBase
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.commands.WriteBundleCommand
import com.qualavik.mylittlepet.data.CookieInfo
import com.qualavik.mylittlepet.data.HeartReward
import com.qualavik.mylittlepet.data.HeartTable
import com.qualavik.mylittlepet.data.ItemDataBase
import com.qualavik.mylittlepet.data.MissionData
import com.qualavik.mylittlepet.data.PackageItemInfo
import com.qualavik.mylittlepet.data.RawDataItem
import com.qualavik.mylittlepet.data.RawDataPet
import com.qualavik.mylittlepet.data.ThemeData
import com.qualavik.mylittlepet.pet.ItemCategory
import com.qualavik.mylittlepet.pet.ItemInfo
import com.qualavik.mylittlepet.pet.ObjResManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Raw Data를 파싱하여 파일로 보관하는 정보.
 */
class RawData : RawDataBase() {
    /**
     * Pet catalog searched by objId through findPetData; the search is linear and the first match
     * wins if ids repeat.
     */
    var rawDataPets:Array<RawDataPet> = arrayOf()
    /**
     * Seconds since the epoch, taken from the sale data's "updateDate" or from the clock when that
     * is 0.
     */
    var rawDataPetsDate:Int = 0
    var rawDataItems:Array<RawDataItem> = arrayOf()
    var rawDataItemsDate:Int = 0
    var cookieInfos:Array<CookieInfo> = arrayOf()
    var heartTable:Array<HeartTable> = arrayOf()
    var heartRewards:Array<HeartReward> = arrayOf()
    var themes:Array<ThemeData> = arrayOf()
    /**
     * Milliseconds: the third slash token of packages.period multiplied by 1000.
     */
    var packagePeriod:Long = 0
    var packageInfos:Array<PackageItemInfo> = arrayOf()
    var missions:Array<MissionData> = arrayOf()
    /**
     * Mission data version; parseRawData loads missions only while this is 0 or below, and
     * updateMissionData accepts only a strictly higher value.
     */
    var roadVersion = 0

    /**
     * Comma-separated list that freeOfferWalls splits; it may be null when the sale data has no
     * "ads".
     */
    var ads: String? = null
    var heartReqInterval = 5000L
    var heartRewardRate = 2.0f      // 하트보상율
    var petChanceDuration:Long = 0  // 주머니기회. 0= 미사용, 양수값 = 기회 기다리는 시간 (msec)
    var petChanceEndDate:Long = 0
    var petChanceStartDate:Long = 0
    var cookieChanceDuration:Long= 0  // 상자기회. 0=미사용, 양수= 기회 기다리는 시간(msec)
    /**
     * Milliseconds, from the second token of ccInfo times 1000; 0 when cookie chance is off.
     */
    var cookieChanceInterval: Long = 0

    /**
     * Start and end in milliseconds from the sixth and seventh ccInfo tokens; they are written
     * only when ccInfo has at least seven tokens and otherwise keep their earlier values.
     */
    var cookieChanceEndDate:Long = 0
    var cookieChanceStartDate:Long = 0
    var cookieForSpin = 0   // 룰렛시 소모 쿠키 수
    /**
     * Slash-separated: parseChanceInfo treats token 0 as the on flag ("1"), token 2 as the
     * duration in seconds, and tokens 5 and 6 as the start and end in seconds.
     */
    var pcInfo:String = ""
    var ccInfo:String = ""
    var c2Info:String = ""
    var pc2Info:String = ""
    /**
     * The first slash token is the count that applyObservableData publishes as VIDEO_REWARD; with
     * the default "3/3" it is 3.
     */
    var mcInfo:String = DEF_MC_INFO
    /**
     * One slash token per index, read by canPetCafeAd; "Y" allows that index.
     */
    var petCafeAdView:String = ""
    var petCafeAdSeq:String = ""
    var petCafeType:String = ""
    /**
     * A token 0 of "N" turns video ads off in getCanVideoAd; token 3 gives videoAdCoolSeconds.
     */
    var videoAdView:String = ""
    var mainVideoAdView:String = ""
    var videoAds:String = ""
    var videoPerDay:Int = 0
    var gameAd:String = ""
    /**
     * Comma-separated pet ids; updateSaleInfo replaces it with the ids in the order they appear in
     * the sale data.
     */
    var petSequence:String = DEF_PET_SEQUENCE
    var petCafeAllowCnt:String = ""

    companion object {
        private const val DEF_PET_SEQUENCE = "1017,1019,1010,1006,1009,1005,1013,1011,1012,1004,2010,2002,1024,1023,1018,1022,1008,1016,2001,1015,1014,1021,1020,1007,1003"
        private const val DEF_MC_INFO = "3/3"
        /**
         * Created lazily and swapped only while the companion object's lock is held.
         */
        private var instance: RawData? = null
        /**
         * Registered once with DataBroker when the companion initializes, so videoReward can be
         * observed under "VIDEO_REWARD"; its value starts at 3 until applyObservableData runs.
         */
        private val dataProvider = SimpleDataProvider()
        private val videoReward = IntData(3)

        init {
            dataProvider.addData("VIDEO_REWARD", videoReward)
            DataBroker.addDataProvider(dataProvider)
        }

        /**
         * Creates an empty RawData on first access if replaceCurrent has not set one yet, so it
         * never returns null.
         */
        val current: RawData
            get() {
                synchronized(this) {
                    if (instance == null) {
                        instance = RawData()
                    }
                    return instance!!
                }
            }

        /**
         * Order matters: the new data is serialized and the write command is made before the
         * instance is swapped. The resource check and the reward update then run against the new
         * current.
         */
        fun replaceCurrent(newRawData: RawData) {
            val bundle = PersistentBundle()
            newRawData.saveRawDataToBundle(bundle)
            WriteBundleCommand(bundle, newRawData.getFilename(AppInstance.context, false)).execute()

            synchronized(this) { instance = newRawData }
            ObjResManager.checkNeedResUpdate()
            current.applyObservableData()
        }

        /**
         * Builds a new instance by saving the current one into a bundle under the lock and loading
         * it back. The load also calls applyObservableData, which schedules a reward update on the
         * copy's mcInfo.
         */
        fun copyCurrent(): RawData {
            val bundle = PersistentBundle()
            synchronized(this) {
                val rd = current
                rd.saveRawDataToBundle(bundle)
            }
            val newObj = RawData()
            newObj.loadRawDataFromBundle(bundle)
            return newObj
        }

        /**
         * For each dst pet or item whose objId also exists in src, copies its sale info. Entries
         * that exist only in dst stay unchanged, and entries only in src are ignored. Both dates
         * are taken from src in every case.
         */
        fun copySaleInfo(srcRawData: RawData, dstRawData: RawData) {
            synchronized(this) {
                for (petData in dstRawData.rawDataPets) {
                    val p = srcRawData.findPetData(petData.objId)
                    if (p != null) petData.updateSaleInfo(p)
                }
                dstRawData.rawDataPetsDate = srcRawData.rawDataPetsDate
                for (itemData in dstRawData.rawDataItems) {
                    val i = srcRawData.findItemData(itemData.objId)
                    if (i != null) itemData.updateSaleInfo(i)
                }
                dstRawData.rawDataItemsDate = srcRawData.rawDataItemsDate
            }
        }

        /**
         * Throws if the key is missing or an element is not a T; the load method's try block
         * catches both.
         */
        private inline fun <reified T : Any> readPersistentArray(bundle: PersistentBundle, key: String): Array<T> {
            return bundle.getPersistentArray(key)!!.map {
                it as T
            }.toTypedArray()
        }

        /**
         * Legacy layout: the count is stored under name + "_Count", and element n is built by
         * reflection with the (Bundle, String) constructor and the prefix name_n_, for example
         * "RDP_0_". A missing count reads as 0, which gives an empty array.
         */
        private inline fun <reified T : Any> readOldArray(bundle: Bundle, name: String): Array<T> {
            val cnt = bundle.getInt(name + "_Count")
            val ctor = T::class.java.getConstructor(Bundle::class.java, String::class.java)
            return (0 until cnt).map { n -> ctor.newInstance(bundle, name + "_" + n + "_") }.toTypedArray()
        }

        /**
         * JSONObject elements pass through unchanged. For any other T the public (JSONObject)
         * constructor is tried, and any failure falls back to JSONUtil.parseDataObject.
         * getJSONObject throws if an element is not an object.
         */
        private inline fun <reified T : Any> parseJsonArray(array: JSONArray): Array<T> {
            val list = mutableListOf<T>()
            for (n in 0 until array.length()) {
                val jobj = array.getJSONObject(n)
                if (T::class.java == JSONObject::class.java) {
                    list.add(jobj as T)
                } else {
                    try {
                        val ctor = T::class.java.getConstructor(JSONObject::class.java)
                        ctor.isAccessible = true
                        list.add(ctor.newInstance(jobj))
                    } catch (e:Throwable) {
                        list.add(JSONUtil.parseDataObject(T::class.java, jobj) as T)
                    }
                }
            }
            return list.toTypedArray()
        }

        /**
         * Same scheme as parseJsonArray, but each element is a string passed to a (String)
         * constructor, with JSONUtil.parseDataObject as the fallback.
         */
        private fun parsePackageItems(array: JSONArray): Array<PackageItemInfo> {
            val list = mutableListOf<PackageItemInfo>()
            for (n in 0 until array.length()) {
                val str = array.getString(n)
                try {
                    val ctor = PackageItemInfo::class.java.getConstructor(String::class.java)
                    ctor.isAccessible = true
                    list.add(ctor.newInstance(str) as PackageItemInfo)
                } catch (e:Throwable) {
                    list.add(JSONUtil.parseDataObject(PackageItemInfo::class.java, str) as PackageItemInfo)
                }
            }
            return list.toTypedArray()
        }
    }

    /**
     * "a,b" gives ["a","b"]; a null or empty ads value gives an empty array.
     */
    val freeOfferWalls: Array<String>
        get() = if (StringUtil.isEmpty(ads)) arrayOf<String>() else ads!!.split(",").toTypedArray()

    /**
     * Pets whose isStarting flag is set, kept in catalog order.
     */
    val startingPets: Array<RawDataPet>
        get() {
            return rawDataPets.filter { rd: RawDataPet -> rd.isStarting }.toTypedArray()
        }


    /**
     * Reports asset version 0 and no asset pref name or file name.
     */
    override val assetResVersion: Int
        get() {
            return 0
        }

    override val assetPrefName: String?
        get() {
            return null
        }

    override val assetFilename: String?
        get() {
            return null
        }

    /**
     * Returns with nothing changed if "pets" is absent. Only ids that match a known pet are
     * updated and added to the new sequence. For example, ids p1, x, p2 with x unknown give
     * "p1,p2". If none match, petSequence keeps its old value. ads is always overwritten, and
     * cookieInfos is replaced only when "cookies" is present.
     */
    fun updateSaleInfo(data: JSONObject) {
        val jsonArray = JSONUtil.getJsonArray(data, "pets") ?: return
        rawDataPetsDate = JSONUtil.getJsonInt(data, "updateDate", 0)
        // The time is converted to seconds so that it fits in an Int.
        if (rawDataPetsDate == 0) rawDataPetsDate = (System.currentTimeMillis()/1000).toInt()

        val pbuffer = StringBuffer()
        for (n in 0 until jsonArray.length()) {
            val jobj = JSONUtil.getJsonObject(jsonArray, n)!!
            val objId = JSONUtil.getJsonString(jobj, "id") ?: ""
            val petData = findPetData(objId)
            if (petData != null) {
                petData.updateSaleInfo(jobj)
                if (pbuffer.isNotEmpty()) pbuffer.append(',')
                pbuffer.append(objId)
            }
        }
        val pstr = pbuffer.toString()
        if (pstr.isNotEmpty()) petSequence = pbuffer.toString()
        ads = JSONUtil.getJsonString(data, "ads")

        JSONUtil.getJsonArray(data, "cookies")?.let {array ->
            cookieInfos = Array(array.length()) { n -> CookieInfo(JSONUtil.getJsonObject(array, n)!!) }
        }
    }

    /**
     * Same flow as updateSaleInfo for items, but it does not touch the sequence, ads or cookies;
     * unknown ids are skipped.
     */
    fun updateItemSaleInfo(data: JSONObject) {
        val jsonArray = JSONUtil.getJsonArray(data, "items") ?: return
        rawDataItemsDate = JSONUtil.getJsonInt(data, "updateDate", 0)
        if (rawDataItemsDate == 0) rawDataItemsDate = (System.currentTimeMillis()/1000).toInt()

        for (n in 0 until jsonArray.length()) {
            val jobj = JSONUtil.getJsonObject(jsonArray, n)!!
            val objId = JSONUtil.getJsonString(jobj, "id")
            val itemData = findItemData(objId ?: "")
            itemData?.updateSaleInfo(jobj)
        }
    }

    /**
     * Returns null for any resType other than "pet" or "item".
     */
    fun findRawData(resType: String, objId: String): ItemDataBase? {
        return if ("pet" == resType) findPetData(objId)
        else if ("item" == resType) findItemData(objId)
        else null
    }

    fun findPetData(petId: String): RawDataPet? {
        return rawDataPets.find { r -> r.objId == petId }
    }

    fun findItemData(objId: String): RawDataItem? {
        return rawDataItems.find { r -> r.objId == objId }
    }

    /**
     * The category comes from the item's uid; a null exceptTheme keeps items of every theme.
     */
    fun getItemInfos(itemCategory: ItemCategory, exceptTheme: String?): Array<RawDataItem> {
        return rawDataItems.filter {  r -> (
                ItemInfo.CREATOR.getItemCategoryFromUid(r.objId) == itemCategory) &&
                (exceptTheme == null || exceptTheme != r.theme)
        }.toTypedArray()
    }

    /**
     * Example: "1/60/300/0/0/100/200" gives a 300000 ms duration, a 100000 start and a 200000 end;
     * for ccInfo it also gives a 60000 ms interval. A first token other than "1" leaves the values
     * at 0. A "1" with too few tokens, or a non-numeric token, throws to the caller; the load
     * methods catch this.
     */
    fun parseChanceInfo() {
        // Raw Data 읽어서 pet Chance/Cookie Chance 결과 저장
        petChanceDuration = 0
        if (pcInfo.isNotEmpty()) {
            val pc = pcInfo.split("/")
            if ("1" != pc[0]) {
                petChanceDuration = 0
            } else {
                petChanceDuration = pc[2].toInt() * 1000L
                if (pc.size > 6) {
                    petChanceStartDate = pc[5].toLong()*1000
                    petChanceEndDate = pc[6].toLong()*1000
                }
            }
        }

        cookieChanceInterval = 0
        cookieChanceDuration = 0
        if (ccInfo.isNotEmpty()) {
            val cc = ccInfo.split("/")
            if ("1" != cc[0]) {
                cookieChanceInterval = 0
                cookieChanceDuration = 0
            } else {
                cookieChanceInterval = cc[1].toInt() * 1000L
                cookieChanceDuration = cc[2].toInt() * 1000L
                if (cc.size > 6) {
                    cookieChanceStartDate = cc[5].toLong()*1000
                    cookieChanceEndDate = cc[6].toLong()*1000
                }
            }
        }
    }
    /**
     * "dataVersion" is required, and getInt throws if it is missing. Each array is replaced only
     * when its key is present, so an absent key keeps the previous array.
     */
    override fun parseRawData(rawData: JSONObject) {
        currentDataVersion = rawData.getInt("dataVersion")

        heartReqInterval = JSONUtil.getJsonLong(rawData, "heartReqInterval", 5000)
        heartRewardRate = JSONUtil.getJsonFloat(rawData, "heartRewardRate", 2.0f)
        cookieForSpin = JSONUtil.getJsonInt(rawData, "cookieForSpin", 20)

        JSONUtil.getJsonArray(rawData, "pets")?.let {
            rawDataPets = parseJsonArray(it)
        }
        JSONUtil.getJsonArray(rawData, "items")?.let {
            rawDataItems = parseJsonArray(it)
        }
        JSONUtil.getJsonArray(rawData, "heartRewards")?.let {
            heartRewards = parseJsonArray(it)
        }
        JSONUtil.getJsonArray(rawData, "hearts")?.let {
            heartTable = parseJsonArray(it)
        }
        // Example: a period of "x/y/86400" gives packagePeriod 86400000; with fewer than three
        // tokens the old value stays.
        JSONUtil.getJsonObject(rawData, "packages")?.let {
            val period = JSONUtil.getJsonString(it, "period") ?: ""
            if (period.isNotEmpty()) {
                val tokens = period.split("/")
                if (tokens.size > 2)
                    packagePeriod = tokens[2].toLong()*1000
            }
            JSONUtil.getJsonArray(it, "items")?.let {
                packageInfos = parsePackageItems(it)
            }
        }
        // The whole JSON is passed to AchievementManager before the themes and setting strings are
        // read.
        AchievementManager.updateRawData(rawData)

        JSONUtil.getJsonArray(rawData, "themes")?.let {
            themes = parseJsonArray(it)
        }

        ccInfo = JSONUtil.getJsonString(rawData, "ccInfo") ?: ""
        pcInfo = JSONUtil.getJsonString(rawData, "pcInfo") ?: ""
        c2Info = JSONUtil.getJsonString(rawData, "c2Info") ?: ""
        pc2Info = JSONUtil.getJsonString(rawData, "pc2Info") ?: ""
        mcInfo = JSONUtil.getJsonString(rawData, "mcInfo") ?: DEF_MC_INFO
        // Must run after pcInfo and ccInfo are assigned, because it reads only those two fields.
        parseChanceInfo()


        petCafeAdView = JSONUtil.getJsonString(rawData, "petCafeAdView") ?: ""
        // Defaults to "5/7" when absent, while the bundle loaders default to "".
        petCafeAdSeq = JSONUtil.getJsonString(rawData, "petCafeAdSeq", "5/7") ?: ""
        petCafeType = JSONUtil.getJsonString(rawData, "petCafeType") ?: ""
        videoAdView = JSONUtil.getJsonString(rawData, "videoAdView") ?: ""
        mainVideoAdView = JSONUtil.getJsonString(rawData, "mainVideoAdView") ?: ""
        videoAds = JSONUtil.getJsonString(rawData, "videoAds") ?: ""
        videoPerDay = JSONUtil.getJsonInt(rawData, "videoPerDay", 10)
        gameAd = JSONUtil.getJsonString(rawData, "gameAd") ?: ""

        petCafeAllowCnt = JSONUtil.getJsonString(rawData, "petCafeAllowCnt", "3") ?: ""

        // Once updateMissionData has stored a positive roadVersion, the missions in the raw data
        // are ignored.
        if (roadVersion <= 0) {
            JSONUtil.getJsonArray(rawData, "missions")?.let {
                missions = parseJsonArray(it)
            }
        }
    }

    /**
     * Reads the legacy Bundle layout, where cookies are a Parcelable array and the other lists use
     * readOldArray. If any step throws, the version is reset to 0 and the pets are emptied, while
     * fields already read keep their new values. applyObservableData runs in either case.
     */
    override fun loadRawDataFromOldBundle(bundle: Bundle) {
        try {
            currentDataVersion = bundle.getInt("DV")
            rawDataPets = readOldArray(bundle, "RDP")
            rawDataPetsDate = bundle.getInt("rawDataPetsDate")
            ads = bundle.getString("ads")

            cookieInfos = bundle.getParcelableArray("cookies")?.run {
                if (isEmpty()) arrayOf<CookieInfo>() else map { m -> m as CookieInfo }.toTypedArray()
            } ?: arrayOf<CookieInfo>()

            rawDataItems = readOldArray(bundle, "RDI")
            rawDataItemsDate = bundle.getInt("rawDataItemsDate")
            heartRewards = readOldArray(bundle, "RDH")
            heartTable = readOldArray(bundle, "RHM")

            packagePeriod = bundle.getLong("packagePeriod")
            packageInfos = readOldArray(bundle, "RPI")
            heartReqInterval = bundle.getLong("heartReqInterval")
            heartRewardRate = bundle.getFloat("heartRewardRate", 2.0f)
            cookieForSpin = bundle.getInt("cookieForSpin", 20)
            themes = readOldArray(bundle, "THM")

            ccInfo = bundle.getString("ccInfo") ?: ""
            pcInfo = bundle.getString("pcInfo") ?: ""
            c2Info = bundle.getString("c2Info") ?: ""
            pc2Info = bundle.getString("pc2Info") ?: ""
            mcInfo = bundle.getString("mcInfo") ?: DEF_MC_INFO
            parseChanceInfo()
            petCafeAdView = bundle.getString("petCafeAdView") ?: ""
            petCafeAdSeq = bundle.getString("petCafeAdSeq") ?: ""
            petCafeType = bundle.getString("petCafeType") ?: ""

            videoAdView = bundle.getString("videoAdView") ?: ""
            mainVideoAdView = bundle.getString("mainVideoAdView") ?: ""
            videoAds = bundle.getString("videoAds") ?: ""
            videoPerDay = bundle.getInt("videoPerDay", 10)

            gameAd = bundle.getString("gameAd") ?: ""

            petSequence = bundle.getString("petSequence") ?: DEF_PET_SEQUENCE

            // Falls back to "3" when the key is absent.
            petCafeAllowCnt = bundle.getString("petCafeAllowCnt", "3")

            roadVersion = bundle.getInt("roadVersion", 0)
            missions = readOldArray(bundle, "MIS")
        } catch(e:Throwable) {
            currentDataVersion = 0
            rawDataPets = arrayOf()
        }
        applyObservableData()
    }

    /**
     * Reads the keys written by saveRawDataToBundle, with the same failure handling as the legacy
     * loader.
     */
    override fun loadRawDataFromBundle(bundle: PersistentBundle) {
        try {
            currentDataVersion = bundle.getInt("DV")
            rawDataPets = readPersistentArray(bundle, "RDP")
            rawDataPetsDate = bundle.getInt("rawDataPetsDate")
            ads = bundle.getString("ads")

            cookieInfos = readPersistentArray(bundle, "cookies")

            rawDataItems = readPersistentArray(bundle, "RDI")
            rawDataItemsDate = bundle.getInt("rawDataItemsDate")
            heartRewards = readPersistentArray(bundle, "RDH")
            heartTable = readPersistentArray(bundle, "RHM")

            packagePeriod = bundle.getLong("packagePeriod")
            packageInfos = readPersistentArray(bundle, "RPI")
            heartReqInterval = bundle.getLong("heartReqInterval")
            heartRewardRate = bundle.getFloat("heartRewardRate", 2.0f)
            cookieForSpin = bundle.getInt("cookieForSpin", 20)
            themes = readPersistentArray(bundle, "THM")

            ccInfo = bundle.getString("ccInfo") ?: ""
            pcInfo = bundle.getString("pcInfo") ?: ""
            c2Info = bundle.getString("c2Info") ?: ""
            pc2Info = bundle.getString("pc2Info") ?: ""
            mcInfo = bundle.getString("mcInfo") ?: DEF_MC_INFO
            parseChanceInfo()
            petCafeAdView = bundle.getString("petCafeAdView") ?: ""
            petCafeAdSeq = bundle.getString("petCafeAdSeq") ?: ""
            petCafeType = bundle.getString("petCafeType") ?: ""

            videoAdView = bundle.getString("videoAdView") ?: ""
            mainVideoAdView = bundle.getString("mainVideoAdView") ?: ""
            videoAds = bundle.getString("videoAds") ?: ""
            videoPerDay = bundle.getInt("videoPerDay", 10)

            gameAd = bundle.getString("gameAd") ?: ""
            petSequence = bundle.getString("petSequence") ?: DEF_PET_SEQUENCE
            // Unlike the legacy loader, an empty stored sequence is also replaced by the default.
            if (petSequence.isEmpty()) petSequence = DEF_PET_SEQUENCE
            petCafeAllowCnt = bundle.getString("petCafeAllowCnt", "3")

            roadVersion = bundle.getInt("roadVersion", 0)
            missions = readPersistentArray(bundle, "MIS")
        } catch(e:Throwable) {
            currentDataVersion = 0
            rawDataPets = arrayOf()
        }
        applyObservableData()
    }

    /**
     * Writes all persisted fields; the derived chance durations and dates are not stored, because
     * the loaders rebuild them from pcInfo and ccInfo.
     */
    override fun saveRawDataToBundle(bundle: PersistentBundle) {
        bundle.putInt("DV", currentDataVersion)

        bundle.putPersistentArray("RDP", rawDataPets)
        bundle.putString("ads", ads)

        bundle.putPersistentArray("cookies", cookieInfos)

        bundle.putInt("rawDataPetsDate", rawDataPetsDate)

        bundle.putInt("rawDataItemsDate", rawDataItemsDate)
        bundle.putPersistentArray("RDI", rawDataItems)
        bundle.putPersistentArray("RDH", heartRewards)
        bundle.putPersistentArray("RHM", heartTable)

        bundle.putLong("packagePeriod", packagePeriod)
        bundle.putPersistentArray("RPI", packageInfos)

        bundle.putLong("heartReqInterval", heartReqInterval)
        bundle.putFloat("heartRewardRate", heartRewardRate)
        bundle.putInt("cookieForSpin", cookieForSpin)
        bundle.putPersistentArray("THM", themes)

        bundle.putString("ccInfo", ccInfo)
        bundle.putString("pcInfo", pcInfo)
        bundle.putString("c2Info", c2Info)
        bundle.putString("pc2Info", pc2Info)
        bundle.putString("mcInfo", mcInfo)
        bundle.putString("petCafeAdView", petCafeAdView)
        bundle.putString("petCafeAdSeq", petCafeAdSeq)
        bundle.putString("petCafeType", petCafeType)

        bundle.putString("videoAdView", videoAdView)
        bundle.putString("mainVideoAdView", mainVideoAdView)

        bundle.putString("videoAds", videoAds)
        bundle.putInt("videoPerDay", videoPerDay)
        bundle.putString("gameAd", gameAd)
        bundle.putString("petSequence", petSequence)

        // Always written as false; neither loader here reads it.
        bundle.putBoolean("applyCOPPA", false)
        bundle.putString("petCafeAllowCnt", petCafeAllowCnt)

        bundle.putInt("roadVersion", roadVersion)
        bundle.putPersistentArray("MIS", missions)
    }

    /**
     * Legacy file "raw.dat" or current file "raw2.dat", both in the app's files directory;
     * replaceCurrent writes the current one.
     */
    override fun getFilename(context: Context, isOld: Boolean): String {
        return context.filesDir.toString() + if (isOld) "/raw.dat" else "/raw2.dat"
    }

    /**
     * Returns null for an unknown resType or id; otherwise returns the field of the item that
     * matches zipResType.
     */
    fun getResourceUrl(resType: String, objId: String, zipResType: ZipResType): String? {
        var itemData: ItemDataBase? = null
        if ("pet" == resType) itemData = findPetData(objId)
        else if ("item" == resType) itemData = findItemData(objId)

        return if (itemData == null) null else {
            when(zipResType) {
                ZipResType.Media -> itemData.zip
                ZipResType.Info -> itemData.info
                ZipResType.Scenario -> itemData.scenario
                ZipResType.Icon -> itemData.icon
            }
        }
    }

    /**
     * Example: "Y/1/2/60" gives 60; an empty string or fewer than four tokens gives 45. A
     * non-numeric fourth token throws.
     */
    val videoAdCoolSeconds: Int
        /**
         * 동영상 광고 시청 제한 시간 (초단위, default=45초)
         */
        get() {
            if (videoAdView.isEmpty()) return 45
            val tokens = videoAdView.split("/")
            return if (tokens.size < 4) 45 else tokens[3].toInt()
        }

    /**
     * Returns the first table whose heartType matches, or null.
     */
    fun getHeartTable(heartType: String): HeartTable? {
        return heartTable.find { t -> heartType == t.heartType }
    }

    /**
     * Maps the first letter of the grade to an offset from 'A': "A" gives 0 and "C" gives 2. An
     * unknown pet or an empty grade gives 0.
     */
    fun getPetGradeIndex(petId: String): Int {
        val petData = findPetData(petId)
        return if (petData == null) 0 else {
            val grade = petData.grade
            if (!StringUtil.isEmpty(grade)) grade[0].code - 'A'.code else 0
        }
    }

    /**
     * Acts on current, not on this instance: the edited copy goes through replaceCurrent and is
     * therefore written to file.
     */
    fun deleteMissionData() {
        val newRawData = copyCurrent()
        newRawData.roadVersion = 0
        newRawData.missions = arrayOf()
        replaceCurrent(newRawData)
    }

    /**
     * Changes this instance only. With roadVersion 3, an incoming 3 returns false and an incoming
     * 4 returns true. The version is raised even when "missions" is absent, in which case the old
     * missions stay.
     */
    fun updateMissionData(data: JSONObject): Boolean {
        val version = JSONUtil.getJsonInt(data, "roadVersion", 0)
        if (version <= 0) return false

        if (roadVersion >= version) return false

        roadVersion = version
        JSONUtil.getJsonArray(data, "missions")?.let {
            missions = parseJsonArray(it)
        }
        return true
    }

    /**
     * True when empty or when token 0 is anything but "N"; "N/..." gives false.
     */
    fun getCanVideoAd(): Boolean {
        return videoAdView.isEmpty() || !("N" == videoAdView.split("/")[0])
    }

    fun getCanMainVideoAd(): Boolean {
        return mainVideoAdView.isEmpty() || !("N" == mainVideoAdView.split("/")[0])
    }

    /**
     * True when the string is empty or the index is past the last token. With "Y/N", index 0 gives
     * true and index 1 gives false. A negative index throws and is caught, which also gives true.
     */
    fun canPetCafeAd(index: Int): Boolean {
        if (petCafeAdView.isEmpty()) return true
        val tokens = petCafeAdView.split("/")
        if (index >= tokens.size) return true

        return try {
            "Y" == tokens[index]
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * The third slash token picks the animation for 200, 300, 400, 500, 600 or 1000; any other
     * amount, or fewer than three tokens, gives the default. A non-numeric token throws.
     */
    val cookieChanceRewardAnimResId: Int
        /**
         * 쿠키기회시 animation resource id 반환
         */
        get() {
            if (c2Info.isEmpty())
                return R.drawable.anim_cookie_chance

            val tokens = c2Info.split("/")
            return if (tokens.size < 3)
                R.drawable.anim_cookie_chance
            else {
                when (tokens[2].toInt()) {
                    200 -> R.drawable.anim_cookie_chance_200
                    300 -> R.drawable.anim_cookie_chance_300
                    400 -> R.drawable.anim_cookie_chance_400
                    500 -> R.drawable.anim_cookie_chance_500
                    600 -> R.drawable.anim_cookie_chance_600
                    1000 -> R.drawable.anim_cookie_chance_1000
                    else -> R.drawable.anim_cookie_chance
                }
            }
        }

    /**
     * Deferred through a zero-delay DelayCommand, so the value is published after the caller
     * returns. With mcInfo "5/3" the value becomes 5; if parsing fails, the previous value stays.
     */
    private fun applyObservableData() {
        DelayCommand(0)
            .listener {
                try {
                    val count = mcInfo.split("/")[0].toInt() // 보상발생횟수
                    videoReward.setValue(count)
                } catch (e:Throwable) {}
            }
            .execute()
    }
}

/*
 * Models one popup notice, built from Intent extras, from a JSON object, or as a built-in helper
 * notice by the no-argument constructor, and carried as a Parcelable or stored through the
 * Persistent DataWriter/DataReader pair. Intent and JSON timestamps arrive in seconds and are kept
 * in milliseconds so they compare directly with System.currentTimeMillis. Callers set the two
 * block fields after display, and the availability checks combine them with the show window to
 * decide whether the popup may appear. Every behavior first checks whether noticeUid equals
 * HELPER_UID, which swaps in resource strings and a service start in place of the stored data.
 */
package com.qualavik.mylittlepet.data

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.AppUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.MyTime
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.ui.home.PetService
import com.qualavik.mylittlepet.ui.noti.NotiListActivity
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity
import org.json.JSONObject

class NotiPopupData : Parcelable, Persistent {

    var noticeUid:String = ""            // 노티 uid
        private set
    var type:String = ""                 // 타입
        private set
    var title:String = ""
        private set
    private var rawMessage:String = ""    // 메시지 내용
    /**
     * For the helper uid this returns the localized usage-access description and ignores
     * rawMessage; any other notice returns rawMessage unchanged.
     */
    val message:String
        get() {
            return if( HELPER_UID == noticeUid ) AppInstance.getString(R.string.setting_item_usage_access_desc)
            else rawMessage
        }
    var imageUrl:String = ""             // 메시지 표시 이미지
        private set
    var target:String = ""
        private set
    var url:String = ""
        private set
    var beginDate:Long = 0      // 게시 시작일
        private set
    var endDate:Long = 0        // 게시 종료일
        private set
    var showBeginDate:Long = 0
        private set
    var showEndDate:Long = 0
        private set
    var regDate:Long = 0
        private set

    /**
     * Millisecond timestamp, where 0 means no block; a nonzero value hides a non-helper notice for
     * the rest of that calendar day, as judged by MyTime.isSameDay.
     */
    var blockShowDate:Long = 0      // 이날 방문이력이 있으면 안보여줌
    /**
     * When true, isAvailable returns false for every non-helper notice, whatever its show window.
     */
    var blockForever:Boolean = false      // 본적있으면 다시 노출 안함

    /**
     * The uid comes from the "feedUid" extra, not "noticeUid" as in JSON. Missing strings become
     * "" and missing longs 0; dates turn seconds into milliseconds, e.g. 1600000000 becomes
     * 1600000000000. A missing showEndDate stays 0, so isExpired is true and isAvailable false.
     */
    constructor(intent: Intent) {
        noticeUid = intent.getStringExtra("feedUid") ?: ""
        type =  intent.getStringExtra("type") ?: ""
        title = intent.getStringExtra("title") ?: ""
        rawMessage = intent.getStringExtra("message") ?: ""
        imageUrl = intent.getStringExtra("imageUrl") ?: ""
        target = intent.getStringExtra("target") ?: ""
        url = intent.getStringExtra("url") ?: ""
        beginDate = intent.getLongExtra("beginDate", 0)*1000
        endDate = intent.getLongExtra("endDate", 0)*1000
        showBeginDate = intent.getLongExtra("showBeginDate", 0)*1000
        showEndDate = intent.getLongExtra("showEndDate", 0)*1000
        regDate = intent.getLongExtra("regDate", 0)*1000
        blockShowDate = 0
        blockForever = false
    }

    /**
     * Same seconds-to-milliseconds scaling as the Intent constructor; the !! throws if
     * JSONUtil.getJsonString hands back null instead of the "" default.
     */
    constructor(jsonObject: JSONObject) {
        noticeUid   = JSONUtil.getJsonString(jsonObject, "noticeUid", "")!!
        type        = JSONUtil.getJsonString(jsonObject, "type", "")!!
        title       = JSONUtil.getJsonString(jsonObject, "title", "")!!
        rawMessage  = JSONUtil.getJsonString(jsonObject, "message", "")!!
        imageUrl    = JSONUtil.getJsonString(jsonObject, "imageUrl", "")!!
        target      = JSONUtil.getJsonString(jsonObject, "target", "")!!
        url         = JSONUtil.getJsonString(jsonObject, "url", "")!!
        beginDate   = 1000*JSONUtil.getJsonLong(jsonObject, "beginDate", 0L)
        endDate     = 1000*JSONUtil.getJsonLong(jsonObject, "endDate", 0L)
        showBeginDate   = 1000*JSONUtil.getJsonLong(jsonObject, "showBeginDate", 0L)
        showEndDate     = 1000*JSONUtil.getJsonLong(jsonObject, "showEndDate", 0L)
        regDate         = 1000*JSONUtil.getJsonLong(jsonObject, "regDate", 0L)
        blockShowDate = 0
        blockForever = false
    }

    /**
     * Builds the helper notice. The -1 dates mean no date: isExpired treats a showEndDate of -1 as
     * never expiring, and isAvailable and executeLink branch on the uid before they read the dates
     * or url.
     */
    constructor() {
        noticeUid = HELPER_UID
        type = "N"
        title = ""
        rawMessage = ""
        imageUrl = "res:/2131231616"
        target = "3"
        url = noticeUid
        beginDate = -1
        endDate = -1
        showBeginDate = -1
        showEndDate = -1
        regDate = -1
        blockShowDate = 0
        blockForever = false
    }

    override fun deserialize(reader: DataReader) {
    }

    /**
     * The leading int is the version that writeToParcel writes; it is read only to skip it. Reads
     * must follow writeToParcel's order exactly, and blockForever comes back from the 1/0 int.
     */
    constructor(parcel: Parcel) {
        parcel.readInt()
        noticeUid = parcel.readString() ?: ""
        type = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        rawMessage = parcel.readString() ?: ""
        imageUrl = parcel.readString() ?: ""
        target = parcel.readString() ?: ""
        url = parcel.readString() ?: ""

        beginDate = parcel.readLong()
        endDate = parcel.readLong()
        showBeginDate = parcel.readLong()
        showEndDate = parcel.readLong()
        regDate = parcel.readLong()
        blockShowDate = parcel.readLong()
        blockForever = parcel.readInt() == 1
    }

    /**
     * Mirrors serialize field for field; the leading version int is skipped, and readBool pairs
     * with writeBool.
     */
    constructor(reader: DataReader) {
        reader.readInt()
        noticeUid = reader.readString() ?: ""
        type = reader.readString() ?: ""
        title = reader.readString() ?: ""
        rawMessage = reader.readString() ?: ""
        imageUrl = reader.readString() ?: ""
        target = reader.readString() ?: ""
        url = reader.readString() ?: ""

        beginDate = reader.readLong()
        endDate = reader.readLong()
        showBeginDate = reader.readLong()
        showEndDate = reader.readLong()
        regDate = reader.readLong()
        blockShowDate = reader.readLong()
        blockForever = reader.readBool()
    }

    /**
     * Layout is the version int 1, seven strings, six longs and a boolean; any change must be
     * repeated in the DataReader constructor. The fourth string is the message getter's value.
     */
    override fun serialize(writer:DataWriter) {
        val CURRENT_VER = 1
        writer.writeInt(CURRENT_VER)
        writer.writeString(noticeUid)
        writer.writeString(type)
        writer.writeString(title)
        writer.writeString(message)
        writer.writeString(imageUrl)
        writer.writeString(target)
        writer.writeString(url)
        writer.writeLong(beginDate)
        writer.writeLong(endDate)
        writer.writeLong(showBeginDate)
        writer.writeLong(showEndDate)
        writer.writeLong(regDate)
        writer.writeLong(blockShowDate)
        writer.writeBool(blockForever)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Same field order as serialize, except that the boolean is written as an int 1 or 0 for the
     * Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val CURRENT_VER = 1
        dest.writeInt(CURRENT_VER)
        dest.writeString(noticeUid)
        dest.writeString(type)
        dest.writeString(title)
        dest.writeString(message)
        dest.writeString(imageUrl)
        dest.writeString(target)
        dest.writeString(url)
        dest.writeLong(beginDate)
        dest.writeLong(endDate)
        dest.writeLong(showBeginDate)
        dest.writeLong(showEndDate)
        dest.writeLong(regDate)
        dest.writeLong(blockShowDate)
        dest.writeInt(if(blockForever) 1 else 0)
    }

    /**
     * A showEndDate of -1 never expires. Otherwise the notice expires once the current time is
     * strictly past showEndDate, so an end date of 0 is expired at any current time.
     */
    fun isExpired(): Boolean {
        if( showEndDate == -1L ) return false
        return (System.currentTimeMillis() > showEndDate)
    }

    fun isAvailable(): Boolean {
        // The helper is hidden once usage access is on. Otherwise it shows at most once per
        // calendar day, based on the "last.helper.date" preference, which this class only reads.
        if( HELPER_UID == noticeUid ) {
            if (AppUtil.checkUsageStatOn(AppInstance.context)) return false
            // 하루에 한번만 체크
            val lastHelperChecked = PrefUtil.getConfigLong("last.helper.date", 0)
            return !MyTime.isSameDay(lastHelperChecked, System.currentTimeMillis())
        }
        val now = System.currentTimeMillis()
        // Both block fields are checked before the show window, so a blocked notice stays hidden
        // even inside its window.
        if( blockForever ) return false
        if( blockShowDate != 0L ) {
            if( MyTime.isSameDay(now, blockShowDate) ) return false
        }
        // The window is inclusive at both ends: with showBeginDate 1000 and showEndDate 5000, a
        // now of 1000 or 5000 is available and 5001 is not.
        return if( now < showBeginDate ) false
            else if( now > showEndDate ) false
            else true
    }

    /**
     * Priority is helper service, then a non-empty url, then target "2" (pet park), then the
     * notice list. The helper's url "helper" never reaches executeUrl because the helper branch
     * returns first.
     */
    fun executeLink(context: Context) {
        if( HELPER_UID == noticeUid ) {
            PetService.startService(context, "pet.action.start.helper");
            return
        }
        if( url.length > 0 ) {
            AppUtil.executeUrl(context, url)
        } else if( "2".equals(target) ) {
            // 펫파크
            val intent = Intent(context, PetParkActivity::class.java)
            context.startActivity(intent)
        } else {
            val intent = Intent(context, NotiListActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * The helper notice gets its own shortcut label; every other notice shares the generic one.
     */
    fun getLinkButtonName(): String {
        return if( HELPER_UID == noticeUid )  AppInstance.context.getString(R.string.noti_ui_link_shortcut_helper)
        else AppInstance.getString(R.string.noti_ui_link_shortcut)
    }

    /**
     * Only the helper has detail text; other notices return an empty string.
     */
    fun getDetailDesc(): String {
        return if( HELPER_UID == noticeUid ) AppInstance.getString(R.string.noti_ui_helper_desc)
        else ""
    }

    companion object CREATOR : Parcelable.Creator<NotiPopupData> {
        /**
         * Sentinel uid that the no-argument constructor assigns and that every helper branch
         * compares against; getHELPER_UID exposes it outside the class.
         */
        private val HELPER_UID = "helper"

        override fun createFromParcel(parcel: Parcel): NotiPopupData {
            return NotiPopupData(parcel)
        }

        override fun newArray(size: Int): Array<NotiPopupData?> {
            return arrayOfNulls(size)
        }

        fun getHELPER_UID(): String {
            return HELPER_UID
        }
    }

}

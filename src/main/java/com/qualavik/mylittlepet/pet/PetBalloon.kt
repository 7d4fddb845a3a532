/*
 * Holds one pet speech balloon's settings: type, text, duration, delay, percent, target action
 * ids, mode list and hour ranges. It can be built from direct arguments, a JSON object, a
 * DataReader stream or a Parcel. The stream and Parcel forms read eight values in the same order
 * that serialize and writeToParcel write them, so all four methods must change together.
 * isDataBalloon, showTime and hideTime are never written out; every constructor recomputes or
 * zeroes them. The mode and time-range methods let callers decide whether a balloon fits the
 * current mode and hour.
 */
package com.qualavik.mylittlepet.pet

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.data.DataTagObject
import com.qualavik.mylittlepet.data.MString
import org.json.JSONObject

class PetBalloon: DataTagObject,Parcelable, Persistent {
    enum class BalloonType {
        None,
        General,
        Noti
    }

    /**
     * Named CREATOR so it serves as the Parcelable.Creator that Android looks up, and it also
     * holds the TAG_GUIDE constant.
     */
    companion object CREATOR : Parcelable.Creator<PetBalloon> {
        const val TAG_GUIDE = 1
        override fun createFromParcel(parcel: Parcel): PetBalloon {
            return PetBalloon(parcel)
        }

        override fun newArray(size: Int): Array<PetBalloon?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * These lateinit fields are assigned by every constructor, so they are initialised before any
     * method can read them.
     */
    lateinit var balloonType : BalloonType
    lateinit var balloonText : MString
    var duration : Long = 0L
    var percent : Float = 0f
    lateinit var actionIds : String
    lateinit var modes : String
    lateinit var timeRanges : String
    var delay : Long = 0
    var isDataBalloon : Boolean = false
    /**
     * showTime and hideTime are runtime-only: every constructor sets them to 0, and neither
     * serialize nor writeToParcel stores them.
     */
    var showTime = 0L
    var hideTime = 0L

    /**
     * Fields not passed in get empty defaults: percent 0 and empty action, mode and time-range
     * strings, so no mode or hour constraint applies.
     */
    constructor(balloonType: BalloonType, text: String, duration : Long, delay : Long) {
        this.balloonType = balloonType
        this.balloonText = MString(text)
        this.duration = duration
        this.delay = delay
        this.isDataBalloon = checkDataBallon(text)
        percent = 0f
        actionIds = ""
        modes = ""
        timeRanges = ""
        showTime = 0L
        hideTime = 0L
    }

    constructor(balloonType: BalloonType, text: String, duration : Long, delay : Long, tag : Int, data : Any) {
        this.balloonType = balloonType
        this.balloonText = MString(text)
        this.duration = duration
        this.delay = delay
        setTag(tag)
        this.setData(data)
        this.isDataBalloon = checkDataBallon(text)
        percent = 0f
        actionIds = ""
        modes = ""
        timeRanges = ""
        showTime = 0L
        hideTime = 0L
    }

    constructor(info: JSONObject) {
        // A stored ordinal outside 0..2 makes values() throw, and the catch falls back to General.
        // Because 0 is the passed default, a missing key selects None instead.
        balloonType = try {
            BalloonType.values()[JSONUtil.getJsonInt(info, "balloonType", 0)]
        } catch(e : Throwable) {
            BalloonType.General
        }
        this.balloonText = MString(info, "balloon")
        isDataBalloon = checkDataBallon(balloonText.toString())
        this.duration = JSONUtil.getJsonLong(info, "balloonDuration", 0)
        this.delay = JSONUtil.getJsonLong(info, "balloonDelay", 0)
        percent = JSONUtil.getJsonFloat(info, "balloonPercent", 0f)
        actionIds = JSONUtil.getJsonString(info, "targetActions", "")!!
        modes = JSONUtil.getJsonString(info,"balloonModes","")!!
        timeRanges = JSONUtil.getJsonString(info, "balloonTimes", "")!!
        showTime = 0L
        hideTime = 0L
    }

    //  data serialize
    constructor(reader: DataReader) {
        balloonType = try {
            BalloonType.values()[reader.readInt()]
        } catch(e : Throwable) {
            BalloonType.General
        }
        // A null or absent text becomes empty text, so toString and checkDataBallon below always
        // have a value to work on.
        balloonText = reader.readPersistent() as MString? ?: MString("")
        duration = reader.readLong()
        percent = reader.readFloat()
        actionIds = reader.readString() ?: ""
        modes = reader.readString() ?: ""
        timeRanges = reader.readString() ?: ""
        delay = reader.readLong()
        isDataBalloon = checkDataBallon(balloonText.toString())
        showTime = 0L
        hideTime = 0L
    }

    /**
     * Writes only the eight persisted values. isDataBalloon is rebuilt from the text on load, and
     * the show and hide times start again at 0.
     */
    override fun serialize(writer: DataWriter) {
        writer.writeInt(balloonType.ordinal)
        writer.writePersistent(balloonText)
        writer.writeLong(duration)
        writer.writeFloat(percent)
        writer.writeString(actionIds)
        writer.writeString(modes)
        writer.writeString(timeRanges)
        writer.writeLong(delay)
    }

    override fun deserialize(reader: DataReader) {
        // 이미 생성자에서 처리 완료
    }

    override fun toString(): String {
        return StringBuffer("BalloonType : ").append(balloonType.toString())
            .append(", Text : ").append(balloonText)
            .append(", Duration : ").append(duration)
            .append(", Delay : ").append(delay)
            .append(", Actions : ").append(actionIds)
            .append(", Modes : ").append(modes)
            .append(", TimeRanges : ").append(timeRanges).toString()
    }


    /**
     * A case-sensitive prefix test on the raw text. For example, "[DATA_WEATHER] rain" gives true,
     * but " [DATA_WEATHER]" with a leading space or "[data_news" gives false.
     */
    private fun checkDataBallon(text : String) : Boolean {
        if( text.startsWith("[DATA_NEWS") ) return true
        if( text.startsWith("[DATA_WEATHER")) return true
        if( text.startsWith("[DATA_PET")) return true
        if( text.startsWith("[DATA_HELP")) return true
        if( text.startsWith("[DATA_FORTUNE")) return true
        if( text.startsWith("[DATA_SAYING")) return true
        return false
    }

    // parcelable
    constructor(parcel: Parcel) : super() {
        balloonType = try {
            BalloonType.values()[parcel.readInt()]
        } catch(e : Throwable) {
            BalloonType.General
        }
        balloonText = parcel.readParcelable<MString?>(MString::class.java.classLoader) ?: MString("")
        duration = parcel.readLong()
        percent = parcel.readFloat()
        actionIds = parcel.readString() ?: ""
        modes = parcel.readString() ?: ""
        timeRanges = parcel.readString() ?: ""
        delay = parcel.readLong()
        isDataBalloon = checkDataBallon(balloonText.toString())
        showTime = 0L
        hideTime = 0L
    }

    /**
     * An empty mode list gives false here, even though isDefaultApplyModes treats empty as the
     * default. Callers therefore need to check that case separately.
     */
    fun canApplyMode(mode : String): Boolean {
        if( modes.isNotEmpty() && StringUtil.containsString(modes, mode, 0) ) return true
        return false
    }

    /**
     * timeRanges is a comma list of "start-end" or single hours, e.g. "22-2,9". If end < start, 24
     * is added to end, so "22-2" covers 22..26. Then hour 1 matches because 1+24=25 lies in range,
     * hour 23 matches directly, and hour 3 fails. "9" matches only hour 9. An empty list always
     * applies. Parts are parsed with toInt without trimming, so "9 - 12" or a trailing comma
     * throws NumberFormatException.
     */
    fun canApplyTimeRanges(hour : Int) : Boolean {
        if( timeRanges.isEmpty() ) return true
        val strList = timeRanges.split(",")
        val strLen = strList.size
        for( i in 0 until strLen ) {
            val itemList = strList[i].split("-")
            val startHour : Int = itemList[0].toInt()
            var endHour = if( itemList.size > 1 ) itemList[1].toInt() else startHour
            if( startHour <= endHour ) {
            } else {
                endHour += 24
            }
            // The second test catches hours after midnight in a range that wraps past midnight, by
            // shifting the hour into the 24..47 band.
            if( (startHour <= hour && hour <= endHour) || (startHour <= hour + 24 && hour + 24 <= endHour) ) {
                return true
            }
        }
        return false
    }

    fun hasModesConstraints() : Boolean {
        return (modes.isNotEmpty())
    }

    fun hasTimeRangesConstraints() : Boolean {
        return (timeRanges.isNotEmpty())
    }

    /**
     * The literal "all" counts as no restriction, just like an empty string.
     */
    fun isDefaultApplyModes() : Boolean {
        return modes.isEmpty() || modes == "all"
    }

    fun isDefaultApplyTimeRanges() : Boolean {
        return timeRanges.isEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(balloonType.ordinal)
        dest.writeParcelable(balloonText, flags)
        dest.writeLong(duration)
        dest.writeFloat(percent)
        dest.writeString(actionIds)
        dest.writeString(modes)
        dest.writeString(timeRanges)
        dest.writeLong(delay)
    }

    /**
     * Both times are 0 unless a caller sets them, giving 0. If only showTime has been set, the
     * result is negative.
     */
    fun getShowDuration(): Long {
        return hideTime - showTime
    }

}

/*
 * ScenarioAction describes one scenario step for a pet: the action ids or category to play, where
 * to place it, how long it lasts, speech balloons, display scale, an optional sound and some extra
 * string settings. It can be built from a JSON definition, from a DataReader stream or from an
 * Android Parcel. serialize and writeToParcel write the fields in the exact order that the
 * matching constructors read them, so any field change must be made in both places. Each
 * constructor runs checkScale after reading the scale, and the effective duration is computed on
 * every read of the duration getter.
 */
package com.qualavik.mylittlepet.pet

import android.graphics.Point
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger
import com.qualavik.appframework.util.StringUtil
import org.json.JSONException
import org.json.JSONObject

class ScenarioAction : Parcelable, Persistent {
    var actionIds = arrayOf<String>()
    var category = ""
    var positionMode: PositionMode = PositionMode.Random // 액션 표시 좌표 모드
    var position: Point? = null  // 절대/상대좌표 사용시 위치 정보
    var targetItemType: String? = null
    /**
     * Fixed duration, used only when durationRange is empty; it is the value that gets persisted,
     * not the computed duration.
     */
    var _duration: Long = 0
    /**
     * Never null; an absent or empty balloon list is stored as an empty array.
     */
    var balloons = arrayOf<PetBalloon>()
    var scaleX = 1f                 // 표시 크기
    var scaleY = 1f
    var sound : String? = null      // 연결된 사운드 이름
    var soundDelay : Long = 0L      // 액션 시작부터 사운드 재생까지 일정 시간이 경과된 후 재생된다.

    var stateAction = ""
    /**
     * Either "N" or "N-M"; "300-800" gives 300 + AppInstance.getRandomInt(500) on each read, while
     * "500" gives 500 + AppInstance.getRandomInt(0).
     */
    var durationRange = ""          // _duration 대신 적용할 시간 범위
    var uiCmd = ""
    var direction = ""

    // durationRange가 지정된 경우, duration은 그때마다 다른값이 될 수 있다
    val duration : Long get() {
        // A non-numeric part makes toLong throw NumberFormatException here, on read rather than at
        // construction.
        if( durationRange.isNotEmpty() ) {
            durationRange.split("-").let {
                val v = it[0].toLong()
                val vv = if( it.size == 1 ) v else it[1].toLong()
                return v + AppInstance.getRandomInt((vv-v).toInt())
            }
        }
        return _duration
    }

    constructor(data: JSONObject) {
        // "actionId" takes priority and "actionNo" is read only when it is missing or empty; both
        // hold a comma-separated id list.
        var sArray = JSONUtil.getJsonString(data, "actionId", "")!!
        if( sArray.isEmpty() )
            sArray = JSONUtil.getJsonString(data, "actionNo", "")!!
        actionIds = if( StringUtil.isEmpty(sArray) ) arrayOf() else sArray.split(",").toTypedArray()
        category = JSONUtil.getJsonString(data, "category", "")!!
        // A step must name at least one action id or a category, otherwise the JSON is rejected.
        if( actionIds.isEmpty() && category.isEmpty() )
            throw JSONException("Invalid JSON Format!!")
        positionMode = try {
            // JSON posMode is 1-based: posMode 1 maps to ordinal 0, and the default resolves to
            // Random; an out-of-range value throws on indexing and falls back to Random.
            PositionMode.values()[(JSONUtil.getJsonInt(data, "posMode",
                PositionMode.Random.ordinal + 1
            ) - 1)]
        } catch(t: Throwable) {
            PositionMode.Random
        }
        position = JSONUtil.getJsonPoint(data, "pos", null)
        // ObjBase and ScreenBase place the action relative to a point, so "pos" is mandatory for
        // them; the other modes may leave position null.
        if( (positionMode == PositionMode.ObjBase || positionMode == PositionMode.ScreenBase) && position == null)
            throw JSONException("Invalid JSON Format!!")

        targetItemType = JSONUtil.getJsonString(data, "targetType")
        _duration = JSONUtil.getJsonLong(data, "duration", 0L)

        val ja = JSONUtil.getJsonArray(data, "balloons")
        if( ja == null || ja.length() == 0 ) {
            balloons = arrayOf()
        } else {
            ja.length().let { len ->
                val list = ArrayList<PetBalloon>()
                // Each balloon object is first passed to a PetBalloon constructor that takes a
                // JSONObject; if that fails for any reason, JSONUtil.parseDataObject builds it
                // instead.
                for (i in 0 until len) {
                    val obj = ja.getJSONObject(i)
                    if( PetBalloon::class.java as Class<*> == JSONObject::class.java )
                        list.add(obj as PetBalloon)
                    else {
                        try {
                            PetBalloon::class.java.getConstructor(JSONObject::class.java).let {
                                it.isAccessible = true
                                val balloon = it.newInstance(obj)
                                list.add(balloon)
                            }
                        } catch(t: Throwable) {
                            list.add(JSONUtil.parseDataObject(PetBalloon::class.java, obj) as PetBalloon)
                        }
                    }
                }
                balloons = list.toTypedArray()
            }
        }
        scaleX = JSONUtil.getJsonFloat(data, "scaleX", 1f)
        scaleY = JSONUtil.getJsonFloat(data, "scaleY", 1f)
        // Runs after both scales are read so that both are validated together.
        checkScale()
        sound = JSONUtil.getJsonString(data, "sound", null)
        soundDelay = JSONUtil.getJsonLong(data, "soundDelay", 0L)

        stateAction = JSONUtil.getJsonString(data, "stateAction", "")!!
        durationRange = JSONUtil.getJsonString(data, "durationRange", "")!!
        uiCmd = JSONUtil.getJsonString(data, "uiCmd", "")!!
        direction = JSONUtil.getJsonString(data, "direction", "")!!
    }

    constructor(reader: DataReader) {
        // The version number is read and discarded; every field below is read unconditionally in
        // the order serialize writes it.
        reader.readInt()            // version
        val actionInfo = reader.readString() ?: ""
        actionIds = if( StringUtil.isEmpty(actionInfo) ) arrayOf() else actionInfo.split(",").toTypedArray()
        category = reader.readString() ?: ""
        positionMode = try {
            PositionMode.values()[reader.readInt()]
        } catch(t: Throwable) {
            PositionMode.Random
        }
        // A flag byte of 0 means no position was written and no coordinates follow.
        if( reader.readByte() == 0.toByte() ) {
            position = null
        } else {
            position = Point().apply {
                x = reader.readInt()
                y = reader.readInt()
            }
        }
        targetItemType = reader.readString()
        _duration = reader.readLong()
        // readPersistentArray must consume the count-plus-objects block that serialize writes; a
        // null result becomes an empty array.
        balloons = reader.readPersistentArray()?.let { Array(it.size) { i->it[i] as PetBalloon} } ?: arrayOf()
        scaleX = reader.readFloat()
        scaleY = reader.readFloat()
        checkScale()
        sound = reader.readString()
        soundDelay = reader.readLong()
        stateAction = reader.readString() ?: ""
        durationRange = reader.readString() ?: ""
        uiCmd = reader.readString() ?: ""
        direction = reader.readString() ?: ""
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(2)          // version
        // toString joins actionIds with commas, so the reader restores the list by splitting on
        // ','.
        writer.writeString(toString())
        writer.writeString(category)
        writer.writeInt(positionMode.ordinal)
        // A flag byte comes before the coordinates so that a null position round-trips as null.
        position.let {
            if( it == null )
                writer.writeByte(0)
            else {
                writer.writeByte(1)
                writer.writeInt(it.x)
                writer.writeInt(it.y)
            }
        }
        writer.writeString(targetItemType)
        writer.writeLong(_duration)
        writer.writeInt(balloons.size)
        for( b in balloons) {
            writer.writePersistent(b)
        }
        writer.writeFloat(scaleX)
        writer.writeFloat(scaleY)
        writer.writeString(sound)
        writer.writeLong(soundDelay)
        writer.writeString(stateAction)
        writer.writeString(durationRange)
        writer.writeString(uiCmd)
        writer.writeString(direction)
    }

    override fun deserialize(reader: DataReader) {
    }

    private fun checkScale() {
        // Scales must lie within 0 to 10 inclusive; a value such as 12 or -0.5 makes construction
        // fail.
        if( scaleX < 0f || scaleX > 10f || scaleY < 0f || scaleY > 10f ) {
            if( Logger.canLog )
                Logger.writeLog("Scale Error!!")
            // 잘못된 크기 값이면 의도적으로 예외를 발생시킨다
            val i = 10/0
            if( Logger.canLog )
                Logger.writeLog(""+i)
        }
    }

    constructor(parcel: Parcel) {
        var version : String? = null
        val readData = parcel.readString()
        val actionInfo: String?
        if( readData != null && readData.startsWith("v") ) {
            actionInfo = parcel.readString()
            version = readData
        } else
            actionInfo = readData
        // actionInfo is non-null in the else branch because StringUtil.isEmpty has already handled
        // null or empty.
        actionIds = if( StringUtil.isEmpty(actionInfo) ) arrayOf() else
            actionInfo!!.split(",").toTypedArray()
        category = parcel.readString() ?: ""
        positionMode = try {
            PositionMode.values()[parcel.readInt()]
        } catch(t: Throwable) {
            PositionMode.Random
        }
        if( parcel.readByte() == 0.toByte() ) {
            position = null
        } else {
            position = Point().apply {
                x = parcel.readInt()
                y = parcel.readInt()
            }
        }
        targetItemType = parcel.readString()
        _duration = parcel.readLong()
        val count = parcel.readInt()
        // writeToParcel writes the typed array only when count > 0, so it is read only in that
        // case to keep the parcel position in step.
        if( count > 0 ) {
            // readTypedArray fills an existing array whose length must match the written one, so
            // the array is sized from count.
            val tempArray = arrayOfNulls<PetBalloon>(count)
            parcel.readTypedArray(tempArray, PetBalloon.CREATOR)
            balloons = ArrayList<PetBalloon>(count).let { l->
                for( i in 0 until count )
                    l.add(tempArray[i]!!)
                l.toTypedArray()
            }
        } else {
            balloons = arrayOf()
        }
        scaleX = parcel.readFloat()
        scaleY = parcel.readFloat()
        checkScale()
        sound = parcel.readString()
        soundDelay = parcel.readLong()
        // Only tagged data carries stateAction; durationRange is present only from "v2" onward, so
        // "v1" reads stateAction and skips durationRange.
        if( version != null ) {
            stateAction = parcel.readString() ?: ""
            // substring(1) drops the leading "v", so "v2" yields 2.
            durationRange = version.substring(1).toInt().let {
                if( it < 2 ) "" else (parcel.readString() ?: "")
            }
        } else {
            stateAction = ""
            durationRange = ""
        }
        // uiCmd and direction are read whether or not a version tag was present.
        uiCmd = parcel.readString() ?: ""
        direction = parcel.readString() ?: ""
    }

    /**
     * The comma-joined form doubles as the action list payload for both serialize and
     * writeToParcel; an empty actionIds gives "".
     */
    override fun toString() : String {
        val s = StringBuffer().let {
            val len = actionIds.size
            for( i in 0 until len ) {
                if( i != 0 )
                    it.append(',')
                it.append(actionIds[i])
            }
            it.toString()
        }
        return s
    }

    /**
     * Builds a readable dump of the step, resolving each action id to its name through the given
     * ObjResource.
     */
    fun getDetails(resource: ObjResource) : String {
        val it = StringBuilder().let {
            it.append("actionIds-")
            if( actionIds.isNotEmpty() ) {
                for (i in actionIds.indices) {
                    // Each id must parse as an Int and exist in the resource; otherwise toInt or
                    // the !! throws.
                    val action = resource.getObjActionById(actionIds[i].toInt())!!
                    if (i > 0)
                        it.append(',')
                    it.append(actionIds[i])
                    it.append('(')
                    it.append(action.name)
                    it.append(')')
                }
            }
            it.append(", category-")
            it.append(category)
            it.append(", posMode-")
            it.append(positionMode.ordinal.toString() + "(" + positionMode.toString() + ")")
            it.append(", scale-")
            it.append(scaleX.toString() + "x" + scaleY)
            it.append(", duration-")
            // This calls the duration getter, so with a durationRange the value shown may differ
            // on each call.
            it.append(duration)
            it.append(", range-")
            it.append(durationRange)
            it.append(", sound-")
            it.append(sound)
            it.append(", balloons-[")
            if( balloons.isNotEmpty() ) {
                for (i in balloons.indices) {
                    it.append("\n--[")
                    it.append(i)
                    it.append("] ")
                    it.append(balloons[i].toString())
                }
            }
            it.append("], stateAction-")
            it.append(stateAction)
            it.append(", uiCmd-")
            it.append(uiCmd)
            it.append(", direction-")
            it.append(direction)
        }
        return it.toString()
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writing the "v2" tag first lets the Parcel constructor tell this layout apart from data
        // without a tag, and it makes that constructor read durationRange.
        dest.writeString("v2")        // version
        dest.writeString(toString())
        dest.writeString(category)
        dest.writeInt(positionMode.ordinal)
        position.let {
            if( it == null )
                dest.writeByte(0)
            else {
                dest.writeByte(1)
                dest.writeInt(it.x)
                dest.writeInt(it.y)
            }
        }
        dest.writeString(targetItemType)
        dest.writeLong(_duration)
        val count = balloons.size
        dest.writeInt(count)
        // Matches the count > 0 check in the Parcel constructor; with no balloons, only the zero
        // count is written.
        if( count > 0 )
            dest.writeTypedArray(balloons, 0)
        dest.writeFloat(scaleX)
        dest.writeFloat(scaleY)
        dest.writeString(sound)
        dest.writeLong(soundDelay)
        dest.writeString(stateAction)
        dest.writeString(durationRange)
        dest.writeString(uiCmd)
        dest.writeString(direction)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion object CREATOR exposes it as the static CREATOR field that Android's
     * Parcelable mechanism looks up.
     */
    companion object CREATOR : Parcelable.Creator<ScenarioAction> {
        override fun createFromParcel(parcel: Parcel): ScenarioAction {
            return ScenarioAction(parcel)
        }

        override fun newArray(size: Int): Array<ScenarioAction?> {
            return arrayOfNulls(size)
        }
    }
}

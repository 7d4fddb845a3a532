/*
 * Holds one animation frame's duration, image file, position mode and point, alpha, scale,
 * rotation and pivot. A frame can be built from a JSON object, from a DataReader via Persistent,
 * or from a Parcel. Both binary forms share one field order, serialize with the DataReader
 * constructor and writeToParcel with the Parcel constructor. In them, the nullable position and
 * pivot each follow a presence byte, so writer and reader must be changed together. Every
 * constructor passes the scales through checkScale, so no frame is created with a scale below 0 or
 * above 10.
 */
package com.qualavik.mylittlepet.pet

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.Logger

import org.json.JSONException
import org.json.JSONObject

// 애니메이션 한프레임 정보
class ActionFrame : Parcelable, Persistent {
    var duration = 0L       // 지속 시간(밀리초)
    var filename = ""       // 리소스 파일명
    var positionMode = PositionMode.ObjBase     // 위치 모드
    var position : PointF? = null           // 위치
    var alpha : Float = 0f                  // 투명도 (0~1.0)
    var scaleX = 0f                         // X축 스케일
    var scaleY = 0f                         // Y축 스케일
    var rotateAngle = 0f                    // 회전값 (Degree)
    var pivot : PointF? = null              // 회전시키려 할때의 중심점
    var resKey = ""                         // 리소스 캐시용 키
    var usePattern = false          // Pattern Drawable 쓸때 true로 설정함

    // json으로 부터 읽어들여 생성
    @Throws(JSONException::class)
    constructor(objId:String, data : JSONObject, defaultDuration: Long) {
        // duration 이 지정되어있을때만 설정 (없으면 default 사용)
        duration = JSONUtil.getJsonLong(data, "duration", defaultDuration)
        // filename, alpha and rotate are read with throwing getters, so a JSON frame missing any
        // of them fails with JSONException; the other keys have defaults.
        filename = data.getString("filename")
        positionMode = try {
            // JSON posMode is 1-based: posMode 1 gives values()[0]. A missing key, 0 or a
            // too-large value throws, and the catch falls back to ObjBase.
            PositionMode.values()[data.getInt("posMode") - 1]
        }
        catch (tr:Throwable) { PositionMode.ObjBase }

        // Without a "pos" key the position is (0, 0), so JSON frames always have a non-null
        // position.
        position = JSONUtil.getJsonPointF(data, "pos", PointF(0f, 0f))
        alpha = data.getDouble("alpha").toFloat()

        // 파일에는 scale, scaleX, scaleY 값중 하나만 값을 가지고 있으므로, 읽어들일때 가능하면 한번에 읽어들이게끔 처리
        if( data.has("scale") ) {
            val scale = JSONUtil.getJsonFloat( data, "scale", 1.0f)
            scaleX = scale
            scaleY  = scale
        }
        else {
            scaleX = JSONUtil.getJsonFloat(data, "scaleX", 1f)
            scaleY = JSONUtil.getJsonFloat(data, "scaleY", 1f)
        }
        checkScale()

        rotateAngle = data.getDouble("rotate").toFloat()
        // Without a "pivot" key it defaults to (0.5, 0.5).
        pivot = JSONUtil.getJsonPointF(data, "pivot", PointF(0.5f, 0.5f))
        // The cache key joins object id and file name with no separator, e.g. "cat" + "idle.png"
        // gives "catidle.png".
        resKey = objId + filename
        // Only the exact string "1" enables the pattern; a missing key or any other value leaves
        // it false.
        usePattern = ("1" == JSONUtil.getJsonString(data, "pattern", null))
    }

    /**
     * Either axis below 0 or above 10 triggers an integer division by zero, so the
     * ArithmeticException leaves the calling constructor and no frame is returned. Values of
     * exactly 0 and 10 pass.
     */
    private fun checkScale()  {
        if( (scaleX < 0 || scaleX > 10) ||    // 10배 이상 혹은 마이너스 나오는 경우가 정상? 일반적으로는 없음. 값이 이상한 경우
            (scaleY < 0 || scaleY > 10)) {
            if (Logger.canLog) {
                Logger.writeLog("Scale Error!!")
            }
            // 의도적으로 예외를 발생시킴
            val zero = 0
            val error = 10/zero
            if (Logger.canLog) {
                Logger.writeLog(""+error)
            }
        }
    }

    // Pertistent 에서 읽어들여 생성
    constructor(reader: DataReader) {
        duration = reader.readLong()
        filename = reader.readString() ?: ""
        positionMode = try {
            // The binary form stores the 0-based ordinal written by serialize, unlike the 1-based
            // JSON posMode; an unknown ordinal falls back to ObjBase.
            PositionMode.values()[reader.readInt()]
        }
        catch (tr:Throwable) { PositionMode.ObjBase }

        // A byte of 1 means two floats follow; any other byte means no position was written.
        if( reader.readByte() == 1.toByte() ) {
            position = PointF()
            position?.x = reader.readFloat()
            position?.y = reader.readFloat()
        }
        else {
            position = null
        }

        alpha = reader.readFloat()
        scaleX = reader.readFloat()
        scaleY = reader.readFloat()
        // checkScale runs between the scale reads and the rotation read; it reads nothing, so the
        // stream order is unchanged.
        checkScale()

        rotateAngle = reader.readFloat()
        if( reader.readByte() == 1.toByte() ) {
            pivot = PointF()
            pivot?.x = reader.readFloat()
            pivot?.y = reader.readFloat()
        }
        else
            pivot = null
        resKey = reader.readString() ?: ""
        // usePattern is stored as an Int, not a byte, so it takes four bytes in this format.
        usePattern = reader.readInt() == 1
    }

    override fun serialize(writer: DataWriter) {
        writer.writeLong(duration)
        writer.writeString(filename)
        // Writes the ordinal, so reordering PositionMode changes how frames that are already
        // stored decode.
        writer.writeInt( positionMode.ordinal)
        // The 0/1 presence byte must come before the coordinates, because the reader constructor
        // reads it to decide whether two floats follow.
        if( position == null ) {
            writer.writeByte(0.toByte() )
        }
        else {
            writer.writeByte(1.toByte() )
            writer.writeFloat(position!!.x)
            writer.writeFloat(position!!.y)
        }

        writer.writeFloat(alpha)
        writer.writeFloat(scaleX)
        writer.writeFloat(scaleY)
        writer.writeFloat(rotateAngle)
        if( pivot == null ) {
            writer.writeByte(0.toByte() )
        }
        else {
            writer.writeByte(1.toByte() )
            writer.writeFloat(pivot!!.x)
            writer.writeFloat(pivot!!.y)
        }
        // resKey is written as stored rather than rebuilt from an object id, since the binary
        // constructors have no objId.
        writer.writeString(resKey)
        writer.writeInt( if(usePattern) 1 else 0)
    }

    // Persistent에서 복원하려 읽을때 deserialize 해야 할 떄 사용
    override fun deserialize(reader: DataReader) {
    }

    // Parcel 정의
    constructor(parcel: Parcel) {
        // Reads fields in the same order writeToParcel writes them; any change to one must be
        // mirrored in the other.
        duration = parcel.readLong()
        filename = parcel.readString() ?: ""
        positionMode = try {
            PositionMode.values()[parcel.readInt()]
        }
        catch (tr:Throwable) { PositionMode.ObjBase }

        if( parcel.readByte() == 1.toByte() ) {
            position = PointF()
            position?.x = parcel.readFloat()
            position?.y = parcel.readFloat()
        }
        else {
            position = null
        }

        alpha = parcel.readFloat()
        scaleX = parcel.readFloat()
        scaleY = parcel.readFloat()
        checkScale()

        rotateAngle = parcel.readFloat()
        if( parcel.readByte() == 1.toByte() ) {
            pivot = PointF()
            pivot?.x = parcel.readFloat()
            pivot?.y = parcel.readFloat()
        }
        else
            pivot = null
        resKey = parcel.readString() ?: ""
        usePattern = parcel.readInt() == 1
    }

    /**
     * Writes the same field layout as serialize, only into a Parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(duration)
        dest.writeString(filename)
        dest.writeInt( positionMode.ordinal)
        if( position == null ) {
            dest.writeByte(0.toByte() )
        }
        else {
            dest.writeByte(1.toByte() )
            dest.writeFloat(position!!.x)
            dest.writeFloat(position!!.y)
        }

        dest.writeFloat(alpha)
        dest.writeFloat(scaleX)
        dest.writeFloat(scaleY)
        dest.writeFloat(rotateAngle)
        if( pivot == null ) {
            dest.writeByte(0.toByte() )
        }
        else {
            dest.writeByte(1.toByte() )
            dest.writeFloat(pivot!!.x)
            dest.writeFloat(pivot!!.y)
        }

        dest.writeString(resKey)
        dest.writeInt( if(usePattern) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable requires a static CREATOR field, and a companion object named CREATOR provides
     * it.
     */
    companion object CREATOR : Parcelable.Creator<ActionFrame> {
        override fun createFromParcel(parcel: Parcel): ActionFrame {
            return ActionFrame(parcel)
        }

        override fun newArray(size: Int): Array<ActionFrame?> {
            return arrayOfNulls(size)
        }
    }

}

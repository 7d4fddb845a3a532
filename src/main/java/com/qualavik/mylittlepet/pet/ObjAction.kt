/*
 * Models one pet action: its name, id, type, category, repeat settings, a main sequence of
 * ActionFrame objects and optional named sub-sequences. An instance is built from a JSON
 * definition, from an Android Parcel or from a DataReader. It is written back by writeToParcel and
 * serialize, and each writer must emit fields in exactly the order its matching constructor reads
 * them. Enums travel as ordinals, while JSON indexes are 1-based and shifted down by one. Callers
 * then choose frames by sub-sequence name, falling back to the main frames.
 */
package com.qualavik.mylittlepet.pet

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.data.MString
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both Parcelable for Android transport and Persistent for the app framework's storage.
 */
class ObjAction : Parcelable, Persistent {
    enum class ActionType {
        Hidden,
        General
    }

    enum class AnimationType {
        None,
        Breathing
    }

    var name : MString
    var actionId : Int
    var actionType : ActionType
    var category : String
    var repeatCount : Int
    var returnFrame : Int
    var actionData : String
    var frames : Array<ActionFrame>
    var subFrames : Array<String>?
    var subFrameMap : HashMap<String, Array<ActionFrame>>?
    var defaultFrameDuration : Long
    var animationType : AnimationType
    var defaultFrameIndex : Int

    constructor(parcel: Parcel) {
        name = parcel.readParcelable(MString::class.java.classLoader)!!
        actionId = parcel.readInt()

        try {
            // An ordinal outside the enum (for example 5) throws out of values() and is caught,
            // leaving Hidden.
            actionType = ActionType.values()[parcel.readInt()]
        } catch(e: Throwable) {
            actionType = ActionType.Hidden
        }

        category = parcel.readString() ?: ""
        repeatCount = parcel.readInt()
        returnFrame = parcel.readInt()
        actionData = parcel.readString() ?: ""
        // The count comes first, and the typed array follows only when it is positive, mirroring
        // writeToParcel; a null element would make the !! throw.
        var framesLen = parcel.readInt()
        if(framesLen > 0) {
            val frArray = arrayOfNulls<ActionFrame>(framesLen)
            parcel.readTypedArray(frArray, ActionFrame.CREATOR)
            frames = frArray.map { it!! }.toTypedArray()
        } else {
            frames = arrayOf()
        }

        subFrames = null
        subFrameMap = null
        // The same variable is reused for the number of sub-sequence names.
        framesLen = parcel.readInt()
        if(framesLen > 0) {
            val subFrm = arrayOfNulls<String>(framesLen)
            parcel.readStringArray(subFrm)
            subFrames = subFrm.map { it!! }.toTypedArray()
        }
        defaultFrameDuration = parcel.readLong()
        try {
            animationType = AnimationType.values()[parcel.readInt()]
        } catch(e: Throwable) {
            animationType = AnimationType.None
        }

        // Each map entry arrives as key, frame count, then the typed array, in the order
        // writeToParcel emits them.
        val frameMapSize = parcel.readInt()
        if(frameMapSize > 0) {
            subFrameMap = HashMap<String, Array<ActionFrame>>()

            for(n in 0..frameMapSize - 1) {
                val key = parcel.readString() ?: ""
                val size = parcel.readInt()
                val frArray = arrayOfNulls<ActionFrame>(size)
                parcel.readTypedArray(frArray, ActionFrame.CREATOR)

                subFrameMap!![key] = frArray.map { it!! }.toTypedArray()
            }
        }
        defaultFrameIndex =parcel.readInt()
    }

    @Throws(JSONException::class)
    constructor(objId: String, data: JSONObject) {
        actionId = data.getInt("actionId")

        try {
            // JSON "type" is 1-based: the default 1 gives Hidden and 2 gives General. 0 or 3 index
            // outside values() and fall back to Hidden.
            actionType = ActionType.values()[JSONUtil.getJsonInt(data, "type", 1) - 1]
        } catch(e: Throwable) {
            actionType = ActionType.Hidden
        }

        name = MString(data, "name")
        category = JSONUtil.getJsonString(data, "category", "")!!
        repeatCount = JSONUtil.getJsonInt(data, "repeat", 0)
        // Converts a 1-based frame number to an index, so the default 1 becomes 0.
        returnFrame = JSONUtil.getJsonInt(data, "repeatFrame", 1) - 1
        actionData = JSONUtil.getJsonString(data, "actionData", "")!!
        // Read before the frames so it can be passed into every ActionFrame constructor.
        defaultFrameDuration = JSONUtil.getJsonLong(data, "frameDuration", 0)

        val frameArr = data.getJSONArray("frames")
        val count = frameArr.length()
        var frameList = ArrayList<ActionFrame>()
        for(n in 0..count-1) {
            val fr = ActionFrame(objId, frameArr.getJSONObject(n), defaultFrameDuration)
            frameList.add(fr)
        }

        frames = frameList.toTypedArray()
        subFrames = null
        subFrameMap = null

        // Sub-sequence names are comma-separated, and each one needs its own array under
        // "frames_<name>". For example, "walk,run" loads "frames_walk" and "frames_run". The split
        // does not trim, so "walk, run" looks for "frames_ run", and a missing array makes the !!
        // on the next line throw.
        val subFrStr = JSONUtil.getJsonString(data, "subFrames")
        if(!StringUtil.isEmpty(subFrStr)) {
            subFrames = subFrStr!!.split(",").toTypedArray()
            subFrameMap = HashMap<String, Array<ActionFrame>>()
            for(i in 0..subFrames!!.size-1) {
                val subFrData = JSONUtil.getJsonArray(data, "frames_${subFrames!!.get(i)}")!!
                val cnt = subFrData.length()

                frameList = ArrayList()
                for(n in 0..cnt-1) {
                    val fr = ActionFrame(objId, subFrData.getJSONObject(n), defaultFrameDuration)
                    frameList.add(fr)
                }

                subFrameMap?.set(subFrames!![i], frameList.toTypedArray())
            }
        }

        try {
            // Also 1-based: the default 1 gives None and 2 gives Breathing; other values fall back
            // to None.
            animationType = AnimationType.values()[JSONUtil.getJsonInt(data, "animationType", 1) - 1]
        } catch(e: Throwable) {
            animationType = AnimationType.None
        }

        // 1-based in JSON, so "defaultFrame" 1 becomes index 0.
        defaultFrameIndex =  JSONUtil.getJsonInt(data, "defaultFrame", 1) - 1
    }

    @Throws(Exception::class)
    constructor(reader: DataReader) {
        // A null persistent value becomes an empty MString.
        name = reader.readPersistent() as MString? ?: MString("")
        actionId = reader.readInt()

        try {
            actionType = ActionType.values()[reader.readInt()]
        } catch(e: Throwable) {
            actionType = ActionType.Hidden
        }

        category = reader.readString() ?: ""
        repeatCount = reader.readInt()
        returnFrame = reader.readInt()
        actionData = reader.readString() ?: ""

        val frameArray = reader.readPersistentArray()
        frames = frameArray?.map { it as ActionFrame }?.toTypedArray() ?: arrayOf()

        subFrames = null
        subFrameMap = null

        // Unlike the other constructors, this leaves subFrames as an empty array rather than null
        // when nothing was stored.
        subFrames = reader.readStringArray() ?: arrayOf()
        defaultFrameDuration = reader.readLong()

        try {
            animationType = AnimationType.values()[reader.readInt()]
        } catch(e: Throwable) {
            animationType = AnimationType.None
        }

        // A count of 0 leaves subFrameMap null, which makes getSubActionFrames return the main
        // frames.
        val frameMapSize = reader.readInt()

        if(frameMapSize > 0) {
            subFrameMap = HashMap<String, Array<ActionFrame>>()

            for (n in 0..frameMapSize - 1) {
                val key = reader.readString() ?: ""
                val frArray = reader.readPersistentArray()
                subFrameMap!![key] = frArray?.map { it as ActionFrame }?.toTypedArray() ?: arrayOf()
            }
        }

        defaultFrameIndex =  reader.readInt()
    }

    /**
     * The field order here must match the DataReader constructor step for step.
     */
    override fun serialize(writer: DataWriter) {
        writer.writePersistent(name)
        writer.writeInt(actionId)
        writer.writeInt(actionType.ordinal)
        writer.writeString(category)
        writer.writeInt(repeatCount)
        writer.writeInt(returnFrame)
        writer.writeString(actionData)

        writer.writeInt(frames.size)
        for(fr in frames)
            writer.writePersistent(fr)

        writer.writeStringArray(subFrames)
        writer.writeLong(defaultFrameDuration)
        writer.writeInt(animationType.ordinal)

        // A null map is written as count 0, so reading it back restores null.
        if(subFrameMap != null) {
            writer.writeInt(subFrameMap!!.size)

            for (key in subFrameMap!!.keys) {
                val subFrames = subFrameMap!![key]

                writer.writeString(key)
                writer.writeInt(subFrames!!.size)

                for (subFr in subFrames) {
                    writer.writePersistent(subFr)
                }
            }
        } else {
            writer.writeInt(0)
        }

        writer.writeInt(defaultFrameIndex)
    }

    /**
     * The match is delegated to StringUtil.containsString on the stored category, starting at
     * position 0.
     */
    fun isCategory(category: String): Boolean
    {
        return StringUtil.containsString(this.category, category, 0)
    }

    fun hasSubFrames(subFrameName: String): Boolean
    {
        return subFrameMap?.containsKey(subFrameName) ?: false
    }

    /**
     * Returns the main frames when there is no map, when the name is null or empty, or when the
     * name is not a key. For example, "run" with only "walk" mapped yields frames.
     */
    fun getSubActionFrames(subFrameName: String?): Array<ActionFrame>
    {
        if(subFrameMap == null)
            return frames

        if(StringUtil.isEmpty(subFrameName))
            return frames

        return subFrameMap?.get(subFrameName) ?: frames
    }

    /**
     * Reads actionData as a number, so "30" gives 30f. An empty or non-numeric string gives 50f.
     */
    fun getActionSpeed() : Float {
        try {
            return actionData.toFloat()
        } catch(e: Exception) {
            return 50f
        }
    }

    /**
     * Frames and sub-sequences are left out, which keeps log output short.
     */
    override fun toString(): String {
        val sb = StringBuffer("id : ")
        sb.append(actionId).append(", name : ").append(name).append(", category : ")
                .append(category).append(", repeat : ").append(repeatCount)
                .append(", data : ").append(actionData)

        return sb.toString()
    }

    /**
     * The field order here must match the Parcel constructor step for step.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(name, flags)
        dest.writeInt(actionId)
        dest.writeInt(actionType.ordinal)
        dest.writeString(category)
        dest.writeInt(repeatCount)
        dest.writeInt(returnFrame)
        dest.writeString(actionData)

        var size = frames.size
        dest.writeInt(size)
        // The typed array is skipped when empty because the reader only reads it for a positive
        // count.
        if(size > 0)
            dest.writeTypedArray(frames, 0)

        // A null subFrames is written as size 0, and the reader then leaves it null.
        size = subFrames?.size ?: 0
        dest.writeInt(size)
        if(size > 0)
            dest.writeStringArray(subFrames)

        dest.writeLong(defaultFrameDuration)
        dest.writeInt(animationType.ordinal)

        if(subFrameMap != null) {
            dest.writeInt(subFrameMap!!.size)
            for (key in subFrameMap!!.keys) {
                val subFrames = subFrameMap!![key]

                dest.writeString(key)
                // The size goes before the array so the reader can allocate an array of the right
                // length for readTypedArray.
                dest.writeInt(subFrames!!.size)
                dest.writeTypedArray(subFrames, 0)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeInt(defaultFrameIndex)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun deserialize(reader: DataReader) {
    }

    /**
     * Android locates this CREATOR to rebuild instances and arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ObjAction> {
        override fun createFromParcel(parcel: Parcel): ObjAction {
            return ObjAction(parcel)
        }

        override fun newArray(size: Int): Array<ObjAction?> {
            return arrayOfNulls(size)
        }
    }
}

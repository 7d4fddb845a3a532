/*
 * Holds one progress record with a stage, type, goal, state, goal targets and version, parsed from
 * a slash-separated string or restored from a DataReader stream or an Android Parcel. The string
 * constructor treats an empty string as "not activated" and leaves every field at its default.
 * Stage drives the status checks: above zero means started, -1 means completed. The stream and
 * Parcel formats each have a fixed field order, shared by their writer and their reading
 * constructor.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

class RoadProc : Parcelable, Persistent {
    var isActivated = false
    var type = ""
    var stage = 0
    var goal: String
    var state: String
    var goalTargets: String
    var version = 0

    // data: stage/type/goal/state[/goalTargets[/version]]
    constructor(data: String) {
        // Any non-empty string counts as activated; the first four fields must exist, and stage
        // (and version when present) must parse as Int, or the split indexing or toInt throws.
        isActivated = data.isNotEmpty()
        if(isActivated) {
            val sp = data.split("/")
            stage = sp[0].toInt()
            type = sp[1]
            goal = sp[2]
            state = sp[3]
            goalTargets = if(sp.size > 4) sp[4] else ""
            // A missing version field gives -1, while an empty input string leaves version at 0;
            // for example "2/walk/g/s" yields stage 2, type "walk", goalTargets "" and version -1.
            version = if(sp.size > 5) sp[5].toInt() else -1
        } else {
            stage = 0
            type = ""
            goal = ""
            state = ""
            goalTargets = ""

            version = 0
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is RoadProc) return false
        // Only stage, goal and state are compared; type, goalTargets, version and activation do
        // not affect equality.
        return  (other.stage == stage &&
                 other.goal == goal && other.state == state)
    }

    val isStarted: Boolean
        get() = stage > 0

    /**
     * Because isStarted needs stage > 0, a completed record (stage -1) does not report as started.
     */
    val isCompleted: Boolean
        get() = stage == -1

    constructor(p: Parcel) {
        stage = p.readInt()
        goal = p.readString() ?: ""
        state = p.readString() ?: ""
        goalTargets = p.readString() ?: ""

        version = p.readInt()
    }

    /**
     * Reads fields in exactly the order serialize writes them, so changing only one side misaligns
     * the stream.
     */
    constructor(reader: DataReader) {
        version = reader.readInt()
        stage = reader.readInt()
        goal = reader.readString() ?: ""
        state = reader.readString() ?: ""
        goalTargets = reader.readString() ?: ""
        type = reader.readString() ?: ""
        isActivated = reader.readBool()
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(version)
        writer.writeInt(stage)
        writer.writeString(goal)
        writer.writeString(state)
        writer.writeString(goalTargets)

        writer.writeString(type)
        writer.writeBool(isActivated)
    }

    /**
     * Must match the Parcel constructor's read order: stage, goal, state, goalTargets, version.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(stage)
        dest.writeString(goal)
        dest.writeString(state)

        dest.writeString(goalTargets)
        dest.writeInt(version)
    }

    override fun describeContents(): Int = 0

    override fun deserialize(reader: DataReader) {

    }

    companion object CREATOR : Parcelable.Creator<RoadProc> {
        override fun createFromParcel(parcel: Parcel) = RoadProc(parcel)

        override fun newArray(size: Int): Array<RoadProc?> = arrayOfNulls(size)
    }

}

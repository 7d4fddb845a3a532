/*
 * Base for content descriptions: adds a desc text to the UserInfoBase fields and leaves targetType
 * to subclasses. desc comes from JSON, a Parcel or a DataReader and becomes an empty string when
 * missing. serialize and writeToParcel write it after the base fields, the order in which the
 * Parcel and DataReader constructors read it back.
 */
package com.qualavik.mylittlepet.pet

import android.os.Parcel
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.data.UserInfoBase
import org.json.JSONObject

/**
 * 컨텐츠정보(Background, Scenario, Action 등)의 부모 Object
 */
abstract class ObjInfo : UserInfoBase {
    var desc = ""

    constructor(data : JSONObject) : super(data) {
        this.desc = JSONUtil.getJsonString(data, "desc") ?: ""
    }

    constructor(parcel: Parcel) : super(parcel) {
        this.desc = parcel.readString() ?: ""
    }

    constructor(reader: DataReader) : super(reader) {
        this.desc = reader.readString() ?: ""
    }

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        writer.writeString(desc)
    }

    override fun deserialize(reader: DataReader) {
        super.deserialize(reader)
    }

    override fun idName(): String {
        return "objId"
    }
    abstract fun targetType(): String

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(desc)
    }
}

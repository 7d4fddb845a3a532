/*
 * Holds a pet's species and gender on top of the base ObjInfo fields, built from JSON, a Parcel or
 * a DataReader. Each constructor lets the base class read its part first, then reads species
 * before gender. A missing or null value becomes an empty string.
 */
package com.qualavik.mylittlepet.pet

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Pet 클래스 처리용 데이터 클래스.
 */
class PetInfo : ObjInfo {
    var species: String = ""
    var gender: String = ""

    @Throws(JSONException::class)
    constructor(data: JSONObject) : super(data) {
        this.species = JSONUtil.getJsonString(data, "species") ?: ""
        this.gender = JSONUtil.getJsonString(data, "gender") ?: ""
    }

    constructor(parcelIn: Parcel) : super(parcelIn) {
        this.species = parcelIn.readString() ?: ""
        this.gender = parcelIn.readString() ?: ""
    }

    /**
     * Reads species then gender after the base fields, the same order serialize writes them.
     */
    constructor(reader: DataReader) : super(reader) {
        this.species = reader.readString() ?: ""
        this.gender = reader.readString() ?: ""
    }

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        writer.writeString(species)
        writer.writeString(gender)
    }

    override fun deserialize(reader: DataReader) {
        super.deserialize(reader)
    }

    /**
     * Gives the species as the target type, which is an empty string when no species was read.
     */
    override fun targetType(): String {
        return species
    }

    /**
     * Writes species before gender, the order the Parcel constructor reads them back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)

        dest.writeString(species)
        dest.writeString(gender)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PetInfo> {
        override fun createFromParcel(parcel: Parcel): PetInfo {
            return PetInfo(parcel)
        }

        override fun newArray(size: Int): Array<PetInfo?> {
            return arrayOfNulls(size)
        }

        /**
         * Compares the id as an exact string against three fixed ids, so any other value gives
         * false.
         */
        fun isChick(petId: String): Boolean {
            return "2011" == petId || "2012" == petId || "2013" == petId
        }
    }
}

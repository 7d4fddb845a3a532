/*
 * Collects a text log under a key in a StringBuffer that callers grow with the append overloads
 * and reset with clear. It writes the key and then the log text to both a Parcel and a DataWriter,
 * and the matching constructors read the two strings back in that order, using an empty string for
 * a missing one.
 */
package com.qualavik.mylittlepet.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

class Problem(var key : String, log : String) : Parcelable, Persistent {

	constructor(parcel : Parcel) : this(parcel.readString() ?: "", parcel.readString() ?: "")
	constructor(reader : DataReader) : this(reader.readString() ?: "", reader.readString() ?: "")

    override fun deserialize(reader : DataReader) {
    }

    override fun serialize(writer: DataWriter) {
        writer.writeString(key)
        writer.writeString(log.toString())
    }

    /**
     * Initialized from the constructor argument, so a restored Problem starts with its saved text.
     */
    var log = StringBuffer(log)
    fun getLog() : String   {
        return log.toString()
    }

    /**
     * A null argument appends the text "null", as StringBuffer does.
     */
    fun append(log : String?)   {
        this.log.append(log)
    }

    fun append(log : Int)   {
        this.log.append(log)
    }

    fun append(log : Float)   {
        this.log.append(log)
    }

    fun append(log : Char)   {
        this.log.append(log)
    }

    fun clear(log : String) {
        this.log = StringBuffer(log)
    }

    fun clear() {
        this.log = StringBuffer()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(log.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Problem> {
        override fun createFromParcel(parcel: Parcel): Problem {
            return Problem(parcel)
        }

        override fun newArray(size: Int): Array<Problem?> {
            return arrayOfNulls(size)
        }
    }

}

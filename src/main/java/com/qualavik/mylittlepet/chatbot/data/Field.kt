/*
 * Holds a named set of questions with an optional language target and carries it through Android
 * parcels and the app's Persistent storage. Both paths write name, langTarget and questions in
 * that order and must read them back the same way; the persistent form also starts with a version
 * short of 0. getRandom3Questions draws three distinct entries.
 */
package com.qualavik.mylittlepet.chatbot.data

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.annotation.Data
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.persistent.PersistentStringArrayList

class Field() : Parcelable, Persistent {
    @Data("name")
    var name: String = ""

    @Data("langTarget")
    var langTarget: String?=null

    @Data("questions")
    var questions: Array<String>?=null

    protected constructor(parcel: Parcel) : this() {
        // Throws if the parcel holds a null name, since name is non-null.
        name = parcel.readString()!!
        langTarget = parcel.readString()
        questions = parcel.createStringArray()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(langTarget)
        parcel.writeStringArray(questions)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Persistent
    override fun deserialize(reader: DataReader) {
        // The version is read but not checked; reading it keeps the stream aligned with serialize.
        reader.readShort() // version
        name = reader.readString()!!
        langTarget = reader.readString()
        // Expects a PersistentStringArrayList with a non-null list; any other object, or a null
        // list, throws here.
        val list = (reader.readPersistent() as PersistentStringArrayList).list!!
        questions = list.toTypedArray()
    }

    override fun serialize(writer: DataWriter) {
        val version:Short = 0
        writer.writeShort(version)
        writer.writeString(name)
        writer.writeString(langTarget)
        writer.writePersistent(PersistentStringArrayList(questions))
    }

    fun getRandom3Questions():Array<String>?{
        if(questions == null) return null
        if(questions!!.size < 3) return null

        // copy questions so that picked ones can be removed
        val shuffledList = ArrayList<String>()
        for (question in questions!!) {
            shuffledList.add(question)
        }

        val resultList = ArrayList<String>()
        // Each pick removes its entry from the copy, so the three results come from distinct
        // positions. With 5 questions, indexes are drawn from 5, then 4, then 3, and the original
        // array stays unchanged.
        while(resultList.size <3){
            val rand = AppInstance.getRandomInt(shuffledList.size)
            val picked = shuffledList.removeAt(rand)
            resultList.add(picked)
        }
        return resultList.toTypedArray()
    }

    companion object CREATOR : Parcelable.Creator<Field> {
        override fun createFromParcel(parcel: Parcel): Field {
            return Field(parcel)
        }

        override fun newArray(size: Int): Array<Field?> {
            return arrayOfNulls(size)
        }
    }
}

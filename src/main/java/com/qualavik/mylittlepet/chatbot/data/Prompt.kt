/*
 * Describes a prompt type with a title, description, hint and prompt text. It can pass between
 * Android components as a Parcelable and be stored through the framework's Persistent reader and
 * writer. Each path handles the strings in a fixed order that its read and write methods must keep
 * in step. Equality and hashing depend on typeId alone.
 */
package com.qualavik.mylittlepet.chatbot.data

import android.os.Parcel
import android.os.Parcelable

import com.qualavik.appframework.annotation.Data
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

import java.util.Objects

class Prompt : Parcelable, Persistent {
    @field:Data("typeId")
    var typeId:String? = null

    @field:Data("title")
    var title:String? = null

    @field:Data("desc")
    var desc:String? = null

    @field:Data("hint")
    var hint:String? = null

    @field:Data("prompt")
    var prompt:String? = null

    constructor()
    /**
     * Reads the strings in the same order writeToParcel writes them; changing the order on either
     * side swaps field values.
     */
    protected constructor(`in`: Parcel) {
        typeId = `in`.readString()
        title = `in`.readString()
        desc = `in`.readString()
        hint = `in`.readString()
        prompt = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(typeId)
        dest.writeString(title)
        dest.writeString(desc)
        dest.writeString(hint)
        dest.writeString(prompt)
    }

    override fun describeContents(): Int {
        return 0
    }

    @Throws(Exception::class)
    override fun deserialize(reader: DataReader) {
        val version = reader.readShort()
        title = reader.readString()
        desc = reader.readString()
        hint = reader.readString()
        prompt = reader.readString()
        // serialize always writes version 1 and puts typeId last. For any other version no typeId
        // is read; one is taken from the title's hash instead, and a null title gives "0".
        typeId = if (version == 1.toShort()) {
            reader.readString()
        } else {
            ""+title.hashCode()
        }
    }

    @Throws(Exception::class)
    override fun serialize(writer: DataWriter) {
        writer.writeShort(1.toShort())
        writer.writeString(title)
        writer.writeString(desc)
        writer.writeString(hint)
        writer.writeString(prompt)
        writer.writeString(typeId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Two prompts with the same typeId are equal even if their text differs, which affects
        // lookups in sets and maps.
        return if (other == null || javaClass != other.javaClass) {
            false
        } else typeId == (other as Prompt).typeId
    }

    override fun hashCode(): Int {
        return Objects.hash(typeId)
    }

    companion object CREATOR : Parcelable.Creator<Prompt> {
        override fun createFromParcel(parcel: Parcel): Prompt {
            return Prompt(parcel)
        }

        override fun newArray(size: Int): Array<Prompt?> {
            return arrayOfNulls(size)
        }
    }
}

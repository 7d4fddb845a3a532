/*
 * Holds one purchasable package entry: an item id, cookie and spin counts, a pet id and price
 * strings. It is parsed from a slash-delimited string, restored from a Parcel, a DataReader or a
 * key-prefixed Bundle, and written back by the matching writers. The Parcel form starts with a
 * "v<version>" string, so parcels that begin directly with the item id are still readable. The
 * DataReader form starts with an int version that is read but not checked.
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent

class PackageItemInfo : Parcelable, Persistent {
    var itemId:String = ""
    var cookie:Int = 0
    var spin:Int = 0
    var petId:String = ""
    var orgPrice:String = ""
    var price:String = ""
    var percent:String = ""

    /**
     * Tracing the first sample: itemId "1592306109~5600", cookie 3, spin 1, petId "D1567",
     * orgPrice "300", percent "KRW2900". In the second sample the seventh part is ignored. Fewer
     * than five parts throw IndexOutOfBoundsException, and non-numeric counts throw
     * NumberFormatException.
     */
    constructor(data:String) {
        // 1592306109~5600/3/1/D1567/300/KRW2900
        // 4637358675~6246/2/3/41119/50/KRW3300/3
        val s: List<String> = data.split("/")
        itemId = s[0]
        cookie = s[1].toInt()
        spin = s[2].toInt()
        petId = s[3]
        orgPrice = s[4]
        percent = if( s.size > 5 ) s[5] else ""
        // The string form carries no price, so it stays empty here and only the other sources fill
        // it.
        price = ""
    }

    override fun deserialize(reader: DataReader) {
    }

    /**
     * A first string such as "v1" is a version marker and the item id follows. Any other first
     * string is the item id itself, with version 0 and no percent field. The !! throws if that
     * first string is null.
     */
    constructor(parcel: Parcel) {
        var version = 0
        val sa = parcel.readString()!!
        if( sa.startsWith("v") ) {
            version = sa.substring(1).toInt()
            itemId = parcel.readString() ?: ""
        } else {
            itemId = sa
        }
        cookie = parcel.readInt()
        spin = parcel.readInt()
        petId = parcel.readString() ?: ""
        orgPrice = parcel.readString() ?: ""
        price = parcel.readString() ?: ""
        // percent exists only from version 1 on, so older parcels get an empty value and no extra
        // read.
        if( version >= 1 ) {
            percent = parcel.readString() ?: ""
        } else {
            percent = ""
        }
    }

    constructor(reader: DataReader) {
        // The leading version int is skipped; the fields follow serialize's order.
        reader.readInt()
        itemId = reader.readString() ?: ""
        cookie = reader.readInt()
        spin = reader.readInt()
        petId = reader.readString() ?: ""
        orgPrice = reader.readString() ?: ""
        price = reader.readString() ?: ""
        percent = reader.readString() ?: ""
    }

    /**
     * Unlike writeToParcel, which writes a "v1" string, this header is an int, so the two formats
     * are not interchangeable.
     */
    override fun serialize(writer: DataWriter) {
        val CURRENT_VER = 1
        writer.writeInt(CURRENT_VER)
        writer.writeString(itemId)
        writer.writeInt(cookie)
        writer.writeInt(spin)
        writer.writeString(petId)
        writer.writeString(orgPrice)
        writer.writeString(price)
        writer.writeString(percent)
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val CURRENT_VER = 1
        dest.writeString("v${CURRENT_VER}")
        dest.writeString(itemId)
        dest.writeInt(cookie)
        dest.writeInt(spin)
        dest.writeString(petId)
        dest.writeString(orgPrice)
        dest.writeString(price)
        dest.writeString(percent)
    }

    /**
     * The prefix lets several items share one Bundle; the keys must match those in the Bundle
     * constructor.
     */
    fun saveInstanceState(bundle: Bundle, prefix: String) {
        bundle.putString(prefix + "itemId", itemId)
        bundle.putInt(prefix + "cookie", cookie)
        bundle.putInt(prefix + "spin", spin)
        bundle.putString(prefix + "petId", petId)
        bundle.putString(prefix + "orgPrice", orgPrice)
        bundle.putString(prefix + "price", price)
        bundle.putString(prefix + "percent", percent)
    }

    /**
     * Missing string keys become "" and missing int keys read as 0.
     */
    constructor(bundle: Bundle, prefix: String) {
        itemId = bundle.getString(prefix+"itemId") ?: ""
        cookie = bundle.getInt(prefix+"cookie")
        spin = bundle.getInt(prefix+"spin")
        petId = bundle.getString(prefix+"petId") ?: ""
        orgPrice = bundle.getString(prefix+"orgPrice") ?: ""
        price = bundle.getString(prefix+"price") ?: ""
        percent = bundle.getString(prefix+"percent") ?: ""
    }

    companion object CREATOR : Parcelable.Creator<PackageItemInfo> {
        override fun createFromParcel(parcel: Parcel): PackageItemInfo {
            return PackageItemInfo(parcel)
        }

        override fun newArray(size: Int): Array<PackageItemInfo?> {
            return arrayOfNulls(size)
        }
    }

}

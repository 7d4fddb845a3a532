/*
 * Adds nothing to ItemDataBase except its resource type: every constructor passes its source
 * straight to the base class, and getResType reports "pet" where RawDataItem reports "item".
 */
package com.qualavik.mylittlepet.data

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import org.json.JSONObject

class RawDataPet : ItemDataBase {
    constructor(data : JSONObject) : super(data)
    constructor(parcel: Parcel) : super(parcel)
    constructor(bundle: Bundle, key : String) : super(bundle, key)
    constructor(reader : DataReader) : super(reader)

    override fun getResType() : String {
        return "pet"
    }

    /**
     * Lets Parcel rebuild a RawDataPet through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<RawDataPet> {
        override fun createFromParcel(parcel: Parcel): RawDataPet {
            return RawDataPet(parcel)
        }
        override fun newArray(size: Int): Array<RawDataPet?> {
            return arrayOfNulls(size)
        }
    }


}

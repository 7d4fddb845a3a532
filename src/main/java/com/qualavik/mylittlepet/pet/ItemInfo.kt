/*
 * Holds item metadata on top of ObjInfo: a category taken from the id's two-digit prefix, an
 * "extra" string and an optional param Uri. It can be built from JSON, a Parcel or a DataReader.
 * The Parcel and DataReader forms read extra and then param, in the order that writeToParcel and
 * serialize write them. The companion is the Parcelable CREATOR and also holds the prefix helpers
 * for categories and toy types.
 */
package com.qualavik.mylittlepet.pet

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import org.json.JSONObject

public class ItemInfo: ObjInfo {
    var extra : String = ""
    var itemCategory : ItemCategory
    /**
     * Its host "photo" marks a photo item; ItemControl reads its defAction, asCircle, round and
     * margin query parameters.
     */
    var param: Uri? = null

    constructor(data: JSONObject) : super(data) {
        itemCategory = ItemInfo.getItemCategoryFromUid(objId)
        extra = JSONUtil.getJsonString(data, "extra", "") ?: ""
        // For example "photo?asCircle=Y" becomes a Uri with host "photo" and asCircle "Y"; an
        // empty value gives a null param.
        var p = JSONUtil.getJsonString(data, "param", "") ?: ""
        // The stored param has no scheme; one is added so that Uri can parse host and query
        param = if(p.isEmpty()) null else Uri.parse("http://"+p)
    }

    constructor(parcel: Parcel) : super(parcel) {
        extra = parcel.readString()?:""
        // Category is never stored; it is always recomputed from objId.
        itemCategory = ItemInfo.getItemCategoryFromUid(objId)
        var ps = parcel.readString()?:""
        // The stored string is the full toString, which already has its scheme, so it is parsed
        // as-is with no prefix added.
        param = if(ps.isEmpty()) null else Uri.parse(ps)
    }

    constructor(reader: DataReader):super(reader) {
        extra = reader.readString()?:""
        itemCategory = ItemInfo.getItemCategoryFromUid(objId)
        var ps = reader.readString()?:""
        param = if(ps.isEmpty()) null else Uri.parse(ps)
    }

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        writer.writeString(extra)
        // A null param is written as a null string; the readers turn null or empty back into a
        // null param.
        writer.writeString(param?.toString())
    }

    override fun deserialize(reader: DataReader) {
        super.deserialize(reader)
    }

    override fun targetType(): String {
        // The enum ordinal as a decimal string, so reordering ItemCategory changes these values.
        return ""+itemCategory.ordinal
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(extra)
        dest.writeString(param?.toString())
    }


    companion object CREATOR : Parcelable.Creator<ItemInfo> {
        override fun createFromParcel(parcel: Parcel): ItemInfo {
            return ItemInfo(parcel)
        }

        override fun newArray(size: Int): Array<ItemInfo?> {
            return arrayOfNulls(size)
        }

        /**
         * Maps "11" to "16" to the six categories; any other id, including an empty one, gives
         * None.
         */
        public fun getItemCategoryFromUid(uid:String):ItemCategory {
            if(uid.startsWith("11")) {
                return ItemCategory.Wallpaper
            } else if(uid.startsWith("12")) {
                return ItemCategory.Floor
            } else if(uid.startsWith("13")) {
                return ItemCategory.WallDeco
            } else if(uid.startsWith("14")) {
                return ItemCategory.FloorDeco
            } else if(uid.startsWith("15")) {
                return ItemCategory.PetItem
            } else if(uid.startsWith("16")) {
                return ItemCategory.Toy
            }
            return ItemCategory.None
        }

        /**
         * Returns a fixed display name for each category; null, None and anything else get the
         * fallback name.
         */
        public fun getItemCategoryName(category:ItemCategory?):String {
            return when(category) {
                ItemCategory.Wallpaper -> "벽"
                ItemCategory.Floor -> "바닥"
                ItemCategory.WallDeco -> "벽장식"
                ItemCategory.FloorDeco -> "바닥장식"
                ItemCategory.PetItem -> "펫용품"
                ItemCategory.Toy -> "장난감"
                else -> "기타"
            }
        }

        /**
         * Checks four-digit prefixes: "1612…" gives Bubble. Other ids, including other "16" ids,
         * give None.
         */
        public fun getToyTypeFromItemId(itemId:String):ToyType {
            if(itemId.startsWith("1611")) {
                return ToyType.Kong
            }

            if(itemId.startsWith("1612")) {
                return ToyType.Bubble
            }

            if(itemId.startsWith("1613")) {
                return ToyType.Fly
            }

            return ToyType.None
        }
    }

}

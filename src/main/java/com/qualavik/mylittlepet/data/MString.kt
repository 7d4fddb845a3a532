/*
 * Holds one display string in several localized variants, keyed by lowercase country code, with
 * the empty key as the fallback. The variants come from a JSON object, a Parcel or a DataReader.
 * The Parcel and DataWriter forms share one layout: an entry count followed by key and value
 * pairs. toString picks a variant using the shared companion countryCode set by
 * updateCurrentLocale, then passes it through getGenderText using the shared userGender. Until
 * updateCurrentLocale runs, countryCode stays empty, so only the fallback entry is used.
 */
package com.qualavik.mylittlepet.data

import android.content.Context
import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import java.util.Locale
import org.json.JSONObject

class MString: Parcelable, Persistent {
    enum class UserGender {
        Male,
        Female
    }

    var values = HashMap<String, String>()

    /**
     * non-localized String
     * @param defStr string
     */
    constructor(defStr: String) {
        values[""] = defStr
    }

    /**
     * MString을 생성하기 위해 필요한 정보를 JSONObject로 읽습니다.
     * @param parent 부모 JSONObject
     * @param defItemName localize된 string의 기본 항목명 (key_value 형식으로 구성됩니다)
     */
    constructor(parent: JSONObject, defItemName: String) {
        // With defItemName "name", key "name" fills the default entry and "name_kr" fills entry
        // "kr"; all other keys are ignored.
        val prefix = "$defItemName" + "_"
        val keys = parent.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key == defItemName) {
                val value = JSONUtil.getJsonString(parent, key, "")!!
                values[""] = value
            } else if (key.startsWith(prefix)) {
                val keyInfo = key.substring(prefix.length)
                val value = JSONUtil.getJsonString(parent, key, "")!!
                values[keyInfo] = value
            }
        }
    }

    constructor(parcel: Parcel) {
        // Reads the count-then-pairs layout written by writeToParcel; a null key or value becomes
        // an empty string.
        val size = parcel.readInt()
        for (i in 0 until size) {
            val key = parcel.readString() ?: ""
            val value = parcel.readString() ?: ""
            values[key] = value
        }
    }

    constructor(reader: DataReader) {
        // Same layout as serialize writes: the count, then one key string and one value string per
        // entry.
        val size = reader.readInt()
        for (i in 0 until size) {
            val key = reader.readString() ?: ""
            val value = reader.readString() ?: ""
            values[key] = value
        }
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(values.size)
        for (key in values.keys) {
            val value = values[key]!!
            writer.writeString(key)
            writer.writeString(value)
        }
    }

    override fun deserialize(reader: DataReader) {
    }

    override fun toString(): String {
        // 현재 국가 코드의 String이 없으면 기본 String을 사용하고, 성별에 따라 String을 고릅니다
        val value = values[countryCode] ?: if ("" == countryCode) "" else values[""] ?: ""
        val result = getGenderText(value)

        return result
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(values.size)
        for (key in values.keys) {
            val value = values[key]!!
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    companion object CREATOR : Parcelable.Creator<MString> {
        var resources: Resources? = null
        var userGender = UserGender.Female
        var isEnglishLocale = true
        var countryCode = ""

        fun needGender(): Boolean {
            return AppInstance.context.resources.getBoolean(R.bool.need_gender)
        }

        // Locale 변경시마다 호출하여 Locale 정보를 최신으로 갱신합니다.
        fun updateCurrentLocale(context: Context) {
            // When the resource marks the language as unsupported, English is assumed and the "us"
            // variant is chosen.
            isEnglishLocale = !context.resources.getBoolean(R.bool.is_supported_language)
            if (isEnglishLocale) {
                countryCode = "us"
            } else {
                // If the default locale has no country, this yields an empty code, and toString
                // then reads the default entry.
                countryCode = if (Locale.getDefault().language.startsWith("pt")) {
                    // 포르투갈어는 항상 br 사용
                    "br"
                } else {
                    // 일반적으로는 국가 코드 사용
                    Locale.getDefault().country.lowercase(Locale.getDefault())
                }
            }
        }

        /**
         * 성별에 따른 String을 가져옵니다.
         * @param text 입력 String (형식: M:xxx F:yyy)
         * @return 현재 성별에 따라 matching된 String
         */
        fun getGenderText(text: String): String {
            if (text.isEmpty()) {
                return text
            }
            if (!text.startsWith("M:") && !text.startsWith("m:")) {
                // M으로 시작하지 않는 경우 - 일반 String으로 처리
                return text
            }

            // Uppercase F: is searched first, and lowercase f: only if that is absent. For
            // example, "M:He F:She" gives femaleIndex 5, so a male user gets substring(2, 5)
            // trimmed to "He" and a female user gets "She".
            var femaleIndex = text.indexOf("F:") // find female text
            if (femaleIndex == -1) {
                femaleIndex = text.indexOf("f:")
            }
            // A male marker without a female marker is returned unchanged, prefix included.
            if (femaleIndex == -1) {
                return text
            }

            return if (userGender == UserGender.Male) {
                text.substring(2, femaleIndex).trim { it <= ' ' }
            } else {
                text.substring(femaleIndex + 2).trim { it <= ' ' }
            }
        }

        override fun createFromParcel(parcel: Parcel): MString {
            return MString(parcel)
        }

        override fun newArray(size: Int): Array<MString?> {
            return arrayOfNulls(size)
        }
    }
}

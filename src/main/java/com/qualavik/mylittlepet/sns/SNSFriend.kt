/*
 * Holds a social-network friend record: the base user fields plus a profile URL, a member uid, and
 * comma-separated pet ids and names. Instances are built from a JSON object, an OAuth connect
 * result, a Bundle, a Parcel or a DataReader. They are written back through serialize,
 * writeToParcel and saveInstanceState, each putting the four extra fields after the base fields in
 * the order the matching constructor reads them. The pet strings are split on commas for the short
 * name list and for the fallback display name.
 */
package com.qualavik.mylittlepet.sns

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.oauth.OAuthConnectResult
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.data.UserInfoBase
import com.qualavik.mylittlepet.global.Constants
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

class SNSFriend : UserInfoBase {
    public var profileUrl = ""

    var memberUid = ""
    var petIds = ""
    var petNames = ""

    @Throws(JSONException::class)
    constructor(friend: JSONObject, accountType: SNSAccountType) : super(friend) {
        when (accountType) {
            // Only the Google account type reads profileUrl from the JSON; any other type leaves
            // it as the empty string.
            SNSAccountType.Google -> profileUrl = JSONUtil.getJsonString(friend, "profileUrl", "")!!
            else -> {}
        }
    }

    /**
     * The base id falls back from email to uid and then to the empty string, so a result without
     * an email still gets an id when a uid is present.
     */
    constructor(result: OAuthConnectResult) : super(result.email ?: (result.uid ?: ""), result.nickname ?: "") {
        profileUrl = result.profileUrl ?: ""
    }

    /**
     * Every key is the prefix plus a fixed suffix; the _email key holds objId, as written by
     * saveInstanceState.
     */
    constructor(savedState : Bundle, prefix : String) : super(savedState.getString("${prefix}_email") ?: "", savedState.getString("${prefix}_name") ?: "") {
        profileUrl = savedState.getString("${prefix}_profileUrl") ?: ""
        memberUid = savedState.getString("${prefix}_memberUid") ?: ""
        petIds = savedState.getString("${prefix}_petIds") ?: ""
        petNames = savedState.getString("${prefix}_petNames") ?: ""
    }

    constructor(parcel: Parcel) : super(parcel) {
        // The read order must match writeToParcel: base fields first, then these four. Any
        // mismatch would shift every later field.
        profileUrl = parcel.readString() ?: ""
        memberUid = parcel.readString() ?: ""
        petIds = parcel.readString() ?: ""
        petNames = parcel.readString() ?: ""
    }

    constructor(reader: DataReader) : super(reader) {
        // These reads follow the same order in which serialize writes the fields.
        profileUrl = reader.readString() ?: ""
        memberUid = reader.readString() ?: ""
        petIds = reader.readString() ?: ""
        petNames = reader.readString() ?: ""
    }

    override fun idName() = "id"

    override fun serialize(writer: DataWriter) {
        super.serialize(writer)
        writer.writeString(profileUrl)
        writer.writeString(memberUid)
        writer.writeString(petIds)
        writer.writeString(petNames)
    }

    override fun deserialize(reader: DataReader) {
        super.deserialize(reader)
    }

    fun getUid() : String? {
        // An empty id returns null instead of a hash of zero bytes.
        if ( "".equals(objId) ) return null
        val input = objId.toByteArray()
        var uid = ""
        try {
            val md: MessageDigest = MessageDigest.getInstance("SHA-1")
            val messageDigest: ByteArray = md.digest(input)
            for(b in messageDigest) {
                // Each digest byte becomes two lowercase hex digits, so a SHA-1 uid is 40
                // characters long. If the algorithm is unavailable, the empty string is returned.
                uid += String.format("%02x", b)
            }
        } catch (ex: NoSuchAlgorithmException) {
            ex.printStackTrace()
        }
        return uid
    }

    fun getPetNames(shortForm: Boolean) : String? {
        if ( shortForm ) {
            if ( StringUtil.isEmpty(petNames) ) return ""
            // A non-empty string always splits into at least one part, so output is set before any
            // append happens.
            val sep = petNames.split(",")
            var output : String? = null
            for(idx in sep.indices) {
                if ( idx == 0 ) {
                    output = sep[0]
                } else if ( idx == 3 ) {
                    break
                } else {
                    output += "," + sep[idx]
                }
            }
            // For "a,b,c,d,e" the loop keeps "a,b,c", and this line appends a suffix carrying 5 -
            // 3 = 2.
            if ( sep.size > 3 ) {
                output += " 외 ${sep.size - 3}마리"
            }
            return output
        } else {
            return petNames
        }
    }

    fun hasPet(petId : String) : Boolean {
        // An empty id list answers false without calling the search.
        if ( petIds.isEmpty() ) return false
        return StringUtil.containsString(petIds, petId, 0)
    }

    fun getCheckedName() : String {
        // 보호자 이름
        if ( name.isNotEmpty() ) return name;

        // When the stored name is empty, only the first comma-separated pet id and the first pet
        // name are passed on.
        val firstPetId = if(petIds.isNotEmpty()) petIds.split(",")[0] else ""
        val firstPetName = if(petNames.isNotEmpty()) petNames.split(",")[0] else ""

        return Constants.getPetParentName(firstPetId, firstPetName, false)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(profileUrl)
        dest.writeString(memberUid)
        dest.writeString(petIds)
        dest.writeString(petNames)
    }

    public fun saveInstanceState(savedState : Bundle, prefix : String) {
        savedState.putString("${prefix}_email", objId)
        savedState.putString("${prefix}_name", name)
        savedState.putString("${prefix}_profileUrl", profileUrl)

        savedState.putString("${prefix}_memberUid", memberUid)
        savedState.putString("${prefix}_petIds", petIds)
        savedState.putString("${prefix}_petNames", petNames)
    }

    companion object CREATOR : Parcelable.Creator<SNSFriend> {
        override fun createFromParcel(parcel: Parcel): SNSFriend {
            return SNSFriend(parcel)
        }

        override fun newArray(size: Int): Array<SNSFriend?> {
            return arrayOfNulls(size)
        }

        public fun saveInstanceState(savedState : Bundle, friends : Array<SNSFriend>?, prefix : String) {
            if ( friends == null ) return

            // A null array writes no count, so restoreInstanceStates later returns an empty array.
            savedState.putInt("${prefix}_count", friends.size)
            for(f in friends.withIndex()) {
                // Each item uses prefix_index as its own prefix; for example, prefix "f" gives the
                // keys f_0_email, f_1_email and so on.
                f.value.saveInstanceState(savedState, "${prefix}_${f.index}")
            }
        }

        public fun restoreInstanceState(savedState : Bundle, prefix : String) : SNSFriend {
            return SNSFriend(savedState, prefix)
        }

        public fun restoreInstanceStates(savedState : Bundle, prefix : String) : Array<SNSFriend> {
            // A missing count key reads as 0, which yields an empty array.
            val count = savedState.getInt("${prefix}_count")
            if ( count == 0 ) return emptyArray()

            return Array<SNSFriend>(count) { idx ->
                SNSFriend(savedState, "${prefix}_${idx}")
            }
        }
    }
}

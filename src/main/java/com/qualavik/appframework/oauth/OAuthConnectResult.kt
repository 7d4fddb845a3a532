/*
 * Carries account details from a successful OAuth connect so they can be passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the five
 * strings in the same order. The companion is named CREATOR, which is the static field Android
 * looks up to rebuild instances.
 */
package com.qualavik.appframework.oauth

import android.os.Parcel
import android.os.Parcelable

// information after connect/reconnect to OAuth provider
class OAuthConnectResult() : Parcelable {
    var accessToken: String? = null
    var uid: String? = null

    var email: String? = null
    var nickname: String? = null
    var profileUrl: String? = null

    /**
     * Reads in the order writeToParcel writes: accessToken, uid, email, nickname, profileUrl.
     * Changing one side without the other shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        accessToken = parcel.readString()
        uid = parcel.readString()
        email = parcel.readString()
        nickname = parcel.readString()
        profileUrl = parcel.readString()
    }

    /**
     * Overwrites all five fields at once, and a null argument clears that field.
     */
    fun setSuccessResult(accessToken: String?, uid:String?, email: String?, nickname:String?, profileUrl: String?) {
        this.accessToken = accessToken;
        this.uid = uid
        this.email = email;
        this.nickname = nickname;
        this.profileUrl = profileUrl;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeString(uid)
        parcel.writeString(email)
        parcel.writeString(nickname)
        parcel.writeString(profileUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OAuthConnectResult> {
        override fun createFromParcel(parcel: Parcel): OAuthConnectResult {
            return OAuthConnectResult(parcel)
        }

        override fun newArray(size: Int): Array<OAuthConnectResult?> {
            return arrayOfNulls(size)
        }
    }


}

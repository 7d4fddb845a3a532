/*
 * Holds one pet cafe article of type ArticleType.Article on top of BaseArticleData, built from
 * server JSON, a Parcel or a DataReader stream. The JSON constructor fills the poster's
 * HelloPetFriend, counts, like flag, media list and chat data. The Parcel and stream forms read
 * the fields back in the order writeToParcel and serialize write them, after the base class's own
 * fields. Beyond storage, the class filters photo media and checks ownership against MyProfile. It
 * also keeps likeCount in step with isLiked, reads a chatbot id out of jsonData and trims long
 * text to five measured lines for a TextView.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView

import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.global.MyProfile

import org.json.JSONArray
import org.json.JSONObject

class ArticleData : BaseArticleData {
    /**
     * Built from the whole article JSON object; isMyArticle compares its memberUid.
     */
    lateinit var friendInfo: HelloPetFriend
    var commentCount = 0
    var likeCount = 0
    var petCount = 0
    var regDate: Long = 0
    var isLiked = false
    /**
     * Assigned in every constructor; a missing JSON media array, parcel array or stream array
     * yields an empty array.
     */
    lateinit var mediaData: Array<ArticleMediaData>
    var publicType: String = ""
    var regUid: String = ""
    /**
     * Raw JSON text from the chatData key, possibly null; chatbotId parses it only when asked.
     */
    var jsonData: String? = null

    constructor(data: JSONObject) : super(ArticleType.Article) {
        articleUid = JSONUtil.getJsonString(data, "articleUid") ?: ""
        friendInfo = HelloPetFriend(data)
        text = JSONUtil.getJsonString(data, "text") ?: ""
        commentCount = JSONUtil.getJsonInt(data, "commentCnt", 0)
        likeCount = JSONUtil.getJsonInt(data, "likeCnt", 0)
        petCount = JSONUtil.getJsonInt(data, "petCount", 0)
        // Seconds from the server become milliseconds, so 5 becomes 5000.
        regDate = JSONUtil.getJsonLong(data, "regDate", 0) * 1000
        // Only the exact string Y counts as liked, so a missing key gives false.
        isLiked = "Y" == JSONUtil.getJsonString(data, "liked")
        publicType = JSONUtil.getJsonString(data, "publicType") ?: ""
        regUid = JSONUtil.getJsonString(data, "regUid") ?: ""
        val jsonArray = JSONUtil.getJsonArray(data, "media") ?: JSONArray()
        val jsonArrayMediaCount = jsonArray.length()
        val mediaList = mutableListOf<ArticleMediaData>()
        // Each media object is first built through the ArticleMediaData(JSONObject) constructor
        // found by reflection; if that lookup or call throws, JSONUtil.parseDataObject builds it
        // instead.
        for (ii in 0 until jsonArrayMediaCount) {
            val mediaObj = jsonArray.getJSONObject(ii)
            try {
                val constru = ArticleMediaData::class.java.getConstructor(JSONObject::class.java)
                constru.setAccessible(true)
                val obj = constru.newInstance(mediaObj) as ArticleMediaData
                mediaList.add(obj)
            } catch (throwable: Throwable) {
                val mediaData = JSONUtil.parseDataObject(ArticleMediaData::class.java, mediaObj) as ArticleMediaData
                mediaList.add(mediaData)
            }
        }
        mediaData = mediaList.toTypedArray()
        jsonData = JSONUtil.getJsonString(data, "chatData")
    }

    override fun serialize(writer: DataWriter) {
        // The base class's fields come first, matching the DataReader constructor, which calls
        // super(reader) before reading these.
        super.serialize(writer)
        writer.writePersistent(friendInfo)
        writer.writeInt(commentCount)
        writer.writeInt(likeCount)
        writer.writeInt(petCount)
        writer.writeLong(regDate)
        writer.writeBool(isLiked)
        if (mediaData == null) {
            writer.writeInt(-1)
        }
        else {
            // Writes the media count and then each item as a persistent object.
            writer.writeInt(mediaData!!.size)
            for (m in mediaData) writer.writePersistent(m)
        }
        writer.writeString(publicType)
        writer.writeString(regUid)
        writer.writeString(jsonData)
    }

    //-------------------------------------------------------------------------------------------------
    // Parcelable Interfaces
    //-------------------------------------------------------------------------------------------------
    constructor(parcel: Parcel) : super(parcel) {
        // The parcel fields follow the base class's fields in the exact order writeToParcel writes
        // them.
        friendInfo = parcel.readParcelable(HelloPetFriend::class.java.classLoader)!!
        commentCount = parcel.readInt()
        likeCount = parcel.readInt()
        petCount = parcel.readInt()
        regDate = parcel.readLong()
        // isLiked travels as a byte: 1 for true and 0 for false.
        isLiked = parcel.readByte() != 0.toByte()
        mediaData = parcel.createTypedArray(ArticleMediaData.CREATOR) ?: emptyArray()
        publicType = parcel.readString() ?: ""
        regUid = parcel.readString() ?: ""
        jsonData = parcel.readString()
    }

    constructor(reader: DataReader) : super(reader) {
        friendInfo = reader.readPersistent() as HelloPetFriend
        commentCount = reader.readInt()
        likeCount = reader.readInt()
        petCount = reader.readInt()
        regDate = reader.readLong()
        isLiked = reader.readBool()
        mediaData = reader.readPersistentArray()?.map { it as ArticleMediaData }?.toTypedArray() ?: emptyArray()
        publicType = reader.readString() ?: ""
        regUid = reader.readString() ?: ""
        jsonData = reader.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(friendInfo, flags)
        dest.writeInt(commentCount)
        dest.writeInt(likeCount)
        dest.writeInt(petCount)
        dest.writeLong(regDate)
        dest.writeByte(if (isLiked) 1.toByte() else 0.toByte())
        dest.writeTypedArray(mediaData, flags)
        dest.writeString(publicType)
        dest.writeString(regUid)
        dest.writeString(jsonData)
    }

    override fun describeContents(): Int {
        return 0
    }

    //-------------------------------------------------------------------------------------------

    // 이미지만 골라낸다.
    val photoData: List<ArticleMediaData>
        get() {
            // Builds a new list on every access and keeps the order of mediaData.
            val result = mutableListOf<ArticleMediaData>()
            for (media in mediaData) {
                if (media.mediaType == MediaType.Photo) result.add(media)
            }
            return result
        }

    val isMyArticle: Boolean
        get() = MyProfile.memberUid == friendInfo.memberUid

    fun updateLiked(liked: Boolean) {
        // Repeating the current state is ignored, so the count moves once per real change. For
        // example, with likeCount 4, updateLiked(true) gives 5, a second updateLiked(true) leaves
        // 5, and updateLiked(false) then gives 4.
        if (isLiked == liked) return
        isLiked = liked
        likeCount += if (isLiked) 1 else -1
    }

    fun updateCommentCount(count: Int) {
        commentCount = count
    }

    /**
     * Returns the id field of jsonData, or null when jsonData is null, is not valid JSON or has no
     * id.
     */
    fun chatbotId(): String? {
        return try {
            JSONObject(jsonData ?: return null).getString("id")
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Measures text with the TextView's paint at up to maxWidth pixels per line, for at most five
     * lines. If the text fits, it is returned unchanged. Otherwise it is cut 10 characters before
     * the end of line five and followed by an ellipsis and a grey HTML more label, so the result
     * is meant to be shown as HTML.
     */
    fun getShortText(tv: TextView, maxWidth: Float): String {
        val text0 = text
        if (text0.length == 0) return text
        val paint = tv.paint
        val ctx: Context = tv.context
        var lines = 0
        var range = 0
        var textLength = text0.length
        var retText = ""
        // Each pass measures one line starting at range, and breakText returns how many characters
        // fit. For example, 100 characters at 30 per line ends on the fourth pass with range 100
        // and returns the full text.
        while (lines < 5) {
            val cnt = paint.breakText(text0, range, textLength, true, maxWidth, null)
            range += cnt
            retText = text0.substring(range - cnt, range)
            if (range >= textLength) return text0
            lines++
        }
        // The text is cut only when line five held more than 10 characters, so range - 10 stays
        // inside that line; a shorter fifth line returns the full text.
        return if (retText.length > 10) {
            val prefix = "<font color=\"#999999\">"
            val postfix = "</font>"
            val txt = text0.substring(0, range - 10)
            val moreStr = ctx.getString(R.string.petcafe_ui_more)
            txt + "... " + prefix + moreStr + postfix
        }
        else text0
    }

    /**
     * Android uses this CREATOR to rebuild articles from a Parcel through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ArticleData> {
        override fun createFromParcel(parcel: Parcel): ArticleData {
            return ArticleData(parcel)
        }

        override fun newArray(size: Int): Array<ArticleData?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Common header of every article: type, uid and text. Subclasses call super first when writing and
 * reading, then add their own fields, so the header always comes first in the stream.
 */
package com.qualavik.mylittlepet.ui.petcafe

import android.os.Parcel
import android.os.Parcelable
import com.qualavik.appframework.persistent.DataReader
import com.qualavik.appframework.persistent.DataWriter
import com.qualavik.appframework.persistent.Persistent
import com.qualavik.mylittlepet.data.DataTagObject

abstract class BaseArticleData: DataTagObject, Parcelable, Persistent {
    lateinit var articleType: ArticleType
    lateinit var articleUid: String
    lateinit var text: String

    /**
     * The uid and text start empty, and subclass constructors fill them in.
     */
    constructor(articleType: ArticleType) {
        this.articleType = articleType
        articleUid = ""
        text = ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(articleType.ordinal)
        dest.writeString(articleUid)
        dest.writeString(text)
    }
    protected constructor(src: Parcel) {
        // Unlike ArticleMediaData, there is no fallback here: an unknown ordinal throws, and
        // reordering ArticleType breaks saved data.
        articleType = ArticleType.values()[src.readInt()]
        articleUid = src.readString() ?: ""
        text = src.readString() ?: ""
    }

    override fun serialize(writer: DataWriter) {
        writer.writeInt(articleType.ordinal)
        writer.writeString(articleUid)
        writer.writeString(text)
    }

    constructor(reader: DataReader) {
        articleType = ArticleType.values()[reader.readInt()]
        articleUid = reader.readString() ?: ""
        text = reader.readString() ?: ""
    }

    /**
     * Empty because the DataReader constructor does the reading.
     */
    override fun deserialize(reader: DataReader) { }
}

/*
 * Shows a compact chat preview for an ArticleData. Setting articleData parses its jsonData into
 * Chat rows inside a vertical LinearLayout tinted with a pastel color. getMaxLine sets each row's
 * line limit from the first two chats' msgType. A click dispatches a PhotoListReq as event 1021,
 * but only while data is set and the view is enabled.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.PhotoListReq
import com.qualavik.mylittlepet.chatbot.db.Chat
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.ui.petcafe.ArticleData

import org.json.JSONObject

class ChatContainerView: FrameLayout {
    lateinit var container: LinearLayout


    constructor(context: Context) : super(context) {
        initControls(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initControls(context)
    }

    fun initControls(context: Context?) {
        container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL

        // Both -1 values mean MATCH_PARENT, so the inner layout fills this frame.
        val lp = LayoutParams(-1, -1)
        addView(container, lp)

        // articleData is read when the click happens, so the handler follows later assignments.
        singleClick {
            val articleData = articleData ?: return@singleClick
            if (!isEnabled) return@singleClick
            val evt = PhotoListReq(this, articleData)
            EventDispatcher.dispatchEvent(1021, evt)
        }
    }

    var articleData: ArticleData? = null
        set(value) {
            // Assigning equal data keeps the current rows. Any other value rebuilds them, and null
            // leaves the container empty.
            if (value == field) return

            field = value

            container.removeAllViews()

            if (value == null) return
            try {
                // Null or empty jsonData fails to parse and is caught below, leaving no rows. An
                // error later in the loop keeps the rows already added.
                val json = JSONObject(value.jsonData ?: "")
                val color = json.getInt("color")
                // The stored color is one-based: 3 picks pastel index 2, and values of 0 or less
                // clamp to index 0.
                container.setBackgroundColor(Constants.getPastelColor((color - 1).coerceAtLeast(0)))
                container.setPadding(5f.dp2px, 0, 5f.dp2px, 0)

                val emoticon = JSONUtil.getJsonString(json, "emoticon") ?: ""

                val chats = json.getJSONArray("chats")
                val count = chats.length()

                val items = ArrayList<Chat>()

                for(i in 0 until count) {
                    items.add(Chat(chats.getJSONObject(i)))
                }

                for(i in 0 until count) {
                    val maxLine = getMaxLine(i, items)
                    val chat = items[i]
                    val v = createChatView(chat, maxLine, emoticon)
                    val lp = LinearLayout.LayoutParams(-1, -2)
                    container.addView(v, lp)
                }
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }

    /**
     * A single chat gets 4 lines. Otherwise the limits depend on the first two chats' msgType: 1
     * then other gives 1 and 2 lines; other then other gives 1 and 4; other then 1 gives 3 and 1;
     * 1 then 1 gives 1 each. Positions past 1 follow the rule for position 1.
     */
    private fun getMaxLine(pos: Int, list: ArrayList<Chat>): Int {
        if (list.size == 1) return 4

        val myList = (list[0].msgType == 1)
        val myList2 = (list[1].msgType == 1)

        if (myList) {
            if (!myList2 && (pos != 0)) return 2
        } else {
            if (!myList2) return if (pos == 0) 1 else 4
            if (pos == 0) return 3
        }
        return 1
    }

    private fun createChatView(chat: Chat, maxLine: Int, emoticon: String): View {
        // msgType 0 uses the AI row layout, and any other value uses the user row layout.
        val resId = if (chat.msgType == 0) R.layout.row_ai_chat else R.layout.row_my_chat
        val v = LayoutInflater.from(context).inflate(resId, this.container, false) as ViewGroup

        v.findViewById<View>(R.id.flChatDate).visibility = View.GONE
        v.findViewById<View>(R.id.btnSelect).visibility = View.GONE

        // Nullable lookups let a row layout omit the profile or nickname views.
        val ivProfile : ImageView? = v.findViewById(R.id.ivProfile)
        if (ivProfile != null) Constants.setChatbotImage(ivProfile, chat.tmpProfileImage)

        val txtName: TextView? = v.findViewById(R.id.tvNickname)
        txtName?.text = chat.tmpNickname + if (emoticon.isNotEmpty()) " $emoticon" else ""

        val txtMsg: TextView = v.findViewById(R.id.tvMessage)
        txtMsg.text = chat.message
        txtMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        // Long messages are cut to maxLine lines with an ellipsis at the end.
        txtMsg.maxLines = maxLine
        txtMsg.ellipsize = TextUtils.TruncateAt.END

        val txtTime: TextView = v.findViewById(R.id.tvTime)
        txtTime.text = Constants.getEpisodeTime(chat.time)

        return v
    }

}

/*
 * Shows a language picker built from a copy of ChatbotRawData.langTypes, where each row shows the
 * display name from getLangTypeName. The tapped row's code goes to an OnLangSelected listener, and
 * then the popup closes. The constructor may drop the first code before createView builds the
 * adapter, and the adapter and holders then index only into that copy. Each LangItemViewHolder
 * stores the code it was last bound with, so a click reports the row that is on screen.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.ChatbotRawData

/**
 * excludeDefault is read only by init, to decide whether the first code is removed.
 */
class SelectLangPopupView(context: Context, controller: LightPopupViewController, excludeDefault: Boolean, var langListener: OnLangSelected) : LightPopupView(context, controller) {
    @SetViewId(R.id.listView)
    lateinit var listView: RecyclerView

    /**
     * A copy, so removing the default entry leaves ChatbotRawData.langTypes unchanged.
     */
    var langTypes = ArrayList(ChatbotRawData.langTypes)

    init{
        // This needs at least one code, because removeAt(0) on an empty list throws. With four
        // codes the list drops to three, and every later code moves up one position.
        if (excludeDefault) langTypes.removeAt(0)
    }

    override fun createView(): View {
        val ctx = context
        val mainView = LayoutInflater.from(ctx).inflate(R.layout.popup_select_lang, this, false)
        AnnotationUtil.connectViewIds(this, mainView)

        listView.adapter = object: RecyclerView.Adapter<LangItemViewHolder>(){
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LangItemViewHolder {
                return LangItemViewHolder(parent)
            }

            override fun onBindViewHolder(holder: LangItemViewHolder, position: Int) {
                holder.bindData(position)
            }

            override fun getItemCount(): Int {
                // Both the count and bindData read the same trimmed copy, so positions always line
                // up with codes.
                return langTypes!!.size
            }

        }

        return mainView
    }

    inner class LangItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_lang_item, parent, false)) {
        /**
         * This stays null until the first bindData, which is why the listener takes a nullable
         * code.
         */
        var langCode: String? = null

        @SetViewId(R.id.tvTitle)
        lateinit var tvTitle: TextView

        @SetViewId(R.id.vLine)
        lateinit var vLine: View

        init {
            AnnotationUtil.connectViewIds(this, itemView)
        }

        /**
         * The code at the position gives the visible name and is stored for the click. The divider
         * is hidden only on the last row, for example position 2 of three codes.
         */
        fun bindData(position: Int) {
            val code = langTypes!![position]
            tvTitle!!.text = ChatbotRawData.getLangTypeName(code)
            vLine.visibility = if (position == langTypes!!.size -1) View.INVISIBLE else View.VISIBLE
            langCode = code
        }

        @OnClick(R.id.menuItemRoot)
        fun onItemClick(v: View) {
            // The listener is called before the popup closes, with the code of the row last bound
            // to this holder.
            langListener!!.onLangSelected(langCode)
            closePopupView()
        }

    }
}

/**
 * As a fun interface it lets a lambda serve as langListener.
 */
fun interface OnLangSelected {
    fun onLangSelected(langCode: String?)
}

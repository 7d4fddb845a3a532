/*
 * Shows a cancellable popup with a title message and a paged list of the user's friends, then
 * reports which friend the user taps. createView inflates the layout, makes this popup the
 * FriendListView's JSONListViewEvent listener and starts loading. The list then asks this class
 * for each page request, the next page marker and the rows to parse from each reply. Each row
 * keeps its friend in the root view's tag. A tap sets closeResult to 1, fires UI command 4 with
 * that friend and dismisses the popup.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.qualavik.appframework.analytics.AnalyticsManager
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.JSONUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.ui.controls.JSONListViewBase
import com.qualavik.mylittlepet.ui.controls.JSONListViewEvent
import com.qualavik.mylittlepet.ui.friend.FriendListView
import com.qualavik.mylittlepet.util.setMasterGrade
import com.qualavik.mylittlepet.util.setTextView

import org.json.JSONArray
import org.json.JSONObject

class SelectFriendPopupView (context:Context, controller: LightPopupViewController, commandListener: OnUICommandListener, var message:String) : LightPopupView(context, controller),
    JSONListViewEvent<HelloPetFriend> {
    init {
        _isCancellable = true
        listener = commandListener
    }

    override fun createView(): View {
        AnalyticsManager.reportEvent("select_friend")

        val popupView = safeInflate(R.layout.popup_select_friend)

        ControlUtil.setTextView(popupView, R.id.text_title, message)

        popupView.findViewById<View>(R.id.layer_body).visibility = View.VISIBLE

        val friendListView = popupView.findViewById<View>(R.id.list_view) as FriendListView
        // The field is filled only here, and getPrevUid reads it, so paging works only after
        // createView has run.
        listView = friendListView

        friendListView.emptyView = popupView.findViewById<View>(R.id.layer_empty_list)



        // The popup becomes the list's event listener before reloadList runs, so the paging
        // callbacks below answer for this list.
        friendListView.listener = this
        friendListView.reloadList()

        return popupView
    }

    lateinit var listView: FriendListView

    override fun onJSONListViewStateChange(listView: JSONListViewBase<HelloPetFriend>, isLoading: Boolean, itemCount: Int) {
    }

    /**
     * Every row uses the same view type, which is why onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(listView: JSONListViewBase<HelloPetFriend>, position: Int, data: HelloPetFriend): Int {
        return 0
    }

    override fun checkOnRefresh(): Boolean {
        return false
    }

    /**
     * The page number sent is one more than prevUid, so a prevUid of 0 asks for page 1.
     */
    override fun getAPICommand(listView: JSONListViewBase<HelloPetFriend>, prevUid: Int): JSONCommand {
        val cmd = JSONCommand(AppInstance.getAPIUrl("GetFriendList"))
        cmd.param("page", "" + (prevUid + 1))
        return cmd
    }

    override fun getPrevUid(listView: JSONListViewBase<HelloPetFriend>, data: JSONObject?): Int {
        // A null reply throws on the !! check. Any hasMore value other than "Y" gives -1.
        // Otherwise the result is the list view's own prevUid plus one, read from the field rather
        // than the parameter. So with a stored prevUid of 1 it returns 2, and the next request
        // asks for page 3.
        val hasMore = JSONUtil.getJsonString(data!!, "hasMore");
        if(hasMore != "Y")
            return -1

        return this.listView.prevUid + 1
    }

    override fun parseItems(listView: JSONListViewBase<HelloPetFriend>, data: JSONObject?, prevUid: Int): JSONArray? {
        // Rows come from the reply's friends array, and a null reply throws here too.
        return JSONUtil.getJsonArray(data!!, "friends")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JSONListViewBase.BaseViewHolder<HelloPetFriend> {
        return ItemViewHolder(safeInflate(R.layout.row_friend_app))
    }

    override fun onBindViewHolder(holder: JSONListViewBase.BaseViewHolder<HelloPetFriend>, position: Int, data: HelloPetFriend) {
        holder.bindData(position, data)
    }

    override fun onJSONError(command: JSONCommand): Boolean {
        return false
    }

    override fun needPauseAPICommand(command: JSONCommand): Boolean = false

    inner class ItemViewHolder(itemView: View) : JSONListViewBase.BaseViewHolder<HelloPetFriend>(itemView) {

        var itemRootView: View
        var profileView: ImageView
        var tvTitle : TextView
        var tvDesc : TextView
        var ivGrade : ImageView
        var viewCouple : View

        init {
            itemRootView = itemView.findViewById(R.id.item_root_view)
            // The tapped friend is read back from the tag that bindData stored, so the click needs
            // no position lookup.
            itemRootView.setOnClickListener {
                val item = it.tag as HelloPetFriend
                closeResult = 1
                fireUICommand(4, item, 0, 0)
                dismiss()
            }
            profileView = itemView.findViewById(R.id.image_user_profile)
            tvTitle = itemView.findViewById(R.id.tv_row_title)
            tvDesc = itemView.findViewById(R.id.tv_row_desc)
            ivGrade = itemView.findViewById(R.id.iv_master_grade)
            viewCouple = itemView.findViewById(R.id.iv_couple)
        }

        override fun bindData(position: Int, data: HelloPetFriend) {
            Constants.setProfileImage(profileView, data.imageUrl)

            tvTitle.text = data.name

            ControlUtil.setMasterGrade(ivGrade, data.masterGrade)
            tvDesc.text = data.getPetNames()

            // The couple mark shows only for the friend whose memberUid matches the user's own
            // bestFriendUid.
            viewCouple.visibility = if(data.memberUid == MyProfile.mpProfile.bestFriendUid) View.VISIBLE else View.GONE

            itemRootView.tag = data
        }

    }
}

/*
 * Shows a message, the optional friend's profile picture and a list of the given pets, then
 * reports the pet the user picks. Tapping a pet fires UI command 14 with its UserPetInfo and
 * closes the popup. The close button closes it without firing anything.
 */
package com.qualavik.mylittlepet.ui.popups

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.qualavik.appframework.pattern.OnUICommandListener
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.data.HelloPetFriend
import com.qualavik.mylittlepet.data.UserPetInfo
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.pet.ObjResManager

class SelectPetPopupView(context: Context, controller: LightPopupViewController, commandIntf: OnUICommandListener, var friend: HelloPetFriend?, var petInfos : Array<UserPetInfo>, var message: String) : LightPopupView(context, controller) {

    init {
        listener = commandIntf
    }

    override fun createView() : View {
        val popupView = safeInflate(R.layout.popup_select_pet)

        val tvMessage = popupView.findViewById<TextView>(R.id.text_message)
        tvMessage.text = message

        // With no friend, the profile image stays as the layout sets it.
        friend?.let {
            val ivProfile = popupView.findViewById<ImageView>(R.id.iv_profile)
            Constants.setProfileImage(ivProfile, it.imageUrl)
        }

        initListView(popupView)

        val btnClose = popupView.findViewById<View>(R.id.btn_close)
        btnClose.singleClick {
            closePopupView()
        }

        return popupView;
    }

    private fun initListView(parent : View) {
        val listView = parent.findViewById<ListView>(R.id.list_view)
        // Layout resource 0 is passed because getView inflates row_pet_item itself, reusing
        // convertView whenever the list hands one back.
        listView.adapter = object : ArrayAdapter<UserPetInfo>(context, 0, petInfos) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: safeInflate(R.layout.row_pet_item)
                val info = petInfos[position]
                val petId = info.petId
                val ivIcon = view.findViewById<ImageView>(R.id.image_user_profile)
                // The icon is looked up by pet id with a file name built from that id. For
                // example, pet 3 uses pet_large_3.png, and pet_large_default is given as the
                // default drawable.
                ivIcon.setImageBitmap(ObjResManager.loadPetIconBitmap(petId, "pet_large_${petId}.png", R.drawable.pet_large_default))

                val tvTitle = view.findViewById<TextView>(R.id.tv_row_title)
                tvTitle.text = info.name

                return view
            }
        }

        // The position indexes petInfos directly, matching the order the adapter shows.
        listView.setOnItemClickListener { _, _, position, _ ->
            val selectedInfo = petInfos[position]
            fireUICommand(14, selectedInfo)
            closePopupView()
        }
    }
}

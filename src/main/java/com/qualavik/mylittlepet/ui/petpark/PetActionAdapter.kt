/*
 * Lays out the pet detail screen's actions three per list row, optionally giving the first slot of
 * the first row to a video ad. It reads `actions` and `supportVideoAd` from the owning
 * `PetDetailActivity` on every call, so changes there show after the list refreshes. The ad row's
 * view is kept on the activity in `videoAdLineView`. Each of a row's three containers is filled
 * through `initActionContainer`, which gets null for slots past the end of the list.
 */
package com.qualavik.mylittlepet.ui.petpark

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.qualavik.appframework.util.ControlUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.pet.ObjAction

class PetActionAdapter(private val activity:PetDetailActivity) : ArrayAdapter<ObjAction>(activity, 0) {

    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Type 1 marks the ad row, so the list only hands that view back as `convertView` to a
     * position of the same type.
     */
    override fun getItemViewType(position: Int): Int {
        return if( activity.supportVideoAd && position == 0 ) 1 else 0
    }

    /**
     * Ceiling division over the slot count: 7 actions plus the ad gives (8 + 2) / 3 = 3 rows, so
     * the last row always holds at least one action.
     */
    override fun getCount(): Int {
        // The video ad takes the first slot of the first row; three slots per row
        return (activity.actions.size + (if( activity.supportVideoAd ) 1 else 0) + 2) / 3
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val isFirstViewItem = (activity.supportVideoAd && position == 0)

        val retView = if( convertView == null ){
            if( isFirstViewItem ) {
                // Only one ad row view is ever inflated; later requests reuse the instance stored
                // on the activity.
                if( activity.videoAdLineView != null ) activity.videoAdLineView
                else {
                    val v = ControlUtil.safeInflate(activity.layoutInflater, R.layout.row_pet_action_line_first, null)
                    activity.videoAdLineView = v
                    v
                }
            }
            else ControlUtil.safeInflate(activity.layoutInflater, R.layout.row_pet_action_line, null)
        } else {
            // If ads were turned off after the ad row was cached, position 0 gets a fresh normal
            // row and the cache is cleared.
            if( !activity.supportVideoAd && activity.videoAdLineView != null && position == 0 ) {
                activity.videoAdLineView = null
                ControlUtil.safeInflate(activity.layoutInflater, R.layout.row_pet_action_line, null)
            }
            else convertView
        }

        // Subtracting the ad's slot maps a row to its first action: with the ad, row 1 starts at 3
        // - 1 = 2 because row 0 showed actions 0 and 1. For row 0 it starts at -1 and is advanced
        // past the ad slot.
        var index = position*3 - if( activity.supportVideoAd ) 1 else 0

        var view = retView!!.findViewById<View>(R.id.pet_action_1)
        if( isFirstViewItem ) {
            activity.initActionContainer(view, null, true )
            index++
        } else {
            val action1 = activity.actions[index]
            activity.initActionContainer(view, action1, false )
            index++
        }

        val maxActionCount = activity.actions.size

        // The second and third slots may fall past the end of the list, and then get null.
        var action2: ObjAction? = null
        if( index < maxActionCount ) {
            action2 = activity.actions[index]
            index++
        }

        view = retView.findViewById(R.id.pet_action_2)
        activity.initActionContainer(view, action2, false)

        var action3: ObjAction? = null
        if( index < maxActionCount )
            action3 = activity.actions[index]

        view = retView.findViewById(R.id.pet_action_3)
        activity.initActionContainer(view, action3, false)

        return retView
    }


}

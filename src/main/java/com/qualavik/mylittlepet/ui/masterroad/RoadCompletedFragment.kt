/*
 * The last page of the road pager, which RoadActivity's adapter returns once the stage is -1 and
 * count is one past the mission count. It inflates the completion layout and wires one button that
 * closes the host activity through getBaseActivity.
 */
package com.qualavik.mylittlepet.ui.masterroad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.qualavik.appframework.util.singleClick
import com.qualavik.mylittlepet.R

class RoadCompletedFragment: RoadBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_road_completed, container, false)

        val btnBmFinish = view.findViewById<View>(R.id.btn_bm_finish)
        btnBmFinish.singleClick {
            // The ?. skips finish when the fragment has no activity attached.
            getBaseActivity()?.finish()
        }

        return view
    }


    companion object {
        fun newInstance(): RoadCompletedFragment {
            return RoadCompletedFragment()
        }
    }

}

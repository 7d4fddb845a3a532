/*
 * Final road page, shown once every mission is done; its button closes the host activity through
 * getRoadActivity.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qualavik.mylittlepet.R;

public class RoadCompletedFragment extends BaseRoadFragment {
    public static RoadCompletedFragment newInstance() {
        RoadCompletedFragment fragment = new RoadCompletedFragment();
        // Takes no arguments because the page shows the same content for everyone.
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.fragment_road_completed, container, false);

        View btn = layout.findViewById(R.id.btn_bm_finish);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host must be a BaseActivity, such as RoadActivity, or the cast in
                // getRoadActivity throws.
                getRoadActivity().finish();
            }
        });
        return layout;
    }
}

/*
 * Gives road fragments their host activity as a BaseActivity, via a cast that throws if it is
 * anything else.
 */
package com.qualavik.mylittlepet.ui.masterroad;

import androidx.fragment.app.Fragment;

import com.qualavik.mylittlepet.ui.common.BaseActivity;

public class BaseRoadFragment extends Fragment {
    protected BaseActivity getRoadActivity() {
        return (BaseActivity)getActivity();
    }
}

/*
 * Shows the test layout and sets up its pet control so it can move, starts centered, responds to
 * touch but not to dragging, and loads the "pet" resources with the id "1003".
 */
package com.qualavik.mylittlepet.ui.main;

import android.os.Bundle;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

/**
 * UI 테스트용 Activity
 */
public class TestActivity extends BaseActivity {
    @Override
    protected String getTrackingName() {
        return "테스트";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // The cast needs the pet_control view in activity_test to be a PetControl, or onCreate
        // throws ClassCastException.
        PetControl control = (PetControl)findViewById(R.id.pet_control);
        control.setCanMove(true);
        control.setInitialCenter(true);
        control.setTouchable(true);
        control.setDraggable(false);
        control.setResInfo("pet", "1003");
    }
}

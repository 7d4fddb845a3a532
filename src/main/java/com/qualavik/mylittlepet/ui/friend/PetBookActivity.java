/*
 * Shows a pet book: a grid of pet badges with a badge count for each pet, plus a title,
 * master-grade badge and stars. It shows either the signed-in user's book or, when the intent
 * carries friendUid, that user's book as fetched from GetUserInfo. For the own book, a successful
 * user-data load leads to bindMyProfile and a master-grade check, which onResume repeats once the
 * grid exists. When the stored master grade differs from the profile's, GetPetInfo is fetched
 * first to refresh the cached sale info, and its success runs the check again so the new-grade
 * popup can appear. Failed loads offer a retry or close the screen.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.popup.NewPetMasterPopup;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.common.PetMasterBadgeView;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;

import app.command.ApiRequest;
import app.command.Command;

import util.Dialogs;
import util.DisplayUtil;
import util.StringHelper;

public class PetBookActivity extends BaseActivity {

    /**
     * One grid cell: a pet id and how many badges the shown user holds for it.
     */
    class PetBookItem {
        public String petId;
        public int petCount;
    }

    /**
     * Null for the own book; set once GetUserInfo succeeds, after which badge counts come from it.
     */
    HelloPetFriend friend;
    /**
     * Assigned by the bind methods; onResume treats a non-null grid as proof that the own book was
     * drawn once.
     */
    GridView gridView;
    /**
     * Stays true until GetPetInfo succeeds, after which the grade check no longer fetches pet
     * info.
     */
    boolean saleInfoPending = true;

    void openPetDetail(String petId) {
        Intent i = new Intent(this, PetDetailActivity.class);
        i.putExtra("petId", petId);

        startActivity(i);
    }

    @Override
    protected void onUserDataLoaded(boolean result) {
        super.onUserDataLoaded(result);
        if (!result) {
            Dialogs.showAlertConfirm(this, true, lastError.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fetchUserData(true, 191);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }

        bindMyProfile();
        notifyMasterGradeChange();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_book);

        Point size = DisplayUtil.getDisplaySize(false);
        float scaleX = (float) size.x / DisplayUtil.PixelFromDP(360);
        float scaleY = (float) size.y / DisplayUtil.PixelFromDP(640);

        // The body is scaled to fit a 360x640 dp design while keeping its aspect ratio, using the
        // smaller ratio; if 360 dp is 720 px and 640 dp is 1280 px, a 720x1600 px display gives
        // 1.0 and 1.25, so 1.0 is used.
        float scale = scaleX < scaleY ? scaleX : scaleY;
        View v = findViewById(R.id.layer_body);
        v.setScaleX(scale);
        v.setScaleY(scale);

        Intent intent = getIntent();
        String uid = intent.getStringExtra("friendUid");
        // Without a friend uid the screen shows the user's own data, loaded through the base
        // class.
        if (uid == null)
            fetchUserData(true, 191);
        else
            requestUserInfo(uid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only for an own book bound earlier: rebinds from current profile data and rechecks the
        // grade on return.
        if (gridView != null && friend == null) {
            bindMyProfile();
            notifyMasterGradeChange();
        }
    }

    /**
     * gradeChanged needs only a difference. gradeUp and maxGradeChanged also need a stored value
     * other than -1 and a nonzero current value, so they also hold when the grade drops to a
     * nonzero value.
     */
    void notifyMasterGradeChange() {
        int lastMasterGrade = MyProfile.getUserActionData().getLastMasterGrade();
        int currMasterGrade = MyProfile.getProfile().getMasterGrade();
        boolean gradeChanged = (lastMasterGrade != currMasterGrade);
        boolean gradeUp = (lastMasterGrade != -1 && lastMasterGrade != currMasterGrade && currMasterGrade != 0);

        int lastMaxMasterGrade = MyProfile.getUserActionData().getLastMasterMaxGrade();
        int currMaxMasterGrade = MyProfile.getProfile().getMasterMaxGrade();
        boolean maxGradeChanged = (lastMaxMasterGrade != -1 && lastMaxMasterGrade != currMaxMasterGrade && currMaxMasterGrade != 0);

        // With stored 2 and current 3, the first call fetches pet info; on success the second call
        // stores 3 and the current max grade and shows the popup, and later calls see no change.
        if (gradeChanged && saleInfoPending) {
            requestPetInfo();
        }
        else if (gradeUp || maxGradeChanged) {
            // The stored grades are updated before the popup is shown, so the same change does not
            // show it again.
            MyProfile.getUserActionData().setLastMasterGrade(currMasterGrade);
            MyProfile.getUserActionData().setLastMasterMaxGrade(currMaxMasterGrade);

            NewPetMasterPopup popup = new NewPetMasterPopup(this, popupController, maxGradeChanged);
            popup.show();
        }
    }

    /**
     * Cells follow the raw pet data order, filtered by the cached pet sequence; with no sequence
     * the grid is empty.
     */
    ArrayAdapter<PetBookItem> createPetAdapter() {
        ArrayAdapter<PetBookItem> adapter = new ArrayAdapter<PetBookItem>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = inflateView(R.layout.view_pet_book_item);

                PetBookItem item = getItem(position);
                bindPetItem(convertView, item);

                // Padding is set on every cell, 10 dp only on the last, because reused cells would
                // otherwise keep a stale bottom padding.
                int padding = (position == getCount() - 1) ? DisplayUtil.PixelFromDP(10) : 0;
                convertView.setPadding(0, 0, 0, padding);
                return convertView;
            }
        };

        String seq = RawDataCache.getInstance().getPetSequence();
        if (seq == null) {
            return adapter;
        }

        RawDataPet[] rawPets = RawDataCache.getInstance().getPetRawData();

        for (RawDataPet p : rawPets) {
            String petId = p.getObjId();

            // A pet is listed only if containsString finds its id in the sequence string,
            // searching from index 0.
            if (StringHelper.containsString(seq, petId, 0)) {
                PetBookItem item = new PetBookItem();
                item.petId = petId;
                if (friend != null) {
                    item.petCount = friend.getBadgeCountWithPetId(petId);
                } else {
                    item.petCount = MyProfile.getPets().getMyBadgeCount(petId);
                }
                adapter.add(item);
            }
        }
        return adapter;
    }

    void handleSaleInfoResult(ApiRequest comd) {
        if (comd.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, true, comd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPetInfo();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }

        // The response is written into the shared raw data cache before the grade check runs
        // again.
        RawDataCache.getInstance().updateSaleInfo(comd.getBody());

        saleInfoPending = false;
        notifyMasterGradeChange();
    }

    void handleUserInfoResult(ApiRequest comd) {
        if (comd.getErrorCode() != 0) {
            Dialogs.showAlertConfirm(this, true, comd.getErrorMsg(), R.string.common_button_retry, R.string.common_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry reads the uid from the intent again rather than keeping
                            // it.
                            requestUserInfo(getIntent().getStringExtra("friendUid"));
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return;
        }

        // Set before binding, so createPetAdapter takes badge counts from the friend.
        friend = new HelloPetFriend(comd.getBody());
        bindFriendProfile();
    }

    /**
     * Rebuilds the adapter on each call, so the own book's counts come from the profile data
     * current at that moment.
     */
    void bindMyProfile() {
        ViewAnimationHelper.setTextView(this, R.id.tv_petbook_title, MyProfile.getProfile().getNickname(false));

        int masterGrade = MyProfile.getProfile().getMasterGrade();
        ImageView badgeImage = findViewById(R.id.iv_master_badge);
        ViewAnimationHelper.setMasterGrade(badgeImage, masterGrade);

        // Stars are selected rather than hidden: grade 3 selects stars 1 to 3.
        findViewById(R.id.iv_profile_star_1).setSelected((masterGrade >= 1));
        findViewById(R.id.iv_profile_star_2).setSelected((masterGrade >= 2));
        findViewById(R.id.iv_profile_star_3).setSelected((masterGrade >= 3));
        findViewById(R.id.iv_profile_star_4).setSelected((masterGrade >= 4));
        findViewById(R.id.iv_profile_star_5).setSelected((masterGrade >= 5));

        findViewById(R.id.btn_hall_of_fame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHallOfFame();
            }
        });

        gridView = (GridView) findViewById(R.id.grid_view);
        ArrayAdapter<PetBookItem> adapter = createPetAdapter();
        gridView.setAdapter(adapter);

        // Touching the background closes the screen.
        findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void bindPetItem(View v, PetBookItem item) {
        PetMasterBadgeView badgeView = (PetMasterBadgeView) v.findViewById(R.id.view_badge);
        // The tag lets the click listener find the item for a reused cell.
        badgeView.setTag(item);
        badgeView.setBadgeInfo(item.petId, item.petCount);

        badgeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PetBookItem item = (PetBookItem) v.getTag();
                openPetDetail(item.petId);
            }
        });
    }

    /**
     * Same binding as bindMyProfile, but name, grade and counts come from friend.
     */
    void bindFriendProfile() {
        ViewAnimationHelper.setTextView(this, R.id.tv_petbook_title, friend.getName());

        int masterGrade = friend.getMasterGrade();
        ImageView badgeImage = findViewById(R.id.iv_master_badge);
        ViewAnimationHelper.setMasterGrade(badgeImage, masterGrade);

        findViewById(R.id.iv_profile_star_1).setSelected((masterGrade >= 1));
        findViewById(R.id.iv_profile_star_2).setSelected((masterGrade >= 2));
        findViewById(R.id.iv_profile_star_3).setSelected((masterGrade >= 3));
        findViewById(R.id.iv_profile_star_4).setSelected((masterGrade >= 4));
        findViewById(R.id.iv_profile_star_5).setSelected((masterGrade >= 5));

        findViewById(R.id.btn_hall_of_fame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHallOfFame();
            }
        });

        gridView = (GridView) findViewById(R.id.grid_view);
        ArrayAdapter<PetBookItem> adapter = createPetAdapter();
        gridView.setAdapter(adapter);

        findViewById(R.id.popup_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void requestPetInfo() {
        Dialogs.showProgress(this);
        ApiRequest comd = new ApiRequest(this, PetUtils.getAPIUrl("GetPetInfo"));
        // The cache's raw pet data date is sent as updateDate; the progress dialog is hidden in
        // the callback unless the activity is destroyed.
        comd.addPostBodyVariable("updateDate", "" + RawDataCache.getInstance().getRawDataPetsDate());

        comd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command comd) {
                if (destroyed)
                    return;

                Dialogs.hideProgress(PetBookActivity.this);
                handleSaleInfoResult((ApiRequest) comd);
            }
        });
        comd.execute();
    }

    void requestUserInfo(String uid) {
        Dialogs.showProgress(this);
        ApiRequest comd = new ApiRequest(this, PetUtils.getAPIUrl("GetUserInfo"));
        // The target uid selects whose profile and badge counts come back.
        comd.addPostBodyVariable("targetUid", uid);

        comd.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command comd) {
                if (destroyed)
                    return;

                Dialogs.hideProgress(PetBookActivity.this);
                handleUserInfoResult((ApiRequest) comd);
            }
        });
        comd.execute();
    }

    void openHallOfFame() {
        Intent i = new Intent(this, HallOfFameActivity.class);
        startActivity(i);
    }

    @Override
    protected String getTrackingName() {
        return "펫북";
    }
}

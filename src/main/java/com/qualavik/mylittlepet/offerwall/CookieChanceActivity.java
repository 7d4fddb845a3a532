/*
 * Shows two progress counters with their reward descriptions and three badge icons, plus a close
 * button and a button that opens OfferwallActivity. The text comes from slash-separated strings
 * read from RawDataCache and MyProfile. onCreate lays out and fills the views through initViews,
 * then calls fetchUserData. When BaseActivity reports the load through onUserDataLoaded,
 * updateCounts rereads the profile strings so the counters show the refreshed values. Every string
 * is split on "/" and read through getPart, so a missing string or too few fields prints "-"
 * instead of throwing.
 */
package com.qualavik.mylittlepet.offerwall;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.offerwall.OfferwallActivity;

public class CookieChanceActivity extends BaseActivity {

    @Override
    protected void onUserDataLoaded(boolean succeeded) {
        super.onUserDataLoaded(succeeded);

        // Runs whether or not the load succeeded; on failure it redisplays whatever the profile
        // currently holds.
        updateCounts();
    }

    /**
     * Guards both a null array (the source string was null) and an index past the end; negative
     * indexes are not checked, but every caller passes 0 to 3. For example, splitting "3/10" and
     * asking for part 2 gives "-".
     */
    String getPart(String[] parts, int c) {
        if(parts == null || c >= parts.length) return "-";
        return parts[c];
    }

    void initViews() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fields 1, 2 and 3 of this string fill the description's three placeholders in that
        // order, and fields 2 and 3 are also shown alone in the reward views; field 0 is not read
        // here.
        String info = RawDataCache.getInstance().getC2Info();
        // The formatted text is rendered as HTML, where plain newlines would collapse, so each \n
        // is replaced by <BR/> before Html.fromHtml.
        String[] c2Info = info != null ? info.split("/") : null;
        ((TextView)findViewById(R.id.tv_best_desc)).setText(Html.fromHtml(String.format(getString(R.string.mycookie_ui_chance_type_best_desc), getPart(c2Info, 1), getPart(c2Info, 2), getPart(c2Info, 3)).replace("\n", "<BR/>")));
        ViewAnimationHelper.setTextView(this, R.id.tv_best_reward_cookie, getPart(c2Info, 2));
        ViewAnimationHelper.setTextView(this, R.id.tv_best_reward_ticket, getPart(c2Info, 3));

        // Only field 1 of the pet progress string appears in the description; fields 0 and 1 form
        // the counter that updateCounts shows.
        info = MyProfile.getProfile().getPProc();
        String pPid[] = info != null ? info.split("/") : null;
        ((TextView)findViewById(R.id.tv_pet_desc)).setText(Html.fromHtml(String.format(getString(R.string.mycookie_ui_chance_type_pet_desc), getPart(pPid, 1)).replace("\n", "<BR/>")));

        // Fills the counters right away from the cached profile, before fetchUserData in onCreate
        // has refreshed it.
        updateCounts();

        // setup offerwall button
        findViewById(R.id.btn_offerwall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOfferwall();
            }
        });

        ImageView iv = (ImageView)findViewById(R.id.iv_badge_1004);
        iv.setImageBitmap(ObjResManager.INSTANCE.loadPetIconBitmap("1004", "img_badge_1004_on.png", 0));
        iv = (ImageView)findViewById(R.id.iv_badge_1014);
        iv.setImageBitmap(ObjResManager.INSTANCE.loadPetIconBitmap("1014", "img_badge_1014_on.png", 0));
        iv = (ImageView)findViewById(R.id.iv_badge_1015);
        iv.setImageBitmap(ObjResManager.INSTANCE.loadPetIconBitmap("1015", "img_badge_1015_on.png", 0));
    }

    void openOfferwall() {
        Intent intent = new Intent(this, OfferwallActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings back an existing OfferwallActivity in the task
        // and closes anything stacked above it, rather than starting a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // ========================================================================================
    // Activity Lifecycle handlers
    // ========================================================================================


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load layout XML, setup views
        setContentView(R.layout.activity_cookie_chance);
        initViews();

        fetchUserData(true, 5);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ========================================================================================
    // Implementation
    // ========================================================================================

    void updateCounts() {
        // Each counter shows fields 0 and 1 as "a/b": a profile value of "3/10" displays 3/10, and
        // a null value displays -/-.
        String info = MyProfile.getProfile().getC2Proc();
        String c2Proc[] = info != null ? info.split("/") : null;
        ViewAnimationHelper.setTextView(this, R.id.tv_best_count, String.format("%s/%s", getPart(c2Proc, 0), getPart(c2Proc, 1)));

        info = MyProfile.getProfile().getPProc();
        String pProc[] = info != null ? info.split("/") : null;
        ViewAnimationHelper.setTextView(this, R.id.tv_pet_count, String.format("%s/%s", getPart(pProc, 0), getPart(pProc, 1)));
    }

    @Override
    protected String getTrackingName() {
        return "쿠키찬스";
    }
}

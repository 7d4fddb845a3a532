/*
 * Shows a pet's badge image with a star-count image overlaid near its lower right, optionally with
 * a white circle behind it. setBadgeInfo picks the badge's on or off bitmap by whether any stars
 * are earned, and picks the star image by the count.
 */
package com.qualavik.mylittlepet.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.pet.ObjResourceManager;

import util.DisplayUtil;

public class PetMasterBadgeView extends FrameLayout
{
	public PetMasterBadgeView(Context context) {
		super(context);
		initViews();
	}
	public PetMasterBadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	protected void initViews() {
		badgeImage = new ImageView(getContext());
		// The star sits 39dp right and 37dp down, so it overlaps the lower-right part of the 65 by
		// 66dp badge.
		LayoutParams lp = new LayoutParams(DisplayUtil.PixelFromDP(65), DisplayUtil.PixelFromDP(66));
		addView(badgeImage, lp);

		starImage = new ImageView(getContext());
		lp = new LayoutParams(DisplayUtil.PixelFromDP(34.5f), DisplayUtil.PixelFromDP(36));
		lp.setMargins(DisplayUtil.PixelFromDP(39), DisplayUtil.PixelFromDP(37), 0, 0);
		addView(starImage, lp);
	}

	public static Bitmap getPetResBitmap(String petId, boolean enabled)
	{
		// Chick pets all share the badge of id 2010. The file name is img_badge_<id>_on.png or
		// img_badge_<id>_off.png.
		String masterPetId = PetInfo.CREATOR.isChick(petId) ? "2010" : petId;
		String badgeName = String.format(enabled ? "img_badge_%s_on.png" : "img_badge_%s_off.png", masterPetId);
		return ObjResourceManager.getInstance().loadPetIconBitmap(masterPetId, badgeName, 0);
	}

	ImageView badgeImage;
	ImageView starImage;
	
	public void setBadgeInfo(String petId, int stars) {
		RawDataPet masterData = RawDataCache.getInstance().findPetData(petId);
		this.badgeImage.setImageBitmap(getPetResBitmap(petId, stars > 0));

		// A pet whose data has a heart count gets the full five stars once it has at least one
		// star.
		if(stars > 0 && masterData != null && masterData.getHeartCnt() > 0)
			stars = 5;
		int starRes = getStarResId(stars);
		this.starImage.setImageResource(starRes);
	}

	ImageView whiteBackImage;
	public void setUseWhiteBack() {
		if(whiteBackImage != null)
			return;

		int margin = DisplayUtil.PixelFromDP(3);
		whiteBackImage = new ImageView(getContext());
		whiteBackImage.setPadding(margin, margin, margin, margin);
		whiteBackImage.setScaleType(ImageView.ScaleType.FIT_XY);
		whiteBackImage.setImageResource(R.drawable.bg_white_circle);
		// Inserted at index 0 so it draws behind the badge, using the badge's size and a 3dp
		// padding to inset the circle.
		addView(whiteBackImage, 0, badgeImage.getLayoutParams());
	}

	int getStarResId(int stars) {
		switch(stars) {
			// Zero gives resource 0, which shows no star; any value above 4 or below 0 falls
			// through to the five-star image.
			case 0:
				return 0;
			case 1:
				return R.drawable.img_badge_star_1;
			case 2:
				return R.drawable.img_badge_star_2;
			case 3:
				return R.drawable.img_badge_star_3;
			case 4:
				return R.drawable.img_badge_star_4;
		}
		return R.drawable.img_badge_star_5;
	}
}

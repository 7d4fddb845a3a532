/*
 * Shows a room item as an ObjControl: the wallpaper category reports pinned-bottom and floor
 * reports pinned-top-left, item sounds play on init, show, hide and resize, and petting is
 * blocked. When the item's parameter URI has host "photo", a photo view is inserted behind the
 * item's other children, configured from query parameters (placeholder action, circle or corner
 * radii, padding). Local file or content photos are decoded in the background into a thumbnail.
 * That thumbnail is saved to a file that the control owns and deletes on reload or clearAll.
 * applyItemData rebuilds the photo view whenever the resource arrives or the user item info
 * changes.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.ui.photo.PhotoDecodeTask;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.Command;
import util.BitmapUtils;
import util.FileUtils;

import java.io.File;

public class ItemControl extends ObjControl {
	/**
	 * This flag and wallpaperFlag are set in setResInfo from the category encoded in the resource
	 * id.
	 */
	protected boolean floorFlag;
	protected boolean wallpaperFlag;
	protected ItemInfo.ItemCategory itemCategory;
	protected RoomItemInfo userItemInfo;
	protected SimpleDraweeView photoView;
	/**
	 * The pending thumbnail decode, or null when none is running.
	 */
	protected PhotoDecodeTask thumbnailCommand;
	/**
	 * Path of the JPEG saved from the last decoded thumbnail, or null when none exists.
	 */
	protected String photoFilePath;

	@Override
	protected void applyResourceScale() {
		super.applyResourceScale();

		// Set after the base scaling, so every item sets blockPetting.
		blockPetting = true;
	}

	public ItemControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		petDirection = ObjControlBase.HorizontalSide.Left;
	}

	public ItemControl(Context context, boolean desktopMode) {
		super(context, desktopMode);

		petDirection = ObjControlBase.HorizontalSide.Left;
	}

	@Override
	protected boolean isPinnedBottom() { return wallpaperFlag; }

	@Override
	protected boolean isPinnedTopLeft() { return floorFlag; }


	@Override
	public boolean canPlayDoubleTap() { return true; }

	@Override
	protected void onShown() {
		SoundManager.getInstance().playSound(null, "[item_tap.ogg]", 0);
	}

	@Override
	protected void onHidden() {
		SoundManager.getInstance().playSound(null, "[item_drop.ogg]", 0);
	}

	/**
	 * The reference is dropped after cancelling, so repeat calls do nothing.
	 */
	void cancelThumbnailCommand() {
		if(thumbnailCommand != null) {
			thumbnailCommand.cancel();
			thumbnailCommand = null;
		}
	}

	@Override
	protected void onResize() {
		SoundManager.getInstance().playSound(null, "[item_pick.ogg]", 0);
	}

	/**
	 * The null guard and the reset after deleting make repeat calls no-ops.
	 */
	void deletePhotoFile() {
		if(photoFilePath == null) return;

		FileUtils.deleteFile(photoFilePath);
		photoFilePath = null;
	}

	void loadPhoto(String photoUrl) {
		// The previous thumbnail file and any pending decode are cleared first, so only one decode
		// runs and no old file is left behind.
		deletePhotoFile();
		cancelThumbnailCommand();

		PhotoStateData[] photoData = { new PhotoStateData(photoUrl) };
		thumbnailCommand = new PhotoDecodeTask(photoData, 1024, 160, 160, false);
		thumbnailCommand.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				PhotoDecodeTask taskCmd = (PhotoDecodeTask)command;
				// The result is used only when decoding succeeded and the photo view still exists,
				// since applyItemData or clearAll may have removed it meanwhile.
				if(taskCmd.getErrorCode() == 0 && photoView != null) {
					Bitmap bitmap = taskCmd.getPhotoList()[0].getThumbnail();
					if(bitmap != null) {
						// The thumbnail goes to a fresh file whose path is kept so deletePhotoFile
						// can remove it later; the view then loads it by file URI.
						photoFilePath = PetUtils.getNewPhotoFilename(true, ".dat");
						BitmapUtils.saveBitmapToJpg(bitmap, photoFilePath, 90);

						photoView.setImageURI(Uri.fromFile(new File(photoFilePath)));
					}

				}
				// The finished task is cleared whether or not it succeeded.
				cancelThumbnailCommand();
			}
		});
		thumbnailCommand.execute();
	}

	@Override
	protected void onInit() {
		SoundManager.getInstance().playSound(null, "[item_tap.ogg]", 0);
	}

	protected void setupPhotoView(String photoKey, Uri params) {
		// Desktop mode never shows a photo.
		if(desktopMode) return;

		if(photoView != null) {
			removeView(photoView);
			photoView = null;
		}

		GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());

		// defAction holds a numeric action id; the first frame of that action becomes a
		// center-cropped placeholder. A non-numeric value throws NumberFormatException.
		String defAction = params.getQueryParameter("defAction");
		if(defAction != null) {
			int actionId = Integer.valueOf(defAction);
			ObjAction action = objResource.getObjActionById(actionId);
			if(action != null) {
				Bitmap bitmap = objResource.getBitmapForFrame(action.getFrames()[0], false);
				if(bitmap != null) {
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
					hierarchyBuilder.setPlaceholderImage(drawable, ScalingUtils.ScaleType.CENTER_CROP);
				}
			}
		}
		// asCircle=Y takes precedence over round. round takes one radius for all corners or four
		// comma-separated radii, e.g. round=8 gives 8,8,8,8; any other count leaves the corners
		// square.
		if("Y".equals(params.getQueryParameter("asCircle"))) {
			hierarchyBuilder.setRoundingParams(RoundingParams.asCircle());
		}else {
			String strRound = params.getQueryParameter("round");
			if(strRound != null) {
				String[] arr = strRound.split(",");
				if(arr.length == 1) {
					float round = Float.valueOf(arr[0]);
					hierarchyBuilder.setRoundingParams(RoundingParams.fromCornersRadii(round, round, round, round));
				}else if(arr.length == 4) {
					float[] floatArr = { Float.valueOf(arr[0]), Float.valueOf(arr[1]),
										Float.valueOf(arr[2]), Float.valueOf(arr[3]) };
					hierarchyBuilder.setRoundingParams(RoundingParams.fromCornersRadii(floatArr));
				}
			}
		}
		photoView = new SimpleDraweeView(getContext(), hierarchyBuilder.build());
		photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// margin takes one or four values, each multiplied by baseImageScale and truncated, then
		// applied as padding; e.g. margin=10 at scale 1.5 gives 15 on every side. Any other count
		// applies no padding.
		String strMargin = params.getQueryParameter("margin");
		int[] margins = null;
		if(strMargin != null) {
			String[] arr = strMargin.split(",");
			if(arr.length == 1) {
				margins = new int[] { 0, 0, 0, 0 };
				margins[0] = margins[1] = margins[2] = margins[3] = (int)(Float.valueOf(arr[0]) * baseImageScale);
			}else if(arr.length == 4) {
				margins = new int[] { (int)(Float.valueOf(arr[0]) * baseImageScale),
									 (int)(Float.valueOf(arr[1]) * baseImageScale),
									 (int)(Float.valueOf(arr[2]) * baseImageScale),
									 (int)(Float.valueOf(arr[3]) * baseImageScale)};
			}
		}
		if(margins != null) {
			photoView.setPadding(margins[0], margins[1], margins[2], margins[3]);
		}
		// Index 0 places the photo behind the item's other children.
		addView(photoView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if(photoKey == null) {
			photoView.setImageURI(null);
		}else {
			String photoUrl = PetUtils.getPhotoUrl(photoKey);
			if(photoUrl.startsWith("file://") || photoUrl.startsWith("content://")) {
				loadPhoto(photoUrl);
			}else {
				photoView.setImageURI(Uri.parse(photoUrl));
			}
		}

	}

	public void applyItemData() {
		// Any existing photo view is removed and decoding is cancelled first, so repeated calls
		// never stack views. The method then returns early when there is no resource, the info is
		// not an ItemInfo, or there is no param.
		if(photoView != null) {
			removeView(photoView);
			photoView = null;
		}
		cancelThumbnailCommand();

		if(objResource == null) return;

		ObjInfo objInfo = objResource.getObjInfo();
		if(objInfo == null || !(objInfo instanceof ItemInfo)) return;
		Uri params = ((ItemInfo)objInfo).getParam();
		if(params == null) return;

		String host = params.getHost();
		if("photo".equals(host)) {
			// The photo key comes from the user's item data, which may still be unset.
			setupPhotoView(userItemInfo != null ? userItemInfo.getItemData() : null, params);
		}

	}

	@Override
	public void clearAll(boolean clearInPool) {
		super.clearAll(clearInPool);
		if(photoView != null) {
			removeView(photoView);
			photoView = null;
		}
		cancelThumbnailCommand();
		// Also removes the thumbnail file this control saved.
		deletePhotoFile();
	}

	@Override
	protected void resetStateInitialized() {
		super.resetStateInitialized();
	}

	public ItemInfo.ItemCategory getItemCategory() { return itemCategory; }
	public ItemInfo getItemInfo() { return objResource == null ? null : (ItemInfo)objResource.getObjInfo(); }

	public RoomItemInfo getUserItemInfo() { return userItemInfo; }

	/**
	 * Uses the same host check as applyItemData but needs no view to exist.
	 */
	public boolean hasPhotoConatiner() {
		ItemInfo itemInfo = getItemInfo();
		if(itemInfo == null) return false;

		Uri params = itemInfo.getParam();
		if(params == null) return false;

		return "photo".equals(params.getHost());

	}

	@Override
	public void onObjResourceResult(ObjResource resource) {
		super.onObjResourceResult(resource);

		// The photo view is rebuilt each time a resource arrives.
		applyItemData();
	}

	@Override
	public void setResInfo(String resName, String resId) {
		// The flags are derived from the id prefix before delegating, e.g. resId "1201" gives
		// Floor, so floorFlag is true and wallpaperFlag is false.
		itemCategory = ItemInfo.getItemCategoryFromUid(resId);
		wallpaperFlag = (itemCategory == ItemInfo.ItemCategory.Wallpaper);
		floorFlag = (itemCategory == ItemInfo.ItemCategory.Floor);
		super.setResInfo(resName, resId);
	}

	public void setUserItemInfo(RoomItemInfo roomItemInfo) {
		userItemInfo = roomItemInfo;

		// Rebuilds the photo view from the new item data.
		applyItemData();
	}
}

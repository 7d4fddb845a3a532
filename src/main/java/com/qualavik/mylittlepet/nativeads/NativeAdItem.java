/*
 * Base class for native ad providers that holds an expiry time and a single result listener.
 * Subclasses set expireTime and implement loadAd, whose outcome they report through fireOnSuccess
 * or fireOnError. getLayoutId names the layout that setContentView binds. createIconDrawable
 * supplies a random pet icon for call-to-action buttons.
 */
package com.qualavik.mylittlepet.nativeads;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.pet.ObjResourceManager;

public abstract class NativeAdItem {
    public interface NativeAdItemListener {
        void onNativeAdItemLoaded(NativeAdItem item);
        void onNativeAdItemError(NativeAdItem item, String errorMessage);
    }

    /**
     * Stays 0 unless a subclass sets it, which makes isExpired true for any positive time.
     */
    protected long expireTime;

    protected NativeAdItemListener adListener;

    public NativeAdItem() {

    }

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isExpired(long now) {
        // The comparison is strict, so at exactly expireTime the item still counts as valid.
        return now > getExpireTime();
    }

    public void setAdListener(NativeAdItemListener listener) {
        adListener = listener;
    }

    public abstract void loadAd();

    public abstract void setContentView(ViewGroup container);
    public abstract int getLayoutId();
    public boolean isExtraLayout() {
        return false;
    }

    protected Drawable createIconDrawable() {
        RawDataPet[] pets = RawDataCache.getInstance().getPetRawData();
        // The result is used as an index into pets.
        int idx = PetUtils.getRandomInt(pets.length);
        String objId = pets[idx].getObjId();
        String fileName = "pet_small_" + objId + ".png";

        Bitmap iconBitmap = ObjResourceManager.getInstance().loadPetIconBitmap(objId, fileName, R.drawable.pet_small_default);
        // Null when no bitmap loads; callers then skip setting bounds and show no icon.
        if (iconBitmap == null)
            return null;

        return new BitmapDrawable(AppState.getInstance().getContext().getResources(), iconBitmap);
    }

    public void fireOnError(String errorMessage) {
        // With no listener set, the result is silently dropped.
        if (adListener != null)
            adListener.onNativeAdItemError(NativeAdItem.this, errorMessage);
    }
    public void fireOnSuccess() {
        if (adListener != null)
            adListener.onNativeAdItemLoaded(NativeAdItem.this);
    }

}

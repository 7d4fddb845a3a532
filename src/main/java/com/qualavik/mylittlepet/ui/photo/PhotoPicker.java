/*
 * Runs one photo pick at a time, from the camera or from PhotoSelectorActivity, and hands the
 * chosen URI strings to a listener. A take method records the mode, request code, listener and
 * limit and sets capturing before checking storage permission. If permission has to be asked for,
 * handleOnRequestPermissionsResult can then rerun the same take method from those fields. The host
 * activity must forward its result, permission, create and save-state callbacks here: save and
 * create carry a pending pick across recreation under the PLL_ keys, and handleOnActivityResult
 * ends it.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.io.File;
import java.util.ArrayList;

public class PhotoPicker {
    /**
     * Stays true from the start of a take method until the matching activity result arrives. The
     * result, permission and save handlers do nothing while it is false.
     */
    protected boolean capturing;
    protected boolean multiple;
    protected boolean fromCamera;
    /**
     * Null while no pick is pending. A camera pick holds the output URI before the camera starts;
     * an album pick stays empty until the result is read.
     */
    protected ArrayList<String> captureUris;
    protected int requestCode;
    protected int maxCount;

    OnPhotoLoadedListener listener;

    public static boolean isCapturing(Bundle savedState) {
        if (savedState == null) return false;
        if (savedState.containsKey("PLL_isCapturing") == false) return false;
        return savedState.getBoolean("PLL_isCapturing");
    }

    boolean checkStoragePermission(BaseActivity activity) {
        // Runtime permissions exist only from API 23, so older versions always pass.
        if (Build.VERSION.SDK_INT < 23) return true;
        String[] missingPermissions = missingStoragePermissions();
        if (missingPermissions != null) {
            // 권한이 없으면 권한을 요청한다.
            int permissionRequestCode = 23;
            // Returning false stops the take method before captureUris is set or an activity
            // starts. The pick resumes in handleOnRequestPermissionsResult, which checks for this
            // same code.
            activity.requestPermissions(missingPermissions, R.string.etc_permission_storage, permissionRequestCode);
            return false;
        }
        return true;
    }

    String[] missingStoragePermissions() {
        Context context = AppState.getInstance().getContext();
        ArrayList<String> missingPermissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Returns null, not an empty array, when both permissions are granted, so callers test for
        // null.
        if (missingPermissions.size() == 0) {
            // 모든 권한이 있음
            return null;
        }
        return missingPermissions.toArray(new String[0]);
    }

    void deliverResult(Intent data) {
        // A non-empty list means a camera pick whose output URI was stored up front, so the intent
        // is not read at all. Otherwise the selector's PSA_Result array is used, with the single
        // data URI as a fallback.
        if (captureUris.size() == 0) {
            Parcelable[] uris = data.getParcelableArrayExtra("PSA_Result");
            if (uris == null) {
                Uri uri = data.getData();
                if (uri != null) captureUris.add(uri.toString());
            }
            else {
                for (Parcelable uri: uris) {
                    captureUris.add(((Uri) uri).toString());
                }
            }
        }

        if (listener != null) {
            listener.onPhotoLoaded(captureUris.toArray(new String[0]));
        }
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with this picker's request code while a pick is pending is consumed. The
        // pick ends and captureUris is dropped whatever the result code, but the listener hears
        // only of RESULT_OK.
        if (capturing && requestCode == this.requestCode) {
            capturing = false;
            if (resultCode == Activity.RESULT_OK) {
                deliverResult(data);
            }
            captureUris = null;
            return true;
        }
        return false;
    }

    public void handleOnCreate(Bundle savedState, OnPhotoLoadedListener listener) {
        // Nothing is restored, and the listener is not attached, unless the saved state shows a
        // pending pick.
        if (savedState == null) return;
        if ( savedState.containsKey("PLL_isCapturing") ) {
            capturing = savedState.getBoolean("PLL_isCapturing");
            if (capturing) {
                this.listener = listener;
                multiple = savedState.getBoolean("PLL_isMultiple");
                fromCamera = savedState.getBoolean("PLL_fromCamera");
                requestCode = savedState.getInt("PLL_reqCode");
                captureUris = savedState.getStringArrayList("PLL_captureUris");
                requestCode = savedState.getInt("PLL_reqCode");
                maxCount = savedState.getInt("PLL_maxCount");
            }
        }
    }

    public boolean handleOnRequestPermissionsResult(BaseActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 23) return false;

        if (!capturing) return false;

        String[] missingPermissions = missingStoragePermissions();
        // Permission is still missing after the request, so a notice is shown and the result is
        // consumed without starting a pick.
        if (missingPermissions != null) {
            Toast.makeText(activity, activity.getString(R.string.myroom_alert_insufficient_storage), Toast.LENGTH_LONG).show();
            return true;
        }

        // Repeats the original take method with the stored request code, listener and limit. This
        // time the permission check passes and the activity starts.
        if (fromCamera) {
            takePhotoFromCamera(activity, this.requestCode, listener);
        }
        else if (multiple) {
            takeMultiplePhotoFromAlbum(activity, this.requestCode, listener, maxCount);
        }
        else {
            takeSinglePhotoFromAlbum(activity, this.requestCode, listener);
        }
        return true;
    }

    public void handleOnSaveInstanceState(Bundle outState) {
        // Writes nothing while idle, which is why handleOnCreate and isCapturing treat a missing
        // key as not capturing.
        if (!capturing) return;
        outState.putBoolean("PLL_isCapturing", capturing);
        outState.putBoolean("PLL_isMultiple", multiple);
        outState.putBoolean("PLL_fromCamera", fromCamera);
        outState.putStringArrayList("PLL_captureUris", captureUris);
        outState.putInt("PLL_reqCode", requestCode);
        outState.putInt("PLL_maxCount", maxCount);
    }

    public void takePhotoFromCamera(BaseActivity activity, int requestCode, OnPhotoLoadedListener listener) {
        capturing = true;
        this.requestCode = requestCode;
        this.listener = listener;
        fromCamera = true;
        multiple = false;

        if (!checkStoragePermission(activity)) return;

        captureUris = new ArrayList<>();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoURI;
        String path = PetUtils.getNewExternalPhotoFilename(true, ".jpg");
        // Before API 24 the camera gets a file Uri. Later versions get a FileProvider content Uri
        // under the package name plus .provider, which needs a matching provider declared by the
        // app.
        if (Build.VERSION.SDK_INT < 24) {
            photoURI = Uri.fromFile(new File(path));
        }
        else {
            photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
        }
        // The output URI is recorded before launch so it survives saved state and is what
        // deliverResult reports.
        captureUris.add(photoURI.toString());

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public void takeSinglePhotoFromAlbum(BaseActivity activity, int requestCode, OnPhotoLoadedListener listener) {
        capturing = true;
        multiple = false;
        fromCamera = false;
        this.requestCode = requestCode;
        this.listener = listener;

        if (!checkStoragePermission(activity)) return;

        captureUris = new ArrayList<>();
        Intent intent = new Intent(activity, PhotoSelectorActivity.class);

        activity.startActivityForResult(intent, requestCode);
    }

    public void takeMultiplePhotoFromAlbum(BaseActivity activity, int requestCode, OnPhotoLoadedListener listener, int maxCount) {
        capturing = true;
        multiple = true;
        fromCamera = false;
        this.requestCode = requestCode;
        this.listener = listener;
        this.maxCount = maxCount;

        if (!checkStoragePermission(activity)) return;

        captureUris = new ArrayList<>();
        Intent intent = new Intent(activity, PhotoSelectorActivity.class);
        intent.putExtra("maxCount", maxCount);
        activity.startActivityForResult(intent, requestCode);
    }

    public interface OnPhotoLoadedListener {
        void onPhotoLoaded(String[] uris);
    }
}

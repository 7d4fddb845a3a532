/*
 * Shows the device's photos in a PhotoSelectorView and returns the chosen ones, or a single new
 * camera shot, as a Uri array under PSA_Result with RESULT_OK. Cancel returns RESULT_CANCELED with
 * no data. The limit comes from the maxCount intent extra, where 0 means single selection, and the
 * OK button follows the selection through onPhotoSelectChanged.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import java.io.File;

public class PhotoSelectorActivity extends BaseActivity implements PhotoSelectorView.PhotoSelectionListener {
    PhotoSelectorView selectorView;
    /**
     * URI string of the file the camera was told to write. It is kept in saved state because this
     * activity can be recreated while the camera is in front.
     */
    String cameraUri;
    int maxCount;

    @Override
    protected String getTrackingName() {
        return "사진선택";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getString("cameraUri");
        }
        setContentView(R.layout.activity_photo_selector);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the shared cache drops every cached thumbnail bitmap when the picker closes.
        ThumbnailCache.getInstance().clearCache();
    }

    void setupViews() {
        maxCount = getIntent().getIntExtra("maxCount", 0);
        selectorView = (PhotoSelectorView)findViewById(R.id.photo_selector);
        selectorView.setMaxCount(maxCount);
        selectorView.setListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSelection();
            }
        });
        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchCamera();
            }
        });
        updateOkButton();
    }

    void updateOkButton() {
        TextView btn = (TextView)findViewById(R.id.btn_ok);
        int count = selectorView.getSelCount();
        // With nothing selected the button is disabled and drawn at half opacity.
        btn.setEnabled(count > 0);
        btn.setAlpha(count > 0 ? 1.0f : 0.5f);
        // The label gains a count only when there is a limit. For example, 2 picks out of 5 read
        // as the use label followed by (2/5).
        if (maxCount == 0) return;
        btn.setText(String.format("%s (%d/%d)", getString(R.string.common_button_use), count, maxCount));
    }

    void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri photoURI;
        String path = PetUtils.getNewExternalPhotoFilename(true, ".jpg");
        if (Build.VERSION.SDK_INT < 24) {
            photoURI = Uri.fromFile(new File(path));
        }
        else {
            photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path));
        }
        cameraUri = photoURI.toString();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    void confirmSelection() {
        Intent intent = new Intent();
        intent.putExtra("PSA_Result", selectorView.getSelectedPhoto());
        setResult(RESULT_OK, intent);
        finish();
    }

    void cancelSelection() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A finished camera shot is returned at once as a one-element array, the same shape as a
        // grid selection, so PhotoPicker reads both alike. A cancelled shot leaves the picker
        // open, and other request codes go to the base class.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                Uri[] result = new Uri[] { Uri.parse(cameraUri) };
                Intent resultIntent = new Intent();
                resultIntent.putExtra("PSA_Result", result);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraUri", cameraUri);
    }

    @Override
    public void onPhotoSelectChanged(PhotoSelectorView view) {
        updateOkButton();
    }
}

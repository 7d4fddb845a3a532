/*
 * Previews a captured wallpaper bitmap and offers recapture, save and share. The image at imageUri
 * is deleted whenever the popup dismisses, whichever path led there. Saving writes a separate new
 * JPEG, so the saved copy is kept. Sharing leaves the popup open, so imageUri still points to an
 * existing image while the chooser runs.
 */
package com.qualavik.mylittlepet.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.qualavik.mylittlepet.c.MediaScanTask;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.SoundManager;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.appframework.util.ImageUtil;
import util.Dialogs;
import util.FileUtils;

import java.io.File;

public class WallpaperSharePopup extends BasePopup {
	Bitmap bitmap;
	Uri imageUri;
    MediaActionSound shutterSound;

	public WallpaperSharePopup(Context context, PopupHost host, UICommandListener uiListener, Bitmap bitmap, Uri imageUri) {
		super(context, host);

		this.imageUri = imageUri;

		this.bitmap = bitmap;

		setUiCommandListener(uiListener);
	}

	@Override
	public void dismiss() {
        // Any shutter sound is released and cleared before the popup closes.
        if(shutterSound!=null) {
            if(Build.VERSION.SDK_INT>=16) {
                try {
                    shutterSound.release();
                } catch (Throwable e) {
                }
            }
            shutterSound = null;
        }
		super.dismiss();

		// On API 29 and above the entry is removed through the ContentResolver. Below 29 the URI
		// is resolved to a file path and deleted, skipped when no path is found. Failures are
		// swallowed so dismiss always completes.
		try {
            if(Build.VERSION.SDK_INT>=29) {
                // Media Store 에서 해당 파일 삭제
                getContext().getContentResolver().delete(imageUri, null, null);
            }
            else {
                String fnPath = ImageUtil.INSTANCE.getRealPathFromURI(getContext(), imageUri);
                if (fnPath != null)
                    FileUtils.deleteFile(fnPath);
            }
		} catch (Throwable tx) {
		}
	}

	@Override
	protected View getContentView() {
		contentView = inflateLayout(R.layout.popup_share_wallpaper);

		ImageView bitmapImage = contentView.findViewById(R.id.iv_wallpaper);
		bitmapImage.setImageBitmap(bitmap);

		contentView.findViewById(R.id.btn_recapture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recapture();
			}
		});

		contentView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveImage();
			}
		});
		contentView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareImage();
			}
		});

		// A tap sound plays each time the content view is built.
		SoundManager.getInstance().playSound(null, "[item_tap.ogg]", 0);

		return contentView;
	}
	
	void recapture() {
		// Command 20 is sent before dismiss, and dismiss then deletes the current image.
		sendCommand(20);
		dismiss();
	}
	
	void saveImage() {
        Context context = getContext();
        
		// A new filename is used for every save, so repeated saves create separate files.
		String fnSave = PetUtils.getNewExternalPhotoFilename(false, ".jpg");
		Uri imageFile = ImageUtil.INSTANCE.saveBitmapToExternal(getContext(), bitmap, fnSave, "HelloPet", true, 90, false);
		// When saving fails the method returns silently and the popup stays open.
		if(imageFile==null)
			return;

        // Below API 29 the saved file is scanned so it shows up in the media library.
        if(Build.VERSION.SDK_INT<29) {
            new MediaScanTask(fnSave).execute();
        }


		// The popup closes only after the user confirms the saved alert, and that dismiss also
		// deletes the preview image.
		Dialogs.showAlertOK((BaseActivity)host.getActivity(),
				context.getString(R.string.photo_alert_saved), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
		});
	}
	
	void shareImage() {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            intent.setType("image/jpg");

            // On API 24 to 28 the URI is resolved to a file path and reshared as a content URI
            // from FileProvider, under the authority of the package name plus ".provider". Other
            // API levels pass imageUri as is.
            if(Build.VERSION.SDK_INT>=24 && Build.VERSION.SDK_INT<29) {
                String fnPath = ImageUtil.INSTANCE.getRealPathFromURI(getContext(), imageUri);

                intent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(fnPath)
                        ));

            }
            else {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }

            // The share target is picked through a system chooser. Any exception is swallowed, so
            // a failed share shows nothing and leaves the popup open.
            getContext().startActivity(Intent.createChooser(intent, getResources().getText(R.string.common_button_share)));
        }
        catch(Throwable tx) {
        }
	}

	@Override
	public void show() {
		super.show();
		// Removes any click listener on the content root after super.show(), so taps on the root
		// do nothing.
		contentView.setOnClickListener(null);
	}
}

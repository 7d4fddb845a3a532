package util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.qualavik.appframework.util.ImageUtil;

/**
 * The bitmap helper of the older Java app, in its static form: each call is the framework's ImageUtil
 * (com.qualavik.appframework.util.ImageUtil).
 */
public class BitmapUtils {
	public static Drawable getDrawable(Context context, int resId) {
		return ImageUtil.INSTANCE.getDrawable(context, resId);
	}

	/** The image scaled down to fit within maxSize on each side. */
	public static Bitmap decodeBitmapFromUri(Context context, Uri uri, int maxSize) {
		return ImageUtil.INSTANCE.decodeBitmapFromUri(context, uri, maxSize, maxSize, false, false);
	}

	/** A new pending image entry in Pictures/folder of the shared media store (Android Q and later), or null. */
	public static Uri createMediaUri(Context context, String filename, String folder) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
		values.put(MediaStore.Images.Media.MIME_TYPE, filename.endsWith(".gif") ? "image/gif" : "image/jpeg");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);
		values.put(MediaStore.Images.Media.IS_PENDING, 1);
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Sets the entry's pending flag; 0 publishes it once its file is written. */
	public static void updateMediaPending(Context context, Uri uri, int pending) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.IS_PENDING, pending);
		context.getContentResolver().update(uri, values, null, null);
	}
}

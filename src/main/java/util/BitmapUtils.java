package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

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
}

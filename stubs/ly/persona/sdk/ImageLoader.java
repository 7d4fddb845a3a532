/*
 * Stand-in for the offerwall SDK's image loader (part of its core, not in the tree): shows a
 * downloaded image file in a view, and fits a media size into a view.
 */
package ly.persona.sdk;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

final class ImageLoader {
    static void load(View parent, ImageView view, String fileUrl) {
        loadImage(view, parent, fileUrl);
    }

    static void loadImage(ImageView view, View parent, String fileUrl) {
        if (!TextUtils.isEmpty(fileUrl)) {
            view.setImageURI(Uri.parse(fileUrl));
        }
    }

    static void load(View view, Drawable drawable) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /** {width, height} of width x height scaled to fit in view, keeping its shape. */
    static int[] fitToView(View view, int width, int height) {
        float scale = Math.min(view.getWidth() / (float) width, view.getHeight() / (float) height);
        return new int[]{Math.round(width * scale), Math.round(height * scale)};
    }
}

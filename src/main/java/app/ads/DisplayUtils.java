/*
 * Converts dp values to pixels and classifies the screen by its dp size, both from the activity's
 * current display metrics.
 */
package app.ads;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DisplayUtils {

    public static int dpToPixels(Activity activity, int dp) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The cast truncates toward zero: 50dp at density 2.75 is 137.5px and comes back as 137.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }

    // Large screen: more than 720dp high and at least 728dp wide.
    public static boolean isLargeScreen(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float density = dm.density;
        float widthDp = dm.widthPixels / density;
        float heightDp = dm.heightPixels / density;
        // At density 2, a 1456x1600px display is 728x800dp, which counts as large.
        return heightDp > 720 && widthDp >= 728;
    }

}

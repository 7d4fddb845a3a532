/*
 * Stand-in for the offerwall SDK's activity helper (part of its core, not in the tree).
 */
package ly.persona.sdk;

import android.app.Activity;

final class ActivityUtils {
    static boolean isFinishing(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}

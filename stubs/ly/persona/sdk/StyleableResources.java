/*
 * Stand-in for the offerwall SDK's styleable ids (one of its resource holders beside BoolResources, not in
 * the tree): the ids the app's resources get (R).
 */
package ly.persona.sdk;

/**
 * Copies the app's generated R.styleable array and attribute indexes for CircularProgressView into
 * constants of this class.
 */
public final class StyleableResources {
    public static final int[] CircularProgressView = R.styleable.CircularProgressView;
    public static final int CircularProgressView_cpv_progress = R.styleable.CircularProgressView_cpv_progress;
    public static final int CircularProgressView_cpv_maxProgress = R.styleable.CircularProgressView_cpv_maxProgress;
    public static final int CircularProgressView_cpv_thickness = R.styleable.CircularProgressView_cpv_thickness;
    public static final int CircularProgressView_cpv_indeterminate = R.styleable.CircularProgressView_cpv_indeterminate;
    public static final int CircularProgressView_cpv_animAutostart = R.styleable.CircularProgressView_cpv_animAutostart;
    public static final int CircularProgressView_cpv_startAngle = R.styleable.CircularProgressView_cpv_startAngle;
    public static final int CircularProgressView_cpv_color = R.styleable.CircularProgressView_cpv_color;
    public static final int CircularProgressView_cpv_animDuration = R.styleable.CircularProgressView_cpv_animDuration;
    public static final int CircularProgressView_cpv_animSwoopDuration = R.styleable.CircularProgressView_cpv_animSwoopDuration;
    public static final int CircularProgressView_cpv_animSyncDuration = R.styleable.CircularProgressView_cpv_animSyncDuration;
    public static final int CircularProgressView_cpv_animSteps = R.styleable.CircularProgressView_cpv_animSteps;
}

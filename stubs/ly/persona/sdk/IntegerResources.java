/*
 * Stand-in for the offerwall SDK's integer ids (one of its resource holders beside BoolResources, not in
 * the tree): the ids the app's resources get (R).
 */
package ly.persona.sdk;

public final class IntegerResources {
    public static final int cpv_default_progress = R.integer.cpv_default_progress;
    public static final int cpv_default_max_progress = R.integer.cpv_default_max_progress;
    public static final int cpv_default_start_angle = R.integer.cpv_default_start_angle;
    public static final int cpv_default_anim_duration = R.integer.cpv_default_anim_duration;
    public static final int cpv_default_anim_swoop_duration = R.integer.cpv_default_anim_swoop_duration;
    public static final int cpv_default_anim_sync_duration = R.integer.cpv_default_anim_sync_duration;
    public static final int cpv_default_anim_steps = R.integer.cpv_default_anim_steps;
}

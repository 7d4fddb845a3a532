/*
 * Stand-in for the offerwall SDK's colour ids (one of its resource holders beside BoolResources, not in
 * the tree): the ids the app's resources get (R).
 */
package ly.persona.sdk;

public final class ColorResources {
    public static final int cpv_default_color = R.color.cpv_default_color;
}

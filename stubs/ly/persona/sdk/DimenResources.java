/*
 * Stand-in for the offerwall SDK's dimension ids (one of its resource holders beside BoolResources, not in
 * the tree): the ids the app's resources get (R).
 */
package ly.persona.sdk;

public final class DimenResources {
    public static final int cpv_default_thickness = R.dimen.cpv_default_thickness;
}

/*
 * Stand-in for the offerwall SDK's drawable ids (one of its resource holders beside BoolResources, not in
 * the tree): the ids the app's resources get (R).
 */
package ly.persona.sdk;

final class DrawableRes {
    static final int sound_on = R.drawable.sound_on;
    static final int sound_off = R.drawable.sound_off;
}

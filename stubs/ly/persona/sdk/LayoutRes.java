/*
 * Stand-in for the offerwall SDK's layout ids (one of its resource holders beside BoolResources, not in
 * the tree): the ids the app's resources get (R).
 */
package ly.persona.sdk;

final class LayoutRes {
    static final int pn_media_layout = R.layout.pn_media_layout;
}

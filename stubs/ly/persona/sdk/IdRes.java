/*
 * Stand-in for the offerwall SDK's view ids (one of its resource holders beside BoolResources, not in
 * the tree): the ids the app's resources get (R).
 */
package ly.persona.sdk;

final class IdRes {
    static final int pn_media_image_view = R.id.pn_media_image_view;
    static final int pn_media_video_view = R.id.pn_media_video_view;
    static final int pn_video_container = R.id.pn_video_container;
    static final int pn_media_sound_button = R.id.pn_media_sound_button;
    static final int pn_video_click_view = R.id.pn_video_click_view;
}

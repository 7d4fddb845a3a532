package ly.persona.sdk.model;

import android.text.TextUtils;

/**
 * Builder-style options where every setter returns this for chaining. The defaults are autoplay
 * on, looping on, sound on and creative type "all".
 */
public final class AdOptions {
    /**
     * Defines if ad video should start playing automatically. By default shows {@code TRUE}
     */
    private boolean videoAutoPlay = true;
    /**
     * Should video loop automatically. By default shows {@code TRUE}
     */
    private boolean videoLooping = true;
    /**
     * Should video be muted. By default shows {@code FALSE}
     */
    private boolean videoMuted = false;
    /**
     * Requested creative type, {@code "all"} by default.
     */
    private String creativeType = "all";

    public static AdOptions create() {
        return new AdOptions();
    }

    public String getCreativeType() {
        return creativeType;
    }

    public boolean isVideoAutoPlay() {
        return videoAutoPlay;
    }

    public boolean isVideoLooping() {
        return videoLooping;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    /**
     * A null or empty value is ignored and the previous creative type is kept.
     */
    public AdOptions setCreativeType(String creativeType) {
        if (!TextUtils.isEmpty(creativeType)) {
            this.creativeType = creativeType;
        }
        return AdOptions.this;
    }


    public AdOptions setVideoAutoPlay(boolean autoplay) {
        this.videoAutoPlay = autoplay;
        return AdOptions.this;
    }

    public AdOptions setVideoLooping(boolean looping) {
        this.videoLooping = looping;
        return AdOptions.this;
    }

    /**
     * Mute video sound after start
     *
     * @param videoMuted {@code true} mute sound, {@code false} otherwise
     * @return {@code this} instance of {@link AdOptions}
     */
    public AdOptions setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
        return AdOptions.this;
    }

}

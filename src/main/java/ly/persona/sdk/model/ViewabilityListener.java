package ly.persona.sdk.model;

/**
 * Implementations receive the ad's viewability state through canView.
 */
public interface ViewabilityListener {
    /**
     * Notifies listeners about whether the ad can be viewed.
     *
     * @param visible {@code true} when the ad can be visible, {@code false} otherwise.
     */
    void canView(boolean visible);
}

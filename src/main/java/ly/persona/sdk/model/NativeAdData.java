/*
 * Read-only view of one native ad's data: identifiers, app details, remote URLs for icon, image,
 * video and privacy assets with matching local file paths, and flags for pre-caching, prior use
 * and whether any data is present.
 */
package ly.persona.sdk.model;

public interface NativeAdData {

    String getAdId();

    String getImpressionId();

    String getCreativeType();

    String getAppId();

    String getPlacementId();

    String getLandingPage();

    String getTrackingUrl();

    String getAppName();

    String getAppDeveloper();

    String getAppDescription();

    float getRating();

    long getReviews();

    String getIconUrl();

    String getImageUrl();

    String getVideoUrl();

    String getPrivacyPolicyUrl();

    String getPrivacyPolicyImageUrl();

    String getCTA();

    String getPrivacyPolicyFilePath();

    String getIconFilePath();

    String getImageFilePath();

    String getVideoFilePath();

    boolean isPreCached();

    boolean wasUsed();

    boolean hasData();
}

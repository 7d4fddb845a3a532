/*
 * Lets a host layout hand its optional child views and ad options to populateNativeView, which
 * skips any getter returning null and ignores implementations that are not Views.
 */
package ly.persona.sdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import ly.persona.sdk.model.AdOptions;

public interface NativeAdView {

    /**
     * Interface fields are static and final, so every implementation shares this one AdOptions.
     */
    AdOptions config = AdOptions.create();

    TextView getAppDeveloperTextView();

    View getCallToActionView();

    TextView getDescriptionTextView();

    ImageView getIconImageView();

    MediaView getMediaView();

    AdOptions getNativeAdConfig();

    View getPrivacyPolicyView();

    RatingBar getRatingBar();

    TextView getReviewsTextView();

    TextView getTitleTextView();
}

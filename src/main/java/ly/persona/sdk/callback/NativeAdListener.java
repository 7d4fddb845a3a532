/*
 * Extends AdListener with empty callbacks for impressions, a populated NativeAdView and a loaded
 * native data list, so subclasses override only what they need.
 */
package ly.persona.sdk.callback;

import java.util.List;

import ly.persona.sdk.NativeAdView;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.NativeAdData;

@SuppressWarnings({"unused", "EmptyMethod"})
public class NativeAdListener extends AdListener {

    public void onImpressionStarted() {
    }

    public void onImpressionFinished() {
    }

    public void onNativeAdLayoutPopulated(NativeAdView layout) {
    }

    public void onNativeDataSetLoaded(List<NativeAdData> data) {
    }
}

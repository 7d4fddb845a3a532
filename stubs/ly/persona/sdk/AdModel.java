/*
 * Stand-in for the offerwall SDK's campaign model (part of its core, not in the tree): the
 * campaigns the ad service gives a placement (a rewarded video or a playable page), by id, with
 * the fields the SDK's files read.
 */
package ly.persona.sdk;

import android.net.Uri;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.File;
import java.util.List;

import ly.persona.sdk.model.Impression;

final class AdModel {
    final ArrayMap<String, AdContent> campaigns = new ArrayMap<>();

    static boolean isValid(AdContent campaign) {
        return campaign != null && !TextUtils.isEmpty(campaign.id) && !TextUtils.isEmpty(campaign.type);
    }

    static final class EndCardInfo {
        String templateId;
        List<String> assetUrls;
    }

    static final class AdContent {
        String id;
        String type;
        String impressionId;
        String adUnitType;
        String rewardMethod;
        int rewardedAmount;
        String title;
        String subtitle;
        String orientation;
        String videoUrl;
        String customImageUrl;
        List<EndCardInfo> endCards;
        String playableHtml;
        String playableZipUrl;
        String baseUrl;
        List<String> assetUrls;
        private boolean shown;
        boolean finished;

        boolean isVideo() {
            return "rewardedVideo".equals(type);
        }

        boolean isRewarded() {
            return getImpression().isRewarded();
        }

        boolean isFinished() {
            return finished;
        }

        void setShown(boolean shown) {
            this.shown = shown;
        }

        boolean isShown() {
            return shown;
        }

        Impression getImpression() {
            return new Impression(impressionId, type, rewardMethod, adUnitType, rewardedAmount);
        }

        String getTitle() {
            return title;
        }

        String getSubtitle() {
            return subtitle;
        }

        String getFolderName() {
            return id;
        }

        String getVideoFileName() {
            return "video.mp4";
        }

        private File folder() {
            return new File(isVideo() ? FileStorage.getVideoDir() : FileStorage.getPlayableDir(), getFolderName());
        }

        /** The downloaded video, or the playable's page. */
        String getFilePath() {
            return new File(folder(), isVideo() ? getVideoFileName() : "index.html").getPath();
        }

        String getVideoUrl() {
            return Uri.fromFile(new File(folder(), getVideoFileName())).toString();
        }

        String getHtmlUrl() {
            return Uri.fromFile(new File(folder(), "index.html")).toString();
        }
    }
}

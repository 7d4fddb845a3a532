/*
 * Turns an ad server's JSON reply into a list of native ads, and builds the query that asks for a
 * given creative type. fromResponse stores the HTTP status and hands the root object to the
 * inherited parseJson. It then walks the "result" array, and Ad.fromJson hands the nested "info",
 * "privacyPolicy" and "assets" objects to the AppInfo, PrivacyPolicy and Asset parsers. Those
 * parsers read with opt getters, so a missing key becomes an empty string or zero rather than an
 * error. A throwable inside a nested parser leaves a partly filled object, while one at the top
 * level discards the whole response. isValid and hasData decide afterwards whether a parsed ad
 * carries enough identifiers to use.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ly.persona.sdk.model.NativeAdData;
import ly.persona.sdk.model.QueryParams;

final class AdResponse extends ApiResponse {
    //data
    public final List<Ad> ads = new ArrayList<>();

    //utils
    static AdResponse fromResponse(RestClient.RestResponse restResponse) {
        // Returns null when restResponse or its body is null or empty, and also when parsing fails
        // anywhere. A missing "result" array gives an empty list.
        AdResponse response = null;
        if (restResponse != null) {
            String body = restResponse.getBody();
            if (!TextUtils.isEmpty(body)) {
                try {
                    response = new AdResponse();
                    // The status code is set before the body is parsed, but any parse failure
                    // below replaces the whole response with null, so a caller never gets a code
                    // without its list.
                    response.code = restResponse.getStatusCode();
                    JSONObject obj = new JSONObject(body);
                    response.parseJson(obj);
                    JSONArray arr = obj.optJSONArray("result");
                    Ad ad;
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        // The cast throws ClassCastException when an element is not a JSON object,
                        // for example a bare string or number; the catch then drops every ad
                        // already collected and returns null.
                        ad = Ad.fromJson((JSONObject) arr.get(i));
                        if (ad != null) {
                            response.ads.add(ad);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    response = null;
                }
            }
        }

        return response;

    }

    static boolean isInvalid(Ad ad) {
        return !isValid(ad);
    }

    /**
     * Requires an AppInfo with a non-empty adId and a non-empty impressionId; optString yields ""
     * for a missing key, so an ad whose "info" lacks "adId" parses fine but fails here.
     */
    static boolean isValid(Ad ad) {
        return ad != null && ad.appInfo != null && !TextUtils.isEmpty(ad.appInfo.adId) &&
                !TextUtils.isEmpty(ad.impressionId);
    }

    /**
     * Extends the CampaignQuery parameters with an optional creative-type filter.
     */
    static class TypedCreative extends CampaignQuery {
        String creativeType;

        TypedCreative(String networkType, String placementId, Integer numberOfCampaignsRequested, String creativeType, List<String> alreadyCachedCampaignIds) {
            super(networkType, placementId, numberOfCampaignsRequested, alreadyCachedCampaignIds);
            this.creativeType = creativeType;
        }

        @Override
        QueryParams<String, Object> toMap() {
            QueryParams<String, Object> map = super.toMap();
            // Matching ignores case, but the value sent is always lower case, e.g. "VIDEO" is sent
            // as "video"; any other value, such as "all", adds no creativeType key.
            if (!TextUtils.isEmpty(creativeType)) {
                if (creativeType.equalsIgnoreCase("image")) {
                    map.put("creativeType", "image");
                } else if (creativeType.equalsIgnoreCase("video")) {
                    map.put("creativeType", "video");
                }
            }

            return map;
        }
    }

    /**
     * Implements NativeAdData over the parsed fields; getAdId, getAppId, getAppName,
     * getLandingPage, getRating and the other appInfo getters without a null check need appInfo to
     * be non-null, so callers check hasData or isValid first.
     */
    final static class Ad implements NativeAdData {
        String trackingUrl;
        String impressionId;
        String cta;
        AppInfo appInfo;
        PrivacyPolicy privacyPolicy;
        Asset imageAsset;
        Asset videoAsset;
        /**
         * Both flags start false; in this class they are only reported through isPreCached and
         * wasUsed.
         */
        boolean preCached;
        boolean used;

        String creativeType; //one of image,video,all
        String placementId;

        private static Ad fromJson(JSONObject obj) {
            Ad ad = null;
            if (obj != null) {
                try {
                    ad = new Ad();
                    // optString returns "" for an absent key, so missing identifiers are empty
                    // strings, not null.
                    ad.impressionId = obj.optString("impressionId");
                    ad.trackingUrl = obj.optString("trackingUrl");
                    ad.cta = obj.optString("cta");
                    ad.appInfo = AppInfo.fromJson(obj.optJSONObject("info"));
                    ad.privacyPolicy = PrivacyPolicy.fromJson(obj.optJSONObject("privacyPolicy"));
                    JSONArray assets = obj.optJSONArray("assets");
                    // When two assets share a type the later one wins, e.g. two "image" entries
                    // leave the second in imageAsset; types other than image and video are
                    // ignored.
                    if (assets != null && assets.length()!=0) {
                        Asset asset;
                        for (int i = 0; i < assets.length(); i++) {
                            // getJSONObject throws for a non-object entry; the catch below stops
                            // reading further assets but keeps every field already set on the ad.
                            asset = Asset.fromJson(assets.getJSONObject(i));
                            if (asset.type.equalsIgnoreCase("image")) {
                                ad.imageAsset = asset;
                            } else if (asset.type.equalsIgnoreCase("video")) {
                                ad.videoAsset = asset;
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return ad;
        }

        String adIdentifier() {
            return appInfo.adId;
        }

        //util method to set the creative type according to which assets it has
        void updateCreativeType() {
            // Decides from local file paths, not URLs; with an image path and no video path the
            // type becomes "image", and with neither path the earlier creativeType is kept.
            String videoFile = getVideoFilePath();
            String imageFile = getImageFilePath();

            if (!TextUtils.isEmpty(imageFile) && !TextUtils.isEmpty(videoFile)) {
                creativeType = "all";
            } else if (TextUtils.isEmpty(imageFile) && !TextUtils.isEmpty(videoFile)) {
                creativeType = "video";
            } else if (!TextUtils.isEmpty(imageFile) && TextUtils.isEmpty(videoFile)) {
                creativeType = "image";
            }
        }

        @Override
        public String getAdId() {
            return appInfo.adId;
        }

        @Override
        public String getAppDescription() {
            return appInfo.appDescription;
        }

        @Override
        public String getAppDeveloper() {
            return appInfo.appDeveloper;
        }

        @Override
        public String getAppId() {
            return appInfo.appId;
        }

        @Override
        public String getAppName() {
            return appInfo.appName;
        }

        @Override
        public String getCTA() {
            return cta;
        }

        @Override
        public String getCreativeType() {
            return creativeType;
        }

        /**
         * The icon, image, video and privacy-policy getters return null when their owning object
         * is absent, instead of throwing.
         */
        @Override
        public String getIconFilePath() {
            return appInfo != null ? appInfo.iconFilePath : null;
        }

        @Override
        public String getIconUrl() {
            return appInfo != null ? appInfo.iconUrl : null;
        }

        @Override
        public String getImageFilePath() {
            return imageAsset != null ? imageAsset.filePath : null;
        }

        @Override
        public String getImageUrl() {
            return imageAsset != null ? imageAsset.url : null;
        }

        @Override
        public String getImpressionId() {
            return impressionId;
        }

        @Override
        public String getLandingPage() {
            return appInfo.landingPage;
        }

        @Override
        public String getPlacementId() {
            return placementId;
        }

        @Override
        public String getPrivacyPolicyFilePath() {
            return privacyPolicy != null ? privacyPolicy.filePath : null;
        }

        @Override
        public String getPrivacyPolicyImageUrl() {
            return privacyPolicy != null ? privacyPolicy.imageUrl : null;
        }

        @Override
        public String getPrivacyPolicyUrl() {
            return privacyPolicy != null ? privacyPolicy.url : null;
        }

        @Override
        public float getRating() {
            return appInfo.rating;
        }

        @Override
        public long getReviews() {
            return appInfo.reviews;
        }

        @Override
        public String getTrackingUrl() {
            return trackingUrl;
        }

        @Override
        public String getVideoFilePath() {
            return videoAsset != null ? videoAsset.filePath : null;
        }

        @Override
        public String getVideoUrl() {
            return videoAsset != null ? videoAsset.url : null;
        }

        @Override
        public boolean hasData() {
            // Stricter than isValid, since it also needs a non-empty appId; appInfo is tested
            // first so the getAdId and getAppId calls after it cannot throw.
            return appInfo != null && !TextUtils.isEmpty(impressionId)
                    && !TextUtils.isEmpty(getAdId()) && !TextUtils.isEmpty(getAppId());
        }

        @Override
        public boolean isPreCached() {
            return preCached;
        }

        @Override
        public boolean wasUsed() {
            return used;
        }
    }

    /**
     * Describes the advertised app; every field except iconFilePath is filled from the "info"
     * object.
     */
    final static class AppInfo {
        String adId;
        String appId;
        long reviews;
        float rating;
        String appName;
        String landingPage;
        String appDeveloper;
        String appDescription;
        String iconUrl;
        String iconFilePath;
        List<String> categories;

        private static AppInfo fromJson(JSONObject obj) {
            AppInfo appInfo = null;
            if (obj != null) {
                try {
                    appInfo = new AppInfo();
                    appInfo.adId = obj.optString("adId");
                    appInfo.appName = obj.optString("appName");
                    appInfo.appId = obj.optString("appId");
                    appInfo.landingPage = obj.optString("landingPage");
                    // A missing or non-numeric rating is read as 0.
                    appInfo.rating = BigDecimal.valueOf(obj.optDouble("rating", 0)).floatValue();
                    appInfo.reviews = obj.optLong("reviews");
                    appInfo.appDeveloper = obj.optString("appDeveloper");
                    appInfo.appDescription = obj.optString("appDescription");
                    // The JSON key "appIcon" is stored as iconUrl.
                    appInfo.iconUrl = obj.optString("appIcon");
                    appInfo.categories = JsonUtils.toStringList(obj.optJSONArray("categories"));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return appInfo;
        }
    }

    /**
     * Parsing fills url and imageUrl from "url" and "image"; filePath is not read from JSON.
     */
    final static class PrivacyPolicy {
        String url;
        String filePath;
        String imageUrl;

        private static PrivacyPolicy fromJson(JSONObject obj) {
            PrivacyPolicy pp = null;
            if (obj != null) {
                try {
                    pp = new PrivacyPolicy();
                    pp.url = obj.optString("url");
                    pp.imageUrl = obj.optString("image");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return pp;
        }
    }


    /**
     * One creative file; type decides whether Ad.fromJson keeps it as the image or the video
     * asset.
     */
    static class Asset {
        String url;
        String filePath;
        String id;
        String type;
        int height;
        int width;

        private static Asset fromJson(JSONObject obj) {
            Asset asset = null;
            if (obj != null) {
                try {
                    asset = new Asset();
                    asset.id = obj.optString("id");
                    asset.url = obj.optString("url");
                    // optInt returns 0 for an absent or non-numeric value, so unknown dimensions
                    // read as 0.
                    asset.width = obj.optInt("width");
                    asset.height = obj.optInt("height");
                    asset.type = obj.optString("type");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            return asset;
        }
    }
}

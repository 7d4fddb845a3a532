/*
 * Extends the API response with an offer, an impression id and a tracking URL. parse2 reads the
 * body as JSON whatever the HTTP status, then fills in code, the two strings, and status and
 * error. When an "offer" object is present, each of its keys becomes a KeyValue param of
 * OfferData. hasOffer counts an offer only when it has at least one param, and each OfferData
 * carries a random UUID as its id.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

class OfferResult extends ApiResponse {

    public OfferData offer;
    public String impressionId;
    public String trackingUrl;

    public static boolean hasOffer(OfferResult offerResult) {

        if (offerResult == null || offerResult.offer == null) {
            return false;
        }

        if (!CollectionUtils.isNotEmpty(offerResult.offer.params)) {
            return false;
        }

        return true;
    }

    /**
     * Unlike ApiResponse.parse, error statuses are parsed here too. A body that is not JSON, or
     * any failure in OfferData.fromJson, is printed and gives null.
     */
    static OfferResult parse2(RestClient.RestResponse restResponse) {
        if (restResponse == null || TextUtils.isEmpty(restResponse.getBody())) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(restResponse.getBody());

            OfferResult offerResult = new OfferResult();
            offerResult.code = restResponse.getStatusCode();
            offerResult.trackingUrl = json.optString("trackingUrl");
            offerResult.impressionId = json.optString("impressionId");
            offerResult.parseJson(json);

            if (json.has("offer")) {
                offerResult.offer = OfferData.fromJson(json.getJSONObject("offer"));
            }
            return offerResult;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static class OfferData {

        public List<KeyValue> params = new ArrayList<>();
        private String uuid;
        private String adId;

        /**
         * Calling getId here fixes the UUID at construction, so every later getId returns the same
         * value.
         */
        public OfferData() {

            getId();
        }

        public String getId() {

            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
            }

            return uuid;
        }

        public String getAdId() {
            return adId;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public static OfferData fromJson(JSONObject json) throws Throwable {
            if (json == null) {
                return null;
            }
            OfferData result = new OfferData();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The value is read before the key is checked, so an entry with an empty key is
                // still read but then skipped.
                String value = json.getString(key);

                if (TextUtils.isEmpty(key)) continue;
                result.params.add(new KeyValue(key, value));
            }
            return result;
        }
    }

    static class KeyValue {

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public String value;
    }
}

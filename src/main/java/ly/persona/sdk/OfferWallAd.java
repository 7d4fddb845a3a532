/*
 * Keeps one offer wall per app id in a static map and opens it as a full activity. show checks
 * network, id, showing state and readiness before starting OfferWallActivity. buildUrl assembles
 * the widget address from buildParams, which draws the user and ad ids from Personaly.CONFIG.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.AdException;
import ly.persona.sdk.model.QueryParams;

public final class OfferWallAd extends Ad<OfferWallAd, AdListener> {

    public static final String TAG = "OfferWallAd";
    /**
     * Keyed by app id, with a null id stored under the empty string; get and dispose use it under
     * the class lock.
     */
    private static final Map<String, OfferWallAd> adCache = new HashMap<>();

    protected OfferWallAd() {
    }

    /**
     * Unlike native ads, an instance is kept while it is showing rather than while it is loading;
     * empty ids are ignored.
     */
    public static synchronized void dispose(String adId) {

        if (TextUtils.isEmpty(adId))
            return;


        OfferWallAd offerwallAd = adCache.containsKey(adId)
                ? adCache.get(adId) : null;

        if (offerwallAd != null && !offerwallAd.isShowing()) {

            offerwallAd.clear();
            adCache.remove(adId);

            PersonaLogger.info(TAG, "disposed");
        }
    }

    /**
     * Always returns an instance, creating and caching one for an unseen id; both lookups run
     * under the class lock already held.
     */
    public static synchronized OfferWallAd get(String adId) {

        if (adId == null) {
            adId = "";
        }

        OfferWallAd offerwallAd = adCache.containsKey(adId)
                ? adCache.get(adId) : null;

        if (offerwallAd == null) {

            synchronized (OfferWallAd.class) {

                offerwallAd = adCache.containsKey(adId)
                        ? adCache.get(adId) : null;

                if (offerwallAd == null) {

                    offerwallAd = new OfferWallAd();
                    offerwallAd.setAdId(adId);

                    adCache.put(adId, offerwallAd);
                }
            }
        }

        return offerwallAd;
    }

    @Override
    final String buildUrl() {

        final HttpRequest request = new HttpRequest("GET", "/androidwidget/");

        request.setBaseUrl(Server.PERSONA);
        request.setUrlParams(buildParams());

        // The URL is base, path and query string joined with no separator added, so the path
        // supplies its own slashes.
        final String url = request.getBaseUrl() + request.getUrl() + request.buildQueryString();

        PersonaLogger.debugTagged(TAG, url);

        return url;
    }

    @Override
    public boolean isReady() {
        // The base readiness check is narrowed further to require a non-empty app id.
        return super.isReady() && !TextUtils.isEmpty(getAdId());
    }

    protected QueryParams<String, Object> buildParams() {

        QueryParams<String, Object> params = new QueryParams<>();

        try {

            final RequestBuilder config = Personaly.CONFIG;

            // The instance id is sent as appid, so for offer walls the cache key is the app id.
            params.put("appid", getAdId());
            params.put("userid", config.getUserId());
            params.put("google_aid", config.getAdvertisingId());
            params.put("locale", Clock.getLocale(Personaly.getContext()));

            Map<String, String> serverParams = getServerParams();

            if (CollectionUtils.isNotEmpty(serverParams)
                    && serverParams.containsKey("pub_click_id")) {

                String pubClickId = serverParams.get("pub_click_id");

                // A server-provided pub_click_id is forwarded only when it is non-empty and at
                // most 32 characters; a 40-character value is dropped.
                if (!TextUtils.isEmpty(pubClickId) && pubClickId.length() <= 32) {
                    params.put("pub_click_id", pubClickId);
                }
            }

        } catch (Throwable throwable) {
            // Any failure leaves the parameters put so far and still returns them.
            throwable.printStackTrace();
        }

        return params;
    }

    public void show() {

        if (!NetworkUtils.isNetworkAvailable(Personaly.getContext())) {
            notifyError(AdException.create(3,
                    "No network"));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            notifyError(AdException.create(1,
                    "appId should not be empty."));
            return;
        }

        if (isShowing()) {
            notifyError(AdException.create(5,
                    "Advertise already has been showed"));
            return;
        }

        if (!isReady()) {
            notifyError(AdException.create(4,
                    "No ads available now"));
            return;
        }

        Intent intent = new Intent(Personaly.getContext(), OfferWallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity receives the app id with the TAG string as the extra key.
        intent.putExtra(TAG, getAdId());

        log("Starting offers activity");

        Personaly.getContext().startActivity(intent);
    }
}

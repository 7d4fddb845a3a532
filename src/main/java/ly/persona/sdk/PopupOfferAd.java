/*
 * Manages one popup offer ad per placement id, using the loading, ready and showing flags
 * inherited from BaseAd. Instances live in a static map guarded by the class lock: get creates
 * them on demand and dispose removes idle ones. load() checks state, then runs a background task
 * tagged "POPUP_OFFER_" plus the placement id. That task checks network and SDK state, obtains a
 * cache id from DownloadManager through requestCacheId, and reports the result to the listener on
 * the main thread. show() needs that cache id; its task fetches the stored popup offer, downloads
 * it through cacheOffers, and starts PopupOfferActivity on the main thread when ads are present.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.model.AdException;
import ly.persona.sdk.listener.AdListener;

public class PopupOfferAd extends BaseAd<PopupOfferAd, AdListener> {

    public static final String TAG = "PopupOfferAd";
    private static final Map<String, PopupOfferAd> instances = new HashMap<String, PopupOfferAd>();
    private OfferResult popupOffer;
    private String cacheId;

    protected PopupOfferAd() {

    }

    @Override
    protected void onRelease() {

    }

    /**
     * Checks run in a fixed order, and each reports its own error code and returns: SDK not
     * initialized (1), empty placement (1), already loading (5), already showing (5), and no cache
     * id from load() (4). The instance lock covers only these checks and the submit, not the work
     * inside the task.
     */
    private synchronized void showWhenReady() {

        if (!Personaly.isInitialized()) {
            onError(AdException.create(1, "You should initialize sdk first."));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            onError(AdException.create(1, "placementId should not be empty."));
            return;
        }
        if (isLoading()) {
            onError(AdException.create(5, "This ad is loading now, please wait some while"));
            return;
        }
        if (isShowing()) {
            onError(AdException.create(5, "Advertise already has been showed"));
            return;
        }
        if (TextUtils.isEmpty(cacheId)) {
            onError(AdException.create(4, "Use load() first before show()"));
            return;
        }

        // On the success path this task never clears the loading flag itself; the only clear there
        // is in cacheOffers' onFinish.
        setLoading(true);

        // Uses the same "POPUP_OFFER_" tag as load(), so clearCache() cancels either task.
        TaskRunner.submit(new TaskRunner.Task2("POPUP_OFFER_" + getAdId(), 0, "") {

            @Override
            public void doWork() {
                try {
                    // not connected
                    if (!NetworkUtils.isConnected(Personaly.getContext())) {
                        setLoading(false);
                        onError(AdException.create(3, "No network"));
                        return;
                    }

                    // not initialized
                    final SdkCore sdkCore = SdkCore.getInstance();
                    if (!sdkCore.isInitialized()) {
                        setLoading(false);
                        onError(AdException.create(1, "You should initialize sdk first."));
                        return;
                    }

                    cacheOffers();

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // hasAds reflects what cacheOffers stored. Without ads, the listener
                            // gets onAdFailed rather than onError.
                            if (hasAds()) {
                                launchActivity();
                            } else {
                                AdListener adListener = getListener();
                                if (adListener != null) {
                                    adListener.onAdFailed(new RuntimeException("No ads available now"));
                                }
                            }
                        }
                    });
                } catch (Throwable t) {
                    // Any failure in the task clears loading and reports code 2 through onError.
                    setLoading(false);
                    onError(AdException.create(2, "loadAd", t));
                }
            }
        });
    }

    /**
     * Each step reads the stored popup offer for this placement. When both it and a cache id
     * exist, the step downloads the offer and records the outcome in active. canContinue asks for
     * another step while no offer was found or the download failed, and onFinish passes the
     * outcome to setReady and clears loading.
     */
    private void cacheOffers() {

        new RepeatTask<OfferResult>() {

            @Override
            void onStart() {

                popupOffer = null;
                setLoading(true);
                setReady(false);
            }

            @Override
            boolean canContinue() {

                return popupOffer == null || !active;
            }

            @Override
            void step() {

                popupOffer = SdkCore.getInstance().storage.getPopupOffer(getAdId());
                if (cacheId != null && popupOffer != null) {

                    logMessage("Got Popup Offers");

                    logMessage("Try to cache Popup Offers");
                    active = DownloadManager.downloadPopupOffer(cacheId, popupOffer);
                }
            }

            @Override
            void onFinish() {

                setReady(active);
                setLoading(false);

                String status = hasAds()
                        ? "Popup Offers caching is finished"
                        : "Popup Offers caching failed";

                logMessage(status);
            }

        }.repeat(3);
    }

    /**
     * Runs on the main thread and checks network, placement, showing state and readiness again at
     * launch time. The error codes here are 3 for no network and 4 for already showing or not
     * ready. FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a context that is
     * not an Activity.
     */
    private void launchActivity() {

        if (!NetworkUtils.isConnected(Personaly.getContext())) {
            onError(AdException.create(3, "No network"));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            onError(AdException.create(1, "placementId should not be empty."));
            return;
        }

        if (isShowing()) {
            onError(AdException.create(4, "Advertise already has been showed"));
            return;
        }

        if (!isReady()) {
            onError(AdException.create(4, "No ads available now"));
            return;
        }

        Intent intent = new Intent(Personaly.getContext(), PopupOfferActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(TAG, getAdId());
        logMessage("Starting popup offers activity");
        Personaly.getContext().startActivity(intent);
    }

    /**
     * Does nothing for an empty id, an unknown id, or an ad that is loading or showing. Otherwise
     * it clears the ad's cache, which also cancels its task, and drops it from the map so the next
     * get creates a fresh instance.
     */
    public static void dispose(String placementId) {

        if (TextUtils.isEmpty(placementId)) {
            return;
        }

        final Map<String, PopupOfferAd> instances_ = PopupOfferAd.instances;
        synchronized (PopupOfferAd.class) {
            PopupOfferAd ad = instances_.containsKey(placementId)
                    ? instances_.get(placementId)
                    : null;

            if (ad == null || ad.isLoading() || ad.isShowing()) {
                return;
            }

            ad.clearCache();
            instances_.remove(placementId);
        }
        PersonaLogger.info(TAG, "disposed");
    }

    /**
     * A null id is stored under the empty string, which gives an ad whose load() and show() fail
     * with the empty-placement error. The map is read under the lock and, if nothing is found,
     * read again under the lock before creating. Two callers racing for the same id therefore get
     * the same instance.
     */
    public static PopupOfferAd get(String placementId) {

        if (placementId == null) placementId = "";
        final Map<String, PopupOfferAd> instances_ = PopupOfferAd.instances;

        PopupOfferAd ad;
        synchronized (PopupOfferAd.class) {
            ad = instances_.containsKey(placementId)
                    ? instances_.get(placementId)
                    : null;
        }
        if (ad != null) return ad;

        synchronized (PopupOfferAd.class) {
            ad = instances_.containsKey(placementId)
                    ? instances_.get(placementId)
                    : null;
            if (ad == null) {
                ad = new PopupOfferAd();
                ad.setAdId(placementId);
                instances_.put(placementId, ad);
            }
        }

        return ad;
    }

    /**
     * Clears the offer, cache id and ready flag, then keeps calling
     * DownloadManager.getRewardedPopupUrl while the cache id is empty. onFinish marks the ad ready
     * when a cache id was obtained.
     */
    private void requestCacheId() {

        new RepeatTask<String>() {

            @Override
            void onStart() {

                popupOffer = null;
                setLoading(true);
                setReady(false);
                cacheId = null;
            }

            @Override
            boolean canContinue() {

                return TextUtils.isEmpty(cacheId);
            }

            @Override
            void step() {

                cacheId = DownloadManager.getRewardedPopupUrl();
            }

            @Override
            void onFinish() {

                setLoading(false);
                setReady(!TextUtils.isEmpty(cacheId));
            }

        }.repeat(3);
    }

    /**
     * The impression id is returned whenever an offer result exists, while getTrackingUrl and
     * getOfferId also need the offer to hold at least one param.
     */
    String getImpressionId() {

        return popupOffer != null
                ? popupOffer.impressionId
                : null;
    }

    String getTrackingUrl() {

        return OfferResult.hasOffer(popupOffer)
                ? popupOffer.trackingUrl
                : null;
    }

    @Override

    protected void clearCache() {

        try {
            logMessage("Clear Popup Offers cache");
            // Cancels this placement's running load or show task before the fields are cleared.
            TaskRunner.cancel("POPUP_OFFER_" + getAdId(), true);
            // If super.clearCache throws, the error is printed and popupOffer and cacheId keep
            // their values.
            super.clearCache();
            this.popupOffer = null;
            this.cacheId = null;

        } catch (Throwable ignored) {

            ignored.printStackTrace();
        }
    }

    @Override
    String getOfferId() {

        return OfferResult.hasOffer(popupOffer)
                ? popupOffer.offer.getAdId()
                : null;
    }

    /**
     * All six conditions must hold: SDK initialized, ads present, not loading, an offer with
     * params, a placement id, and a non-empty ad id on the offer. show() relies on this through
     * launchActivity.
     */
    @Override
    public boolean isReady() {

        return Personaly.isInitialized()
                && hasAds()
                && !isLoading()
                && OfferResult.hasOffer(popupOffer)
                && !TextUtils.isEmpty(getAdId())
                && !TextUtils.isEmpty(popupOffer.offer.getAdId());
    }

    /**
     * Uses the same checks and error codes as show(), apart from the cache-id check. It then marks
     * the ad as loading before submitting, so a second load() in the meantime fails with code 5.
     */
    public void load() {

        if (!Personaly.isInitialized()) {
            onError(AdException.create(1, "You should initialize sdk first."));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            onError(AdException.create(1, "placementId should not be empty."));
            return;
        }
        if (isLoading()) {
            onError(AdException.create(5, "This ad is loading now, please wait some while"));
            return;
        }
        if (isShowing()) {
            onError(AdException.create(5, "Advertise already has been showed"));
            return;
        }

        setLoading(true);

        TaskRunner.submit(new TaskRunner.Task2("POPUP_OFFER_" + getAdId(), 0, "") {

            @Override
            public void doWork() {
                try {
                    // not connected
                    if (!NetworkUtils.isConnected(Personaly.getContext())) {
                        setLoading(false);
                        onError(AdException.create(3, "No network"));
                        return;
                    }

                    // not initialized
                    final SdkCore sdkCore = SdkCore.getInstance();
                    if (!sdkCore.isInitialized()) {
                        setLoading(false);
                        onError(AdException.create(1, "You should initialize sdk first."));
                        return;
                    }

                    // Listener callbacks are posted to the main looper. The start notice is posted
                    // before requestCacheId runs and the result is posted after it returns, so the
                    // listener sees them in that order.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final AdListener adListener = getListener();
                            if (adListener != null) {
                                adListener.onAdStartLoading();
                            }
                        }
                    });

                    requestCacheId();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AdListener adListener = getListener();
                            if (adListener != null) {
                                if (hasAds()) {
                                    adListener.onAdLoaded();
                                } else {
                                    adListener.onAdFailed(new RuntimeException("No ads available now"));
                                }
                            }
                            // Loading is cleared only after the listener has been told, and it is
                            // cleared even when no listener is set.
                            setLoading(false);
                        }
                    });

                } catch (Throwable t) {
                    setLoading(false);
                    onError(AdException.create(2, "loadAd", t));
                }
            }
        });
    }

    public void show() {

        showWhenReady();
    }
}

/*
 * Holds native ads for one placement, with one instance per placement id kept in a static map by
 * get and removed by dispose. load checks its input and state on the caller's thread. Then, on a
 * background thread, it fetches ads through cacheNativeAds, which stores the response in
 * nativeEntity and tags each ad with the placement id, and it posts start and result callbacks to
 * the main thread. populateNativeAdLayout later binds one ad to a host NativeAdView, downloading
 * its assets first when they were not precached, and uses the placement id on the ad to find this
 * instance for listener callbacks and click and impression reports.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.persona.sdk.callback.NativeAdListener;
import ly.persona.sdk.model.AdException;
import ly.persona.sdk.model.AdOptions;
import ly.persona.sdk.model.NativeAdData;

public class NativeAd2 extends BaseAd<NativeAd2, NativeAdListener> {

    /**
     * Maps placement id to its instance; get and dispose access it under the class lock, and a
     * null id is stored under the empty string.
     */
    private static final Map<String, NativeAd2> adCache = new HashMap<>();
    /**
     * The last successful response; isReady checks that it is non-null, and getNativeDataSet reads
     * it.
     */
    protected AdResponse nativeEntity;
    /**
     * Sent with each fetch; setCreativeType lets only all, image or video replace it.
     */
    private String creativeType = "all";
    /**
     * Null means undecided: load sets it from the requested ad count, and isPreCaching reads null
     * as false.
     */
    private Boolean preCaching;

    protected NativeAd2() {
    }

    /**
     * RepeatTask runs step up to 3 times while canContinue is true. active marks a response with
     * at least one ad. onStart clears nativeEntity, so a failed run leaves isReady false.
     */
    private void cacheNativeAds(final int numAds) {

        new RepeatTask<AdResponse>() {
            @Override
            void onStart() {
                setLoading(true);
                this.active = false;
                nativeEntity = null;
            }

            @Override
            boolean canContinue() {
                return !active;
            }

            @Override
            void step() {

                // A response stored by an earlier step is reused, so the server is asked again
                // only while none has been stored.
                AdResponse entity = getValue();

                if (entity == null) {
                    entity = SdkCore.getInstance().server.fetchAds(getAdId(), numAds,
                            creativeType, new ArrayList<String>());

                    // A null or empty response leaves active false and is not stored, so the next
                    // attempt, if any remains, fetches again.
                    if (entity == null || !CollectionUtils.isNotEmpty(entity.ads))
                        return;

                    setValue(entity);
                }

                if (CollectionUtils.isNotEmpty(entity.ads)) {

                    nativeEntity = entity;

                    log("Got Native entity");

                    for (AdResponse.Ad ad : entity.ads) {

                        // When this is off, assets are left for populateNativeAdLayout, which
                        // downloads them through CacheTask if the ad is not marked precached.
                        if (preCaching) {

                            log("Try to cache native ad");

                            DownloadManager.downloadNativeAdAssets(ad);
                        }

                        // Tagging each ad with the placement id lets populateNativeView find this
                        // instance again through get.
                        ad.placementId = getAdId();
                    }

                    this.active = true;
                }

            }

            @Override
            void onFinish() {
                setLoading(false);
                // The loaded flag ends up true only when a step stored a response with ads.
                setLoaded(active);
                log(isLoaded() ? "Native caching is finished" : "Native caching failed");
            }
        }.repeat(3);
    }

    /**
     * Returns quietly unless data is an AdResponse.Ad that has data and the host is a View. Each
     * child view is bound only when the host returns it non-null, so a layout can omit any of
     * them. Failures while loading the icon or privacy image are notified and reported to the
     * server, but the rest still runs; any other failure stops binding and is only notified.
     */
    static void populateNativeView(final NativeAdView nativeAdView, final NativeAdData data) {

        if (data == null || !data.hasData() || !(data instanceof AdResponse.Ad))
            return;

        if (nativeAdView == null || !(nativeAdView instanceof View))
            return;

        // If the placement was disposed or never loaded, get creates an empty instance here, so
        // the listener calls below are null-checked.
        final NativeAd2 nativeAd = NativeAd2.get(data.getPlacementId());

        try {

            final TextView titleTextView = nativeAdView.getTitleTextView();
            final TextView descriptionTextView = nativeAdView.getDescriptionTextView();
            final ImageView iconImageView = nativeAdView.getIconImageView();
            final MediaView mediaView = nativeAdView.getMediaView();
            final RatingBar ratingBar = nativeAdView.getRatingBar();
            final TextView reviewsTextView = nativeAdView.getReviewsTextView();
            final View callToActionView = nativeAdView.getCallToActionView();
            final TextView appDeveloperTextView = nativeAdView.getAppDeveloperTextView();
            final AdOptions nativeAdConfig = nativeAdView.getNativeAdConfig();
            final View privacyPolicyView = nativeAdView.getPrivacyPolicyView();

            if (titleTextView != null) {
                titleTextView.setText(data.getAppName());
            }

            if (descriptionTextView != null) {
                descriptionTextView.setText(data.getAppDescription());
            }

            if (appDeveloperTextView != null) {
                appDeveloperTextView.setText(data.getAppDeveloper());
            }

            if (iconImageView != null) {

                try {

                    ImageLoader.load(iconImageView, iconImageView, data.getIconFilePath());

                } catch (Throwable throwable) {

                    nativeAd.notifyError(AdException.create(
                            2,
                            "Error on populating native view with data set",
                            throwable));

                    SdkCore.getInstance().server
                            .reportError(throwable, "Error on populating native view with data set");
                }
            }

            if (mediaView != null && nativeAdConfig != null) {

                // When the video ends, the listener hears of it first, then the impression end is
                // reported with the ad's impression id.
                mediaView.setVideoListener(new MediaView.VideoFinishedListener() {
                    @Override
                    public void onVideoFinished() {
                        NativeAdListener listener = nativeAd.getListener();
                        if (listener != null)
                            listener.onImpressionFinished();

                        nativeAd.reportImpressionFinished(data.getImpressionId());
                    }
                });

                mediaView.setData(data, nativeAdConfig);
                mediaView.show();
            }

            if (ratingBar != null) {
                // The rating is shown on a fixed five-star scale.
                ratingBar.setNumStars(5);
                ratingBar.setRating(data.getRating());
            }

            if (reviewsTextView != null) {
                // The review count is formatted into the p_reviews string resource.
                reviewsTextView.setText(reviewsTextView.getContext()
                        .getString(R.string.p_reviews, data.getReviews()));
            }

            // A MediaView is never wired as the call to action. A click marks the ad used, reports
            // it, and opens the store through openGooglePlayById, which repeats the network,
            // placement, showing and readiness checks.
            if (callToActionView != null && !(callToActionView instanceof MediaView)) {

                callToActionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((AdResponse.Ad) data).used = true;

                        nativeAd.reportAdClicked(data.getImpressionId());
                        nativeAd.openGooglePlayById(data);
                    }
                });

                if (callToActionView instanceof TextView) {
                    ((TextView) callToActionView).setText(data.getCTA());
                }
            }

            final View viewToDrawCallback = (View) nativeAdView;

            // The impression starts on the host's first global layout, and the listener removes
            // itself afterwards so each populate call reports one start. API 16 and later use
            // removeOnGlobalLayoutListener; older levels use the earlier name of the same call.
            viewToDrawCallback.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            nativeAd.reportImpressionStarted(data.getImpressionId());

                            NativeAdListener listener = nativeAd.getListener();
                            if (listener != null) {
                                listener.onImpressionStarted();
                                listener.onAdShowed();
                            }

                            if (Build.VERSION.SDK_INT > 15) {
                                viewToDrawCallback.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                viewToDrawCallback.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });

            if (privacyPolicyView != null) {

                try {

                    final String privacyPolicyFilePath = data.getPrivacyPolicyFilePath();

                    // The stored path is a URI string, so getPath turns it into a file path for
                    // Drawable.createFromPath.
                    if (!TextUtils.isEmpty(privacyPolicyFilePath)) {
                        ImageLoader.load(privacyPolicyView,
                                Drawable.createFromPath(Uri.parse(privacyPolicyFilePath).getPath())
                        );
                    }

                    final String privacyPolicyUrl = data.getPrivacyPolicyUrl();

                    // Without a policy URL the image may still show, but clicking it does nothing.
                    if (!TextUtils.isEmpty(privacyPolicyUrl)) {

                        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Clock.openUrl(v.getContext(), privacyPolicyUrl);
                            }
                        });
                    }

                } catch (Throwable throwable) {

                    nativeAd.notifyError(AdException.create(
                            2,
                            "Error on populating native view with data set",
                            throwable));

                    SdkCore.getInstance().server.reportError(throwable,
                            "Error on populating native view with data set");
                }
            }

            // Reached even when the icon or privacy steps failed, since those catch their own
            // errors.
            NativeAdListener listener = nativeAd.getListener();
            if (listener != null) {
                listener.onNativeAdLayoutPopulated(nativeAdView);
            }

        } catch (Throwable throwable) {

            nativeAd.notifyError(AdException.create(
                    2,
                    "Error on populating native view with data set",
                    throwable));
        }
    }

    /**
     * Ignores empty ids and the ids of instances still loading, which stay in the map. Otherwise
     * it clears the cached response and drops the instance, so the next get makes a fresh one.
     */
    public static synchronized void dispose(String adId) {

        if (TextUtils.isEmpty(adId))
            return;

        NativeAd2 nativeAd = adCache.containsKey(adId)
                ? adCache.get(adId) : null;

        if (nativeAd != null && !nativeAd.isLoading()) {

            nativeAd.clear();
            adCache.remove(adId);

            PersonaLogger.info("NativeAd", "disposed");
        }
    }

    /**
     * Always returns an instance, creating and caching one with the given id when absent. Both
     * lookups run under the class lock that the static synchronized method already holds.
     */
    public static synchronized NativeAd2 get(String adId) {

        if (adId == null) {
            adId = "";
        }

        NativeAd2 nativeAd = adCache.containsKey(adId)
                ? adCache.get(adId) : null;

        if (nativeAd == null) {

            synchronized (NativeAd2.class) {

                nativeAd = adCache.containsKey(adId)
                        ? adCache.get(adId) : null;

                if (nativeAd == null) {

                    nativeAd = new NativeAd2();
                    nativeAd.setAdId(adId);

                    adCache.put(adId, nativeAd);
                }
            }
        }

        return nativeAd;
    }

    /**
     * Same guards as populateNativeView. Precached data is bound at once on the calling thread;
     * otherwise CacheTask downloads the assets in the background and binds them on the main
     * thread.
     */
    public static void populateNativeAdLayout(NativeAdView nativeAdView, NativeAdData data) {

        if (data == null || !data.hasData() || !(data instanceof AdResponse.Ad))
            return;

        if (nativeAdView == null || !(nativeAdView instanceof View))
            return;

        final NativeAd2 nativeAd = NativeAd2.get(data.getPlacementId());

        if (data.isPreCached()) {
            populateNativeView(nativeAdView, data);
        } else {
            TaskRunner.execute(new CacheTask(data, nativeAdView, nativeAd));
        }
    }

    /**
     * Dropping nativeEntity after the base clear makes isReady false and getNativeDataSet empty;
     * errors are only printed.
     */
    @Override
    protected void clear() {

        try {

            log("Clear Native CACHE");

            super.clear();

            nativeEntity = null;

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Reads nativeEntity once and puts its ads into a new list, so the result is empty when
     * nothing is loaded and later loads don't change it.
     */
    public final List<NativeAdData> getNativeDataSet() {

        AdResponse response = nativeEntity;
        List<NativeAdData> nativeDataList = new ArrayList<>();

        if (response != null && CollectionUtils.isNotEmpty(response.ads)) {
            nativeDataList.addAll(response.ads);
        }

        return nativeDataList;
    }

    public boolean isPreCaching() {
        return preCaching == null ? false : preCaching;
    }

    @Override
    public boolean isReady() {
        return Personaly.isInitialized()
                && !TextUtils.isEmpty(getAdId())
                && nativeEntity != null;
    }

    /**
     * Loading a single ad also turns precaching on unless setPreCaching chose otherwise.
     */
    public void load() {
        load(1);
    }

    public void openGooglePlayById(NativeAdData data) {
        openGooglePlayById(data.getAppId(), data.getTrackingUrl());
    }

    @Override
    public void reportAdClicked(String impressionId) {
        super.reportAdClicked(impressionId);
    }

    @Override
    public void reportImpressionFinished(String impressionId) {
        super.reportImpressionFinished(impressionId);
    }

    @Override
    public void reportImpressionStarted(String impressionId) {
        super.reportImpressionStarted(impressionId);
    }

    /**
     * Matching ignores case and keeps the caller's spelling. Any other value, including empty,
     * leaves the previous type, which is initially all.
     */
    public NativeAd2 setCreativeType(String creativeType) {

        if (!TextUtils.isEmpty(creativeType) && (
                ("all".equalsIgnoreCase(creativeType))
                        || ("image".equalsIgnoreCase(creativeType))
                        || ("video".equalsIgnoreCase(creativeType)))) {

            this.creativeType = creativeType;
        }

        return this;
    }

    /**
     * Passing null hands the choice back to the next load.
     */
    public NativeAd2 setPreCaching(Boolean preCaching) {
        this.preCaching = preCaching;
        return this;
    }

    public void load(final int numAds) {

        // The default comes from the raw count before clamping: load(1) precaches, while load(0)
        // does not even though it is raised to one.
        if (preCaching == null) {
            preCaching = (numAds == 1);
        }

        int numOfCampaigns = numAds;

        // Out-of-range counts are clamped to 1..5 with an error notice, but the load goes on, so
        // load(7) reports an error and still requests five ads.
        if (numOfCampaigns < 1) {
            notifyError(AdException.create(1,
                    "numOfCampaigns should be > 0"));
            numOfCampaigns = 1;
        }

        if (numOfCampaigns > 5) {
            notifyError(AdException.create(1,
                    "numOfCampaigns should be <= 5"));
            numOfCampaigns = 5;
        }

        if (!Personaly.isInitialized()) {
            notifyError(AdException.create(1,
                    "You should initialize sdk first."));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            notifyError(AdException.create(1,
                    "placementId should not be empty."));
            return;
        }

        // Only one load per instance runs at a time; the flag is set before the background task
        // starts, so a quick second call is refused.
        if (isLoading()) {
            notifyError(AdException.create(5,
                    "This ad is loading now, please wait some while"));
            return;
        }

        final int cacheCount = numOfCampaigns;

        setLoading(true);

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    if (NetworkUtils.isNetworkAvailable(Personaly.getContext())) {

                        // Without a token the loading flag is reset here, since cacheNativeAds,
                        // which clears it in onFinish, is never reached.
                        if (!SdkCore.getInstance().hasToken()) {
                            setLoading(false);
                            notifyError(AdException.create(1,
                                    "You should initialize sdk first."));
                            return;
                        }

                        // Listener callbacks are posted to the main thread because this code runs
                        // on a TaskRunner worker.
                        Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NativeAdListener listener = getListener();
                                if (listener != null)
                                    listener.onAdStartLoading();
                            }
                        });

                        cacheNativeAds(cacheCount);

                        // The result callback reads isLoaded when it runs on the main thread;
                        // success also delivers the list from getNativeDataSet.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                NativeAdListener listener = getListener();

                                if (listener != null) {

                                    if (isLoaded()) {

                                        listener.onAdLoaded();
                                        listener.onNativeDataSetLoaded(getNativeDataSet());

                                    } else {

                                        listener.onAdFailed(new RuntimeException("No ads available now"));
                                    }
                                }
                            }
                        });

                    } else {

                        // Both the no-network path and the exception path reset loading and
                        // loaded, so a later load is allowed and isLoaded reports failure.
                        setLoading(false);
                        setLoaded(false);

                        notifyError(AdException.create(
                                3,
                                "No network"));
                    }

                } catch (Throwable throwable) {

                    setLoading(false);
                    setLoaded(false);

                    notifyError(AdException.create(
                            2,
                            "loadAd",
                            throwable));
                }
            }
        });
    }

    /**
     * Checks run in order: network, placement id, showing, readiness, each notifying its own error
     * code. The activity is started from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK, and gets the placement id, store app id and tracking URL as extras.
     */
    public void openGooglePlayById(String goalId, String trackingUrl) {

        if (!NetworkUtils.isNetworkAvailable(Personaly.getContext())) {
            notifyError(AdException.create(
                    3,
                    "No network"));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            notifyError(AdException.create(1,
                    "placementId should not be empty."));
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

        Intent intent = new Intent(Personaly.getContext(), NativeAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("placementId", getAdId());
        intent.putExtra("appId", goalId);
        intent.putExtra("trackingUrl", trackingUrl);

        log("Starting Native activity");
        Personaly.getContext().startActivity(intent);
    }

    @Override
    public NativeAd2 setListener(NativeAdListener listener) {
        return super.setListener(listener);
    }

    /**
     * Downloads an ad's assets off the main thread, then posts PopulateRunnable to the main looper
     * so the views are bound there. If the download throws, the error is notified and the view is
     * left unbound.
     */
    final static class CacheTask implements Runnable {

        final NativeAdData data;
        final NativeAdView view;
        final NativeAd2 nativeAd;

        CacheTask(NativeAdData data, NativeAdView view, NativeAd2 nativeAd) {
            this.data = data;
            this.view = view;
            this.nativeAd = nativeAd;
        }

        @Override
        public void run() {

            try {

                DownloadManager.downloadNativeAdAssets((AdResponse.Ad) data);

                new Handler(Looper.getMainLooper())
                        .post(new PopulateRunnable(this));

            } catch (Throwable throwable) {

                throwable.printStackTrace();

                nativeAd.notifyError(AdException.create(
                        2,
                        "loadAd",
                        throwable));
            }
        }

        /**
         * Exists only to carry the CacheTask's view and data into populateNativeView on the main
         * thread.
         */
        final static class PopulateRunnable implements Runnable {

            final CacheTask cacheTask;

            PopulateRunnable(CacheTask cacheTask) {
                this.cacheTask = cacheTask;
            }

            @Override
            public void run() {
                populateNativeView(this.cacheTask.view, this.cacheTask.data);
            }
        }
    }
}

/*
 * CampaignAd keeps one shared instance per placement id, loads campaigns into a CellView cache,
 * and starts a video or playable activity for the current campaign. get creates instances under
 * the class lock and dispose drops them when idle. load checks the state, sets the loading flag,
 * then calls cacheCampaigns on a worker thread. cacheCampaigns fetches up to numOfCampaigns
 * campaigns from the API and caches each through cacheCampaign, retrying via RepeatTask. Listener
 * callbacks are posted to the main looper. show requires isReady and launches the activity;
 * onShowingChanged marks the current campaign shown, and rewardUser reports its impression once it
 * is finished.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ly.persona.sdk.model.AdException;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.ViewabilityListener;
import ly.persona.sdk.listener.AdListener;

/**
 * Campaign ad, shown either as a video or as a playable.
 * Instances are shared per placement id.
 */
public class CampaignAd extends BaseAd<CampaignAd, AdListener> {
    
    /**
     * Synchronized map so single lookups from any thread are consistent; the check-then-create
     * sequence in get is guarded separately by the class lock.
     */
    private static final Map<String, CampaignAd> campaignCache =
            Collections.synchronizedMap(new HashMap<String, CampaignAd>());
    /**
     * Returns (or creates) CampaignAd instance with given placementId.
     * All CampaignAds with the same placementId point to the same object.
     * 
     * @param placementId placement id
     * @return CampaignAd instance with given placementId
     */
    public static CampaignAd get(String placementId) {
        // A null id is stored under the empty key, so get(null) and get("") return the same
        // instance, which load and show then reject because its id is empty.
        if (placementId == null) {
            placementId = "";
        }
        
        CampaignAd ad = campaignCache.containsKey(placementId) 
                ? campaignCache.get(placementId)
                : null;
        // The second lookup inside the class lock makes two threads racing on a new id create only
        // one instance; the first, unlocked lookup avoids the lock once the instance exists.
        if (ad ==  null) {
            synchronized (CampaignAd.class) {
                ad = campaignCache.containsKey(placementId) 
                        ? campaignCache.get(placementId) 
                        : null;
                if (ad == null) {
                    ad = new CampaignAd();
                    ad.setAdId(placementId);
                    campaignCache.put(placementId, ad);
                }
            }
        }
        return ad;
    }
    
    /**
     * Removes the instance of CampaignAd with given placementId from the internal cache,
     * unless it is loading or showing. After that a new instance must be obtained.
     * 
     * @param placementId placement id
     */
    public static void dispose(String placementId) {
        // Empty or null ids return at once, so the instance kept under the empty key is never
        // removed here.
        if (TextUtils.isEmpty(placementId)) { return; }
        
        // The campaign alarm is cancelled before the busy check, so it is cancelled even when the
        // instance is kept because it is loading or showing.
        CampaignAlarmReceiver.cancel();
        
        CampaignAd ad = campaignCache.containsKey(placementId) 
                ? campaignCache.get(placementId) 
                : null;
        // A loading or showing instance stays in the map with its cache intact.
        if (ad != null && !ad.isLoading() && !ad.isShowing()) {
            ad.clearCache();
            campaignCache.remove(placementId);
            PersonaLogger.info("CampaignAd", "disposed");
        }
    }
    
    
    /**
     * Cache of loaded campaigns
     */
    protected final CellView cacheManager = new CellView();

    protected CampaignAd() {
        super();
    }
    
    /**
     * Returns null when nothing is cached.
     */
    String getCampaignAdId() {
        return cacheManager.getCurrent() != null 
                ? cacheManager.getCurrent().id 
                : null;
    }
    
    @Override
    String getAdUrl() {
        String url = null;
        // isReady guarantees a current campaign, so the dereference below never sees an empty
        // cache; video campaigns give their video URL, all others their HTML URL.
        if (isReady()) {
            AdModel.AdContent campaign = cacheManager.getCurrent();
            url = campaign.isVideo()
                    ? campaign.getVideoUrl()
                    : campaign.getHtmlUrl();
        }
        return url;
    }
    
    Uri getCampaignUri() {
        // The current campaign's stored file path is converted by FileStorage; a not-ready ad or
        // an empty path yields null.
        String uriOrPath = isReady() ? cacheManager.getCurrent().getFilePath() : null;
        return !TextUtils.isEmpty(uriOrPath)
                ? FileStorage.toUri(uriOrPath)
                : null;
    }
    
    String getCampaignTitle() {
        return isReady() ? cacheManager.getCurrent().getTitle() : null;
    }
    
    String getCampaignSubtitle() {
        return isReady() ? cacheManager.getCurrent().getSubtitle() : null;
    }
    
    /**
     * Asks the server whether this placement can be viewed
     * and passes the answer to the listener on the main thread
     * 
     * @param listener - callback
     */
    public void canView(final ViewabilityListener listener) {
        // With a null listener nothing is submitted and no request is sent.
        if (listener != null) {
            TaskRunner.submit(new TaskRunner.Task2("CAN_VIEW", 0, "") {

                @Override
                public void doWork() {
                    try {
                        // Offline and failure cases go to notifyError on the ad's own listener, so
                        // the ViewabilityListener is not called in those cases.
                        if (!NetworkUtils.isConnected(Personaly.getContext())) {
                            notifyError(AdException.create(3,
                                    "No network"));
                        } else {
                            // The network call runs on the TaskRunner worker; only the callback is
                            // posted to the main thread.
                            final boolean viewable = SdkCore.getInstance().api.canView(getAdId());
                            PersonaLogger.debug("canView: " + viewable);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.canView(viewable);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        notifyError(AdException.create(2, e));
                    }
                }
            });
        }
    }
    
    /**
     * Clears the cached campaigns and their pending tasks
     */
    @Override
    protected void clearCache() {
        try {
            log("Clear Campaign CACHE");
            
            // These group names carry no placement id, so the cancellations reach tasks queued by
            // any CampaignAd instance, not just this one.
            TaskRunner.cancelGroup("CAMPAIGNS", true);
            TaskRunner.cancelGroup("IMPRESSIONS_FINISHED", true);
            TaskRunner.cancelGroup("IMPRESSIONS_STARTED", true);
            TaskRunner.cancelGroup("IMPRESSIONS_CLICK", true);
            
            TaskRunner.cancelGroup("CAN_VIEW", true);
            TaskRunner.cancelGroup("CAN_REWARD", true);
            
            // The base cache is cleared before the campaign cache is emptied.
            super.clearCache();
            cacheManager.clear();
            
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Resets the campaign cache
     */
    protected void resetCache() {
        cacheManager.reset();
    }
    
    @Override
    void reloadIfRequired() {
        // The decision comes from a static CellView check rather than this instance's state, and a
        // reload always asks for one campaign.
        if (CellView.isReloadRequired()) {
            load(1);
        }
    }
    
    /**
     * Checks if Campaign that present in the cache is has Rewarded mode
     */
    boolean isRewarded() {
        // False when the cache is empty.
        return cacheManager.getCurrent() != null && cacheManager.getCurrent().isRewarded();
    }
    
    /**
     * Checks if Campaign that present in the cache is has Full Screen Video mode
     */
    boolean isVideoCampaign() {
        return cacheManager.getCurrent() != null && cacheManager.getCurrent().isVideo();
    }
    
    /**
     * Checks if Campaign that present in the cache is has Playable mode
     */
    boolean isPlayable() {
        // Defined as the negation of isRewarded, so an empty cache also counts as playable.
        return !isRewarded();
    }
    
    /**
     * Checks if this ad can be shown at the moment
     * 
     * @return true if this ad can be shown
     */
    @Override
    public boolean isReady() {
        // Loading state is not part of readiness; show checks it separately.
        return Personaly.isInitialized() 
                && cacheManager.getCurrent() != null
                && !TextUtils.isEmpty(getAdId());
    }
    
    /**
     * Starts loading of one campaign.
     */
    public void load() {
        load(1);
    }
    
    protected void load(final int numOfCampaigns) {
        // Accepted range is 1 to 3 inclusive; for example load(0) or load(4) reports code 1 and
        // changes no flags.
        if (numOfCampaigns < 1 || numOfCampaigns > 3) {
            notifyError(AdException.create(1, 
                    "numOfCampaigns should be: 0 < numOfCampaigns <= 3"));
            return;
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
        
        // A second load during a running one fails with code 5 instead of being queued.
        if (isLoading()) {
            notifyError(AdException.create(5, 
                    "This ad is loading now, please wait some while"));
            return;
        }
        
        // When the cache can take no more campaigns, loading is refused with code 121 until a
        // cached ad has been shown.
        if (!cacheManager.canLoadMore()) {
            notifyError(AdException.create(121, 
                    "Please show an cached ad in order to load more"));
            return;
        }
        
        // Set on the calling thread before the worker starts, so another load call made in between
        // already hits the isLoading check.
        setLoading(true);

        TaskRunner.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Each early exit clears the loading flag itself, because it was set before
                    // the worker ran.
                    if (!NetworkUtils.isConnected(Personaly.getContext())) {
                        setLoading(false);
                        setLoaded(false);
                        notifyError(AdException.create(3,
                                "No network"));
                    } else if (!SdkCore.getInstance().isInitialized()) {
                        setLoading(false);
                        notifyError(AdException.create(1, 
                                "You should initialize sdk first."));
                    } else {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // onAdStartLoading is posted before the blocking cacheCampaigns call and
                        // the result callback after it, on the same main-thread Handler, so they
                        // arrive in that order.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                AdListener l = getListener();
                                if (l != null) {
                                    l.onAdStartLoading();
                                }
                            }
                        });

                        // Runs synchronously on the worker; by the time it returns, onFinish has
                        // set isLoaded from the caching outcome.
                        cacheCampaigns(numOfCampaigns);

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                AdListener l = getListener();
                                if (l != null) {
                                    // For example, if no campaign could be cached, isLoaded is
                                    // false and the listener gets onAdFailed.
                                    if (isLoaded()) {
                                        l.onAdLoaded();
                                    } else {
                                        l.onAdFailed(new RuntimeException("No ads available now"));
                                    }
                                }
                            }
                        });
                    }
                } catch (Throwable e) {
                    // Any throwable resets both flags so a later load is not blocked by isLoading.
                    setLoading(false);
                    setLoaded(false);
                    notifyError(AdException.create(2,
                            "loadAd", e));
                }
            }
        });
 
    }
    
    /**
     * Shows the cached campaign in its activity, or reports an error
     * to the listener if it can't be shown.
     */
    public void show() {
        if (!NetworkUtils.isConnected(Personaly.getContext())) {
            notifyError(AdException.create(3,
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
        
        // Readiness is checked before loading, so during a load with an empty cache the caller
        // gets code 4 rather than 5.
        if (!isReady()) {
            notifyError(AdException.create(4, 
                    "No ads available now"));
            return;
        }
        
        if (isLoading()) {
            notifyError(AdException.create(5, 
                    "This ad is loading now, please wait some while"));
            return;
        }
        
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as the
        // application context.
        Intent intent = new Intent(Personaly.getContext(), getActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CampaignAd", getAdId());

        // The orientation extra is added only when the campaign sets one.
        String orientation = cacheManager.getCurrent().orientation;
        if (!TextUtils.isEmpty(orientation)) {
            intent.putExtra("ort", orientation);
        }
        log("Starting Campaign activity");
        Personaly.getContext().startActivity(intent);
    }
    
    @Override
    void onShowingChanged(boolean isShowing) {
        super.onShowingChanged(isShowing);
        // Only the start of showing marks the campaign shown; hiding leaves the flag unchanged.
        AdModel.AdContent campaign = cacheManager.getCurrent();
        if (isShowing && campaign != null) {
            campaign.setShown(true);
        }
    }
    
    protected boolean cachePlayable(AdModel.AdContent campaign) {
        return DownloadManager.downloadAdAssets(campaign);
    }

    protected boolean cacheRewardedVideo(AdModel.AdContent campaign) {
        return DownloadManager.downloadVideoAd(campaign);
    }
    
    @Override
    protected void rewardUser() {
        // The reward is reported only for a current campaign that is rewarded and finished;
        // otherwise the call returns silently.
        if (cacheManager.getCurrent() == null
                || !cacheManager.getCurrent().isRewarded()
                || !cacheManager.getCurrent().isFinished()) {
            return;
        }

        Impression impression = cacheManager.getCurrent().getImpression();
        log("User rewarded: " + impression.toString());
        
        AdListener listener = getListener();
        if (listener != null) {
            listener.onAdRewarded(impression);
        }
    }
    
    private Class getActivityClass() {
        // Any non-video campaign, and an empty cache, map to the playable activity.
        return isVideoCampaign()
                ? CampaignVideoActivity.class
                : CampaignPlayableActivity.class;
    }
    
    private void cacheCampaigns(final int numOfCampaigns) {
        // active records whether the last step cached every campaign in the model; canContinue
        // keeps stepping while it is false, and repeat receives 3 as its count.
        new RepeatTask<AdModel>() {

            @Override
            void onStart() {
                setLoading(true);
                this.active = false;
            }

            @Override
            boolean canContinue() {
                return !this.active;
            }

            @Override
            void step() {
                // A model fetched by an earlier step is kept as the task value, so a retry caches
                // from the same list without asking the API again; a null or empty answer leaves
                // it unset and the next step requests again.
                AdModel model = this.getValue();
                if (model == null) {
                    // The request passes the wanted count together with the ids already in
                    // cacheManager.
                    model = SdkCore.getInstance().api.getCampaigns(getAdId(),
                            numOfCampaigns,
                            cacheManager.getCachedIds());
                    if (model == null || !CollectionUtils.isNotEmpty(model.campaigns)) {
                        return;
                    }
                    this.setValue(model);
                }
                if (!CollectionUtils.isNotEmpty(model.campaigns)) {
                    return;
                }
                log("Got Campaign entity");
                int numOfChildren = model.campaigns.size();
                for (int i = 0; i < numOfChildren; i++) {
                    AdModel.AdContent entity = model.campaigns.valueAt(i);
                    String message = entity.isVideo()
                            ? "Try to cache campaign video"
                            : "Try to cache campaign playable html";
                    log(message);
                    // Stops at the first campaign that fails, leaving active false for a retry;
                    // campaigns cached before it stay in cacheManager and are skipped next time
                    // through contains.
                    this.active = cacheCampaign(entity);
                    if (!this.active) {
                        return;
                    }
                }
            }

            @Override
            void onFinish() {
                setLoading(false);
                setLoaded(active);
                
                String text = isLoaded()
                                ? "Campaign caching is finished"
                                : "Campaign caching failed";
                log(text);
                
                // The alarm is scheduled after every load, with the failure flag as its argument.
                CampaignAlarmReceiver.schedule(!active);
            }
        }.repeat(3);
    }
    
    protected boolean cacheCampaign(AdModel.AdContent campaign) {
        // Invalid campaigns are rejected before any cache lookup or download.
        if (!AdModel.isValid(campaign)) {
            return false;
        }
        
        // A campaign already held in memory counts as cached and is not added again.
        boolean success = cacheManager.contains(campaign);
        if (success) { return success; }
        
        // A campaign already stored on disk is only added to the in-memory list, with no download.
        success = cacheManager.isStored(campaign);
        if (success) {
            cacheManager.add(campaign);
            return success;
        }
        
        // Only the "rewardedVideo" and "playable" types are downloaded; any other type leaves
        // success false.
        switch (campaign.type) {
            case "rewardedVideo":
                success = cacheRewardedVideo(campaign);
                break;
            case "playable":
                success = cachePlayable(campaign);
                break;
            default:
                break;
        }
        
        // The campaign is stored and added only after a successful download, so a failed one is
        // fetched again on the next attempt.
        if (success) {
            cacheManager.store(campaign);
            cacheManager.add(campaign);
        }

        return success;
    }
}

package ly.persona.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.model.AdException;
import ly.persona.sdk.listener.AdListener;

/**
 * App wall ad. Loading it also shows it as soon as the app wall has been cached.
 */
public class AppWallAd
        extends BaseAd<AppWallAd, AdListener> {
    
    public static final String TAG = "AppWallAd";
    
    /**
     * Instances are shared per placement id: get() creates them and dispose() removes them. A null
     * id is stored as an empty id, which load() and showAppWall() then reject with an error.
     */
    private static final Map<String, AppWallAd> adCache = new ConcurrentHashMap<String, AppWallAd>();
    
    protected AppWallAd() {}
    
    /**
     * Returns (or creates) AppWallAd instance with given placementId.
     * All AppWallAds with the same placementId point to the same object.
     * 
     * @param placementId placement id
     * @return AppWallAd instance with given placementId
     */
    public static AppWallAd get(String placementId) {
        if (placementId == null) {
            placementId = "";
        }
        
        // The lookup is repeated under the class lock, so a caller that waited there reuses the
        // instance stored by the one that got in first.
        AppWallAd ad = adCache.containsKey(placementId) ? adCache.get(placementId) : null;
        if (ad == null) {
            synchronized (AppWallAd.class) {
                ad = adCache.containsKey(placementId) 
                        ? adCache.get(placementId) 
                        : null;
                if (ad == null) {
                    ad = new AppWallAd();
                    ad.setAdId(placementId);
                    adCache.put(placementId, ad);
                }
            }
        }
        return ad;
    }

    /**
     * Removes the instance of AppWallAd with given placementId from the internal cache,
     * unless it is showing. After that a new instance must be obtained.
     * 
     * @param placementId placement id
     */
    public static synchronized void dispose(String placementId) {
        // Null or empty ids return at once, so the instance cached for a null id is never removed
        // here.
        if (TextUtils.isEmpty(placementId)) { return; }
        
        AppWallAd ad = adCache.containsKey(placementId) ? adCache.get(placementId) : null;
        // A showing instance stays cached with its state, and the call is silently ignored.
        if (ad != null && !ad.isShowing()) {
            ad.clearCache();
            adCache.remove(placementId);
            PersonaLogger.info(TAG, "disposed");
        }
    }
    
    protected AppWallEntity appWall;

    /**
     * Clears the cached app wall and its pending tasks
     */
    @Override
    protected void clearCache() {
        try {
            log("Clear AppWall cache");
            
            // The group name includes the placement id, so only loads queued by this instance
            // are cancelled.
            TaskRunner.cancelGroup("APP_WALL_" + getAdId(), true);
            super.clearCache();
            
            this.appWall = null;
            
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns ID of appWall entity that's ready to be shown
     */
    String getEntityId() {
        return appWall == null ? null : appWall.id;
    }
    
    /**
     * Returns Web-URL of appWall entity that's ready to be shown
     */
    @Override
    final String getAdUrl() {
        return appWall == null ? null : appWall.url;
    }

    /**
     * Checks if this ad can be shown at the moment
     * 
     * @return true if this ad can be shown
     */
    @Override
    public boolean isReady() {
        // Readiness also requires a non-empty placement id on top of the base checks.
        return super.isReady() && !TextUtils.isEmpty(getAdId());
    }
    
    /**
     * Starts loading of AppWall Ad and shows it when loading has finished.
     */
    protected void load() {
        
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
        
        // Each failed check reports through notifyError and returns, so one call raises at most
        // one of these errors.
        if (isLoading()) {
            notifyError(AdException.create(5, 
                    "This ad is loading now, please wait some while"));
            return;
        }
        
        if (isShowing()) {
            notifyError(AdException.create(5, 
                    "Advertise already has been showed"));
            return;
        }
        
        setLoading(true);

        // The network and SDK-core checks run on the task thread, not on the caller's thread.
        TaskRunner.submit(new TaskRunner.Task2("APP_WALL_" + getAdId(), 0, "") {
            
            @Override
            public void doWork() {
                try {
                    if (!NetworkUtils.isConnected(Personaly.getContext())) {
                        setLoading(false);
                        notifyError(AdException.create(3,
                                "No network"));
                    } else if (!SdkCore.getInstance().isInitialized()) {
                        setLoading(false);
                        notifyError(AdException.create(1, 
                                "You should initialize sdk first."));
                    } else {
                        // Listener calls and the show attempt all go to the main looper in posting
                        // order: onAdStartLoading, then onAdLoaded or onAdFailed, then
                        // showAppWall. cacheAppWall runs synchronously on this thread between the
                        // posts, so the loaded flag is already final when the second post runs.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                AdListener l = getListener();
                                if (l != null) {
                                    l.onAdStartLoading();
                                }
                            }
                        });
                        
                        cacheAppWall();
                        
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                AdListener l = getListener();
                                if (l != null) {
                                    if (isLoaded()) {
                                        l.onAdLoaded();
                                    } else {
                                        l.onAdFailed(new RuntimeException("No ads available now"));
                                    }
                                }
                            }
                        });
                        
                        // This is posted whether or not loading succeeded, and showAppWall's own
                        // checks decide what happens.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAppWall();
                            }
                        });
                    }
                } catch (Throwable e) {
                    setLoading(false);
                    notifyError(AdException.create(2,
                            "loadAd", e));
                }
            }
        });
    }

    /**
     * Loads the app wall and then shows it.
     */
    public void show() {
        // Every call fetches again, because cacheAppWall drops any previous entity in onStart.
        load();
    }
    
    /**
     * Shows AppWall Ad 
     */
    private void showAppWall() {
        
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
        
        if (!isReady()) {
            notifyError(AdException.create(4, 
                    "No ads available now"));
            return;
        }

        Intent intent = new Intent(Personaly.getContext(), AppWallActivity.class);
        // This flag is needed because startActivity is called on a Context that may not be an
        // Activity. The placement id travels in the extra keyed by TAG.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(TAG, getAdId());
        PersonaLogger.debug("Starting AppWall activity");
        Personaly.getContext().startActivity(intent);
    }
    
    /**
     * Steps run only while no entity has arrived, and repeat(3) is the bound handed to RepeatTask.
     */
    private void cacheAppWall() {
        new RepeatTask<AppWallEntity>() {

            @Override
            void onStart() {
                setLoading(true);
                // The old entity is cleared first so that it can't count as loaded when every step
                // fails.
                appWall = null;
            }

            @Override
            boolean canContinue() {
                return appWall == null;
            }

            @Override
            void step() {
                appWall = SdkCore.getInstance().api.getAppWall(getAdId());
                log(appWall == null ? "AppWall is empty" : "Got AppWall entity");
            }

            @Override
            void onFinish() {
                setLoading(false);
                // Loaded means only that an entity arrived during this run.
                setLoaded(appWall != null);
                
                String text = isLoaded()
                                ? "AppWall caching is finished"
                                : "AppWall caching failed";
                log(text);
            }
        }.repeat(3);
    }
}

/*
 * Static entry point that starts the SDK and answers whether it is usable. init stores the
 * application context and app id and creates the singleton at once. Then, on a TaskRunner worker,
 * it runs CONFIG.init, file storage upkeep and SdkCore initialization, and reports the outcome on
 * the main thread. Each failure path sets the instance back to null, so isInitialized turns false
 * again and init may be called anew. Ad classes rely on isInitialized, getContext and CONFIG from
 * here.
 */
package ly.persona.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import ly.persona.sdk.model.AdException;

public final class Personaly {

    /**
     * Both methods are invoked through a main-thread Handler.
     */
    public interface InitCallback {

        void onFailure(Throwable throwable);

        void onSuccess();
    }

    /**
     * Shared request settings read by ad loading and error reports; init fills them in the
     * background.
     */
    public static final RequestBuilder CONFIG = new RequestBuilder();

    /**
     * Holds the application context, so no Activity is kept alive.
     */
    private static Context context;
    /**
     * Volatile because worker and main-thread code reset it while other threads read it through
     * isInitialized.
     */
    private static volatile Personaly instance;

    private Personaly(Context context, String appId) {
        Personaly.context = context.getApplicationContext();
        CONFIG.setAppId(appId);
    }

    /**
     * Only video interstitial and rewarded video placements are loaded; the other types are listed
     * but do nothing. Errors go to the server report, not to the caller.
     */
    private static void preCacheAds() {

        try {

            final List<InitResponse.PlacementInfo> placements =
                    SdkCore.getInstance().getPlacements();

            if (CollectionUtils.isNotEmpty(placements)) {

                for (InitResponse.PlacementInfo placement : placements) {

                    switch (placement.type) {
                        case "video_interstitial":
                        case "rewarded_video":
                            CampaignAd.get(placement.id).load();
                            break;
                        case "app_wall":
                            break;
                        case "native_ad":
                            break;
                        default:
                            break;
                    }
                }
            }

        } catch (final Throwable throwable) {

            SdkCore.getInstance()
                    .server.reportError(throwable, "Can't preCache ads after initialization");
        }
    }

    private static void notifyFailure(final InitCallback listener, final Throwable throwable) {

        if (listener != null) {

            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(throwable);
                        }
                    });
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Personaly getInstance() {
        return instance;
    }

    public static void init(Context context, String appId) {
        init(context, appId, null);
    }

    /**
     * A false result also writes an error log, including during the check init makes before the
     * first start.
     */
    public static boolean isInitialized() {

        if (getInstance() == null) {
            PersonaLogger.error("You should initialize sdk first.");
            return false;
        }

        return true;
    }

    /**
     * Ready needs the token from SdkCore as well as an instance.
     */
    public static boolean isReady() {
        return isInitialized() && SdkCore.getInstance().hasToken();
    }

    /**
     * Enables ad precaching after initialization.
     */
    public static void setAutoCaching(boolean enabled) {
        AutoCacheSettings.setEnabled(enabled);
    }

    public static void init(final Context context, final String appId, final InitCallback listener) {

        // A repeated init, even while the first is still running, is refused with code 101 and
        // changes nothing.
        if (isInitialized()) {

            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {

                            if (listener != null) {
                                listener.onFailure(
                                        AdException.create(101,
                                                "Advertise already has been initialized"));
                            }
                        }
                    });

            return;
        }

        PersonaLogger.setLoggingEnabled(false);
        PersonaLogger.setFileLoggingEnabled(false);

        // The instance exists before the background work starts, which is what makes that refusal
        // work during init.
        instance = new Personaly(context, appId);
        PersonaLogger.info(String.format("Initialize sdk with appId = %s", appId));

        // initialize the sdk in background
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                CONFIG.init(Personaly.context, new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // Local file housekeeping runs before the network check, so it happens
                            // even when init then fails for lack of network.
                            FileStorage.createDirectories();
                            FileStorage.deleteExpired();
                            FileStorage.checkFiles();

                            if (NetworkUtils.isNetworkAvailable(Personaly.context)) {

                                SdkCore.getInstance().initialize();

                                new Handler(Looper.getMainLooper())
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (listener != null) {

                                                    // The token is checked on the main thread when the
                                                    // post runs; an empty token means failure, and the
                                                    // instance is cleared.
                                                    if (SdkCore.getInstance().hasToken()) {
                                                        listener.onSuccess();
                                                    } else {

                                                        listener.onFailure(
                                                                AdException.create(1,
                                                                        "Token is empty"));

                                                        instance = null;
                                                    }
                                                } else if (!SdkCore.getInstance().hasToken()) {
                                                    instance = null;
                                                }
                                            }
                                        });

                                // Precaching runs on this worker right after the post, without
                                // waiting for the token check.
                                if (AutoCacheSettings.isEnabled()) {
                                    preCacheAds();
                                }

                            } else {

                                PersonaLogger.error("No network");

                                notifyFailure(listener, AdException.create(
                                        3,
                                        "No network"));

                                instance = null;
                            }

                        } catch (Throwable t) {

                            PersonaLogger.logExceptionTagged("init", t);

                            // Any other error is wrapped with code 3, the same code as no network.
                            notifyFailure(listener, AdException.create(
                                    3,
                                    t));

                            instance = null;
                        }
                    }
                });
            }
        });
    }
}

/*
 * Stand-in for the offerwall SDK's core (its client of the ad service, not in the tree). There is
 * no ad service here: initialize() gets no token and no placements, and every request for ads,
 * offers, campaigns or an app wall answers none. Its preferences and file fetching are real.
 */
package ly.persona.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class SdkCore {
    private static final SdkCore instance = new SdkCore();

    final Api api = new Api();
    final Api server = api;
    final Api storage = api;
    final Utils utils = new Utils();
    private volatile boolean initialized;
    private volatile String token;
    private List<InitResponse.PlacementInfo> placements;

    static SdkCore getInstance() {
        return instance;
    }

    /** Runs on the SDK's background thread: no ad service hands out a token or placements here. */
    void initialize() {
        token = null;
        placements = null;
        initialized = true;
        PersonaLogger.info("SdkCore", "no ad service: no token");
    }

    boolean isInitialized() {
        return initialized;
    }

    boolean hasToken() {
        return token != null && !token.isEmpty();
    }

    List<InitResponse.PlacementInfo> getPlacements() {
        return placements;
    }

    Preferences getPreferences() {
        return new Preferences(Personaly.getContext()
                .getSharedPreferences("personaly", Context.MODE_PRIVATE));
    }

    static final class Preferences {
        private final SharedPreferences prefs;

        Preferences(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        String getString(String key, String defValue) {
            return prefs.getString(key, defValue);
        }

        void putString(String key, String value) {
            prefs.edit().putString(key, value).apply();
        }
    }

    /** The ad service's calls: none is served here. */
    static final class Api {
        AppWallEntity getAppWall(String placementId) {
            return null;
        }

        boolean canView(String placementId) {
            return false;
        }

        AdModel getCampaigns(String placementId, int numOfCampaigns, List<String> cachedIds) {
            return null;
        }

        AdResponse fetchAds(String placementId, int numAds, String creativeType, List<String> cachedIds) {
            return null;
        }

        OfferResult getPopupOffer(String placementId) {
            return null;
        }

        /** Goes to the log: there is no service to send it to. */
        void reportError(Throwable throwable, String description) {
            PersonaLogger.debugTagged("report", ErrorReporter.buildErrorJson(throwable, description));
        }
    }

    static final class Utils {
        /** The body of a GET of url, or null. */
        String fetchText(String url) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                try (InputStream in = conn.getInputStream()) {
                    return conn.getResponseCode() == 200 ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable t) {
                logException(t, "fetch " + url);
                return null;
            }
        }

        /** Saves url as parent/name; true when saved. */
        boolean downloadFile(URL url, File parent, String name) throws Exception {
            if (!parent.exists() && !parent.mkdirs()) {
                return false;
            }
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(new File(parent, name))) {
                if (conn.getResponseCode() != 200) {
                    return false;
                }
                in.transferTo(out);
                return true;
            } finally {
                conn.disconnect();
            }
        }

        void logException(Throwable t, String message) {
            PersonaLogger.logError("SdkCore", message, t);
        }
    }
}

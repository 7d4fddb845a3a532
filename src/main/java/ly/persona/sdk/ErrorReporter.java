/*
 * Builds JSON error reports as strings, either from a Throwable with a description or from a
 * failed backend response and its request. Both builders first add the device and app fields from
 * addCommonFields, then fill the same exception, log and description keys. A failure while filling
 * is printed, and the partly filled JSON is still returned.
 */
package ly.persona.sdk;

import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

class ErrorReporter {

    static String buildErrorJson(Throwable throwable, String description) {

        JSONObject json = new JSONObject();

        try {

            addCommonFields(json);

            // A null throwable leaves out both the exception and log keys.
            if (throwable != null) {
                json.put("exception", throwable.toString());
            }

            if (throwable != null) {
                json.put("log", Log.getStackTraceString(throwable));
            }

            // With org.json, putting a null description removes the key rather than storing null.
            json.put("description", description);

        } catch (Throwable throwable2) {
            throwable2.printStackTrace();
        }

        return json.toString();
    }

    static String buildBackendErrorJson(ApiResponse response, HttpRequest request) {

        JSONObject json = new JSONObject();

        try {

            addCommonFields(json);

            // The backend variant reuses the same keys: the response text goes under exception and
            // the request text under log.
            if (response != null) {
                json.put("exception", response.toString());
            }

            if (request != null) {
                json.put("log", request.toString());
            }

            json.put("description", "Error on backend side");

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Fields sent with every report, taken from Personaly.CONFIG and the Build constants. It
     * throws to its callers, which catch it.
     */
    private static void addCommonFields(JSONObject json) throws Throwable {

        final RequestBuilder config = Personaly.CONFIG;

        json.put("appId", config.getAppId());
        json.put("userId", config.getUserId());
        json.put("googleAdId", config.getAdvertisingId());
        json.put("package", config.getPackageName());
        json.put("osVersion", Build.VERSION.RELEASE);
        json.put("osSdk", "" + Build.VERSION.SDK_INT);
        json.put("sdkVersion", "1.0.678");
        json.put("model", Build.MODEL);
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("sWidth", config.getScreenWidth());
        json.put("sHeight", config.getScreenHeight());
    }
}

/*
 * Stand-in for the Persona.ly offerwall SDK's entry point, for the build and tests here. The SDK's
 * own sources in src/main/java/ly/persona/sdk lack its core (Ad, SdkCore, TaskRunner, ...), so
 * they stay out of the build; this stand-in never starts: init reports a failure to its callback.
 */
package ly.persona.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Personaly {
    public interface InitCallback {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    public static void init(Context context, String appId) {
    }

    public static void init(Context context, String appId, final InitCallback listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onFailure(new IllegalStateException("offerwall SDK not available")));
    }
}

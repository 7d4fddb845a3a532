// Stand-in for Facebook's GraphRequest, for the build and tests here: the "me" request is answered on
// the main thread with testProfile (set by a test) for a non-null token, else with no profile.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    /** The profile a test gives the signed-in user (id, name, picture.data.url). */
    public static JSONObject testProfile;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject obj, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject profile = accessToken == null ? null : testProfile;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(profile, new GraphResponse(profile)));
    }
}

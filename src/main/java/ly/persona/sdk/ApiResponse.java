/*
 * Turns a RestClient response into a record of status, error and HTTP code. parse returns null for
 * a missing or empty body. For an unsuccessful response it hands off to fromResult, which keeps
 * the raw body as error. Otherwise it reads status and error from the JSON body, takes code from
 * the HTTP status, and returns null if the body is not valid JSON. toString writes the three
 * fields back out as a JSON string.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class ApiResponse {

    public String status;
    public String error;
    public int code;

    public ApiResponse() {

    }

    public ApiResponse(String status, String error, int code) {
        this.status = status;
        this.error = error;
        this.code = code;
    }

    static ApiResponse parse(RestClient.RestResponse restResponse) {
        if (restResponse == null || TextUtils.isEmpty(restResponse.getBody())) {
            return null;
        }
        // On an error status the body is not parsed: the raw text is stored in error together
        // with the status code.
        if (!RestClient.RestResponse.isSuccessful(restResponse)) {
            return fromResult(restResponse);
        }
        try {
            // parseJson fills status and error first; code is then taken from the HTTP status,
            // never from the JSON body.
            ApiResponse result = new ApiResponse();
            JSONObject json = new JSONObject(restResponse.getBody());
            result.parseJson(json);
            result.code = restResponse.getStatusCode();
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any failure while reading the response, including a null response, is printed and does not
     * throw. The result is then an object with code 0 and a null error.
     */
    public static ApiResponse fromResult(RestClient.RestResponse restResponse) {
        ApiResponse result = new ApiResponse();
        try {
            result.code = restResponse.getStatusCode();
            result.error = restResponse.getBody();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null gives false. Otherwise the result is true exactly when code is at least 200, so 200
     * gives true.
     */
    public static boolean isSuccessCode(ApiResponse apiResponse) {
        if (apiResponse == null) {
            return false;
        }
        return apiResponse.code >= 200;
    }

    void parseJson(JSONObject json) {
        if (json != null) {
            try {
                status = json.optString("status");
                error = json.optString("error");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("error", error);
            json.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

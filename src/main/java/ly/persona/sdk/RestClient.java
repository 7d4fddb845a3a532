/*
 * Sends HTTP requests synchronously over HttpURLConnection and wraps the body and status in a
 * RestResponse. execute logs the request, then prepareConnection builds the URL, applies the
 * request's settings and writes any JSON body. execute reads the whole reply from the input or
 * error stream depending on the status. execute never throws: failures are logged and return an
 * empty response.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

class RestClient {

    protected HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Read timeout of two minutes (120000 ms) and connect timeout of 15000 ms.
        conn.setReadTimeout((int) TimeUnit.MINUTES.toMillis(2));
        conn.setConnectTimeout(15000);
        return conn;
    }

    private final String requestArrow = " ---> ";
    private final String responseArrow = " <--- ";
    private final String codePrefix = " code: ";
    private final String errorPrefix = " error ";

    protected RestClient() {}

    /**
     * Executes the request synchronously and returns its response.
     * If the request fails, the returned response stays empty.
     *
     * @param request Request object that is to be executed
     * @return response of the request
     */
    final RestResponse execute(HttpRequest request) {
        // The response is created up front, so a null request or any failure returns an object
        // with a null body and status 0 instead of null.
        RestResponse response = new RestResponse();
        if (request == null) {
            return response;
        }
        HttpURLConnection conn = null;
        try {
            if (!TextUtils.isEmpty(request.getJsonBody())) {
                PersonaLogger.debugTagged("RestClient",
                        request.getLogTag() + requestArrow + request.getJsonBody());
            }
            conn = prepareConnection(request);
            InputStream stream;
            int status = conn.getResponseCode();
            // Any status from 400 upward is logged as an error and read from getErrorStream, and
            // only lower codes use getInputStream. getErrorStream may return null, in which case
            // the read fails and the catch leaves the response empty.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                stream = conn.getErrorStream();
                PersonaLogger.errorTagged("RestClient",
                        request.getLogTag() + errorPrefix + codePrefix + status);
            } else {
                stream = conn.getInputStream();
                PersonaLogger.debugTagged("RestClient",
                        request.getLogTag() + codePrefix + status);
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream));
            String line;
            StringBuffer sb = new StringBuffer();
            // readLine drops line breaks, so a multi-line body is joined into one string with no
            // separators.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            stream.close();
            conn.disconnect();
            String result = sb.toString();
            if (!TextUtils.isEmpty(result)) {
                PersonaLogger.debugTagged("RestClient",
                        request.getLogTag() + responseArrow + result);
            }
            response.setResult(result, status);
        } catch (Throwable e) {
            // Only the log records the failure; the caller sees it as an empty body and status 0.
            PersonaLogger.logError("RestClient",
                    request.getLogTag() + " Connection exception: ", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    protected HttpURLConnection prepareConnection(HttpRequest request)
            throws Exception {
        // Base URL, path and query string are concatenated as-is, with no separator added here.
        String fullUrl = request.getBaseUrl() + request.getUrl()
                + request.buildQueryString();
        PersonaLogger.debugTagged("RestClient",
                request.getLogTag() + " " + request.getMethod() + " " + fullUrl);
        URL url = new URL(fullUrl);
        // Both branches open the same connection; for https the object is cast to
        // HttpsURLConnection.
        HttpURLConnection conn = "https".equalsIgnoreCase(url.getProtocol())
                ? (HttpsURLConnection) url.openConnection()
                : (HttpURLConnection) url.openConnection();
        // These 15000 ms timeouts are set before applyTo, so the request can override them.
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        request.applyTo(conn);
        conn.setDoInput(true);
        // send body
        if (!TextUtils.isEmpty(request.getMethod())
                && !request.getMethod().equalsIgnoreCase("GET")) {
            // Output is enabled for any method other than GET; an empty method is treated like
            // GET.
            conn.setDoOutput(true);
        }
        // The body is written as UTF-8 only when it is non-empty.
        if (!TextUtils.isEmpty(request.getJsonBody())) {
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(request.getJsonBody());
            writer.flush();
            writer.close();
            os.close();
        }
        // When a body was written, getOutputStream has already connected, and this connect call
        // then has no further effect.
        conn.connect();
        return conn;
    }

    static class RestResponse {
        private String body;
        private int statusCode;

        /**
         * Returns this so setting the result can be chained.
         */
        protected RestResponse setResult(String body, int statusCode) {
            this.body = body;
            this.statusCode = statusCode;
            return this;
        }

        public String getBody() {
            return body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        // true when the response carries a status code from 200 to 299
        public static boolean isSuccessful(RestResponse response) {
            return response != null 
                    && response.getStatusCode() >= HttpURLConnection.HTTP_OK
                    && response.getStatusCode() < HttpURLConnection.HTTP_MULT_CHOICE;
        }
    }
}

/*
 * Describes one outgoing HTTP request: method, path (optionally filled in with String.format),
 * base URL, JSON body, query parameters and headers. buildHeaders or useDefaultHeaders must run
 * before applyTo for any header to reach the connection. applyTo then copies the headers and
 * method onto an HttpURLConnection and logs each header. buildQueryString renders the parameters,
 * creating an empty set on first use, and toString dumps the fields as JSON.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ly.persona.sdk.model.QueryParams;

public class HttpRequest implements Serializable {

	protected HttpRequest() {
	}

	private String logTag = "Request";
	private String method;
	private String url;
	private String baseUrl;
	private String jsonBody;

	private QueryParams<String, Object> urlParams;
	private Map<String, String> headers;

	/**
	 * Each call replaces the header map with a new one, so any earlier headers are dropped. A null
	 * or empty token leaves out Authorization.
	 */
	final Map buildHeaders(String accessToken) {

		headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=UTF-8");
		headers.put("Accept", "application/json;");

		if (!TextUtils.isEmpty(accessToken)) {
			headers.put("Authorization", "Bearer " + accessToken);
		}

		return headers;
	}

	final void useDefaultHeaders() {

		buildHeaders(null);
	}

	final void applyTo(HttpURLConnection connection) throws ProtocolException {

		if (headers != null) {

			for (String key : headers.keySet()) {
				String value = headers.get(key);
				connection.setRequestProperty(key, value);
				// the access token must not end up in the log
				PersonaLogger.debugTagged(logTag, key + " : " + ("Authorization".equals(key) ? "***" : value));
			}
		}

		// An empty method leaves the connection's own default in place. setRequestMethod throws
		// ProtocolException for a method it does not accept.
		if (!TextUtils.isEmpty(method)) {
			connection.setRequestMethod(method);
		}
	}

	final String buildQueryString() {

		return ensureUrlParams().toQueryParams();
	}

	final void setUrlParams(QueryParams<String, Object> urlParams) {

		this.urlParams = urlParams;
	}

	private QueryParams<String, Object> ensureUrlParams() {
		if (urlParams == null) {
			urlParams = new QueryParams<String, Object>();
		}
		return urlParams;
	}

	final void setUrl(String url) {

		this.url = url;
	}

	final String getUrl() {

		return url;
	}

	final void setLogTag(String logTag) {

		this.logTag = logTag;
	}

	public final String getLogTag() {

		return logTag;
	}

	final String getMethod() {

		return this.method;
	}

	final void setJsonBody(String jsonBody) {
		this.jsonBody = jsonBody;
	}

	final String getJsonBody() {

		return jsonBody;
	}

	@Override
	public String toString() {

		JSONObject jo = new JSONObject();
		try {

			jo.put("baseUrl", baseUrl);
			jo.put("url", url);
			jo.put("method", method);
			jo.put("jsonBody", jsonBody);
			jo.put("requestHeaders", headers);
			jo.put("urlParamsMap", urlParams);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo.toString();
	}

	/**
	 * Formatting happens only when format arguments are given: ("GET", "/ads/%s", "42") gives
	 * "/ads/42". With no arguments the url is stored as is.
	 */
	HttpRequest(String method, String url, String... urlFormatParams) {
		this.method = method;
		if (urlFormatParams != null && urlFormatParams.length > 0) {
			this.url = String.format(url, urlFormatParams);
		} else {
			this.url = url;
		}
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}

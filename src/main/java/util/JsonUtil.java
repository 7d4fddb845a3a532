/*
 * Static entry points for JSON parsing and lookups, each forwarding its arguments unchanged to the
 * framework's JSONUtil singleton and returning its result, so callers written against static
 * methods need no reference to the instance. The overloads differ only in their source: a JSON
 * string, a named entry in a zip file given by path or as an open ZipFile, or a JSONObject or
 * JSONArray addressed by key or index.
 */
package util;

import android.graphics.Point;
import android.graphics.PointF;

import com.qualavik.appframework.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.zip.ZipFile;

/**
 * The JSON helper of the older Java app, in its static form: each call is the framework's JSONUtil
 * (com.qualavik.appframework.util.JSONUtil).
 */
public class JsonUtil {
	public static JSONObject parseJSONString(String jsonString) {
		return JSONUtil.INSTANCE.parseJSONString(jsonString);
	}

	public static JSONObject parseJSONStringFromZipFile(String zipFilePath, String entryName) {
		return JSONUtil.INSTANCE.parseJSONStringFromZipFile(zipFilePath, entryName);
	}

	public static JSONObject parseJSONStringFromZipFile(ZipFile zipFile, String entryName) {
		return JSONUtil.INSTANCE.parseJSONStringFromZipFile(zipFile, entryName);
	}

	public static void insertJSONObjectToArray(JSONArray array, JSONObject value, int index) {
		JSONUtil.INSTANCE.insertJSONObjectToArray(array, value, index);
	}

	public static String getJsonString(JSONObject json, String key) {
		return JSONUtil.INSTANCE.getJsonString(json, key);
	}

	/**
	 * The def argument is handed to JSONUtil as the fallback value, while the two-argument
	 * overload passes none.
	 */
	public static String getJsonString(JSONObject json, String key, String def) {
		return JSONUtil.INSTANCE.getJsonString(json, key, def);
	}

	public static String getJsonString(JSONArray array, int index) {
		return JSONUtil.INSTANCE.getJsonString(array, index);
	}

	public static int getJsonInt(JSONObject json, String key, int def) {
		return JSONUtil.INSTANCE.getJsonInt(json, key, def);
	}

	public static long getJsonLong(JSONObject json, String key, long def) {
		return JSONUtil.INSTANCE.getJsonLong(json, key, def);
	}

	public static float getJsonFloat(JSONObject json, String key, float def) {
		return JSONUtil.INSTANCE.getJsonFloat(json, key, def);
	}

	/**
	 * These two declare JSONException, so callers must handle it, unlike the getters that take a
	 * def argument.
	 */
	public static Point getJsonPoint(JSONObject json, String key) throws JSONException {
		return JSONUtil.INSTANCE.getJsonPoint(json, key);
	}

	public static PointF getJsonPointF(JSONObject json, String key) throws JSONException {
		return JSONUtil.INSTANCE.getJsonPointF(json, key);
	}

	public static JSONObject getJsonObject(JSONObject json, String key) {
		return JSONUtil.INSTANCE.getJsonObject(json, key);
	}

	public static JSONObject getJsonObject(JSONArray array, int index) {
		return JSONUtil.INSTANCE.getJsonObject(array, index);
	}

	public static JSONArray getJsonArray(JSONObject json, String key) {
		return JSONUtil.INSTANCE.getJsonArray(json, key);
	}
}

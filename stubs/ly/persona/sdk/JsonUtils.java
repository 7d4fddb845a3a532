/*
 * Stand-in for the offerwall SDK's JSON helper (part of its core, not in the tree).
 */
package ly.persona.sdk;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

final class JsonUtils {
    /** The array's strings; empty for null. */
    static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}

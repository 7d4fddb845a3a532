/*
 * An ordered list of key/value pairs that is queried by key and rendered as a URL query string.
 * Duplicate keys are kept, because put always appends. get returns the first match, comparing keys
 * case-insensitively through toString. toQueryParams URL-encodes each complete pair in insertion
 * order.
 */
package ly.persona.sdk.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.CollectionUtils;

public final class QueryParams<K, V> {
    private final List<QueryParam> entries = new ArrayList<>();

    /**
     * Returns null both when no key matches and when the first match stores a null value.
     */
    public V get(K key) {
        V result = null;
        for (QueryParam queryParam : entries) {
            if (queryParam.key.toString().equalsIgnoreCase(key.toString())) {
                result = queryParam.value;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the backing list itself, so changes through it change this object.
     */
    public List<QueryParam> getItems() {
        return entries;
    }

    public void put(K key, V value) {
        entries.add(new QueryParam(key, value));
    }

    /**
     * Copies the QueryParam references, so both objects then hold the same entry instances.
     */
    public void putAll(QueryParams<K, V> params) {
        if (params != null && !CollectionUtils.isEmpty(params.getItems())) {
            entries.addAll(params.getItems());
        }
    }

    public int size() {
        return entries.size();
    }

    /**
     * For example, put("a","1") then put("b c","2") gives "?a=1&b+c=2", since URLEncoder turns a
     * space into '+'. Entries with a null key or value are skipped, and an empty list gives "".
     */
    public final String toQueryParams() {
        final StringBuilder builder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(entries)) {
            builder.append("?");
            for (QueryParam param : entries) {
                if (param != null && param.key != null && param.value != null) {
                    try {
                        builder.append(URLEncoder.encode(String.valueOf(param.key), "UTF-8"))
                                .append("=").append(URLEncoder.encode(String.valueOf(param.value), "UTF-8"))
                                .append("&");
                    } catch (UnsupportedEncodingException ignored) {
                        ignored.printStackTrace();
                    }
                }
            }
            // Drops the trailing "&", or the lone "?" when nothing was appended
            if (builder.length() != 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }
        return builder.toString();
    }

    public final class QueryParam {
        K key;
        V value;

        QueryParam(K key, V value) {
            this.key = key;
            this.value = value;
        }

    }

}

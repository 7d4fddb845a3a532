/*
 * Stand-in for the offerwall SDK's collection helpers (part of its core, not in the tree).
 */
package ly.persona.sdk;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return m != null && !m.isEmpty();
    }

    static <E> E getFirst(List<E> list) {
        return isEmpty(list) ? null : list.get(0);
    }
}

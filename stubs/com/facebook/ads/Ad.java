// Stand-in for Facebook Audience Network: no ad network here; only the members the app calls.
package com.facebook.ads;

public interface Ad {
    default void destroy() {
    }
}

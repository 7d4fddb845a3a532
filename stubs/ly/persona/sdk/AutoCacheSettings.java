/*
 * Stand-in for the offerwall SDK's auto-caching setting (part of its core, not in the tree): off
 * until the app turns it on (Personaly.setAutoCaching).
 */
package ly.persona.sdk;

final class AutoCacheSettings {
    private static volatile boolean enabled;

    static boolean isEnabled() {
        return enabled;
    }

    static void setEnabled(boolean enabled) {
        AutoCacheSettings.enabled = enabled;
    }
}

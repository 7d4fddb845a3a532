/*
 * Stand-in for the offerwall SDK's campaign reload alarm (part of its core, not in the tree). With
 * no ad service here there is nothing to reload later: it sets no alarm, and says so in the log.
 */
package ly.persona.sdk;

final class CampaignAlarmReceiver {
    static void schedule(boolean failed) {
        PersonaLogger.debug("no campaign reload alarm (failed: " + failed + ")");
    }

    static void cancel() {
    }
}

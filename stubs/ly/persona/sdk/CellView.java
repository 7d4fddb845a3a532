/*
 * Stand-in for the offerwall SDK's campaign cache (part of its core, not in the tree): the
 * downloaded campaigns of a placement, up to three, shown in turn.
 */
package ly.persona.sdk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class CellView {
    private static final int MAX = 3;
    private final List<AdModel.AdContent> campaigns = new ArrayList<>();

    /** After an ad closes, the next is loaded whenever the SDK can. */
    static boolean isReloadRequired() {
        return Personaly.isReady();
    }

    /** The first campaign not shown yet. */
    synchronized AdModel.AdContent getCurrent() {
        for (AdModel.AdContent c : campaigns) {
            if (!c.isShown()) {
                return c;
            }
        }
        return null;
    }

    synchronized boolean canLoadMore() {
        return campaigns.size() < MAX;
    }

    synchronized List<String> getCachedIds() {
        List<String> ids = new ArrayList<>();
        for (AdModel.AdContent c : campaigns) {
            ids.add(c.id);
        }
        return ids;
    }

    synchronized boolean contains(AdModel.AdContent campaign) {
        return getCachedIds().contains(campaign.id);
    }

    /** Whether the campaign's files are downloaded. */
    boolean isStored(AdModel.AdContent campaign) {
        return new File(campaign.getFilePath()).exists();
    }

    /** The files stay where the download put them. */
    void store(AdModel.AdContent campaign) {
        PersonaLogger.debug("stored " + campaign.getFilePath());
    }

    synchronized void add(AdModel.AdContent campaign) {
        campaigns.add(campaign);
    }

    /** Drops the campaigns already shown. */
    synchronized void reset() {
        campaigns.removeIf(AdModel.AdContent::isShown);
    }

    synchronized void clear() {
        campaigns.clear();
    }
}

/*
 * Stand-in for the offerwall SDK's playable campaign screen (part of its core, not in the tree): the base ad
 * screen showing the page of the CampaignAd that started it.
 */
package ly.persona.sdk;

public final class CampaignPlayableActivity extends AdActivity {
    @Override
    protected Ad getAd() {
        if (currentAd == null) {
            currentAd = CampaignAd.get(getIntent().getStringExtra("CampaignAd"));
        }
        return currentAd;
    }
}

/*
 * Stand-in for the offerwall SDK's app wall screen (part of its core, not in the tree): the base ad
 * screen showing the page of the AppWallAd that started it.
 */
package ly.persona.sdk;

public final class AppWallActivity extends AdActivity {
    @Override
    protected Ad getAd() {
        if (currentAd == null) {
            currentAd = AppWallAd.get(getIntent().getStringExtra(AppWallAd.TAG));
        }
        return currentAd;
    }
}

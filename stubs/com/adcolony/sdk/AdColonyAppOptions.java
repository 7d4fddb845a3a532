// Stand-in for the AdColony SDK: app options.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    /**
     * These values are only stored here; the real SDK applies these options at configure.
     */
    private String userId;
    private AdColonyUserMetadata userMetadata;

    public AdColonyAppOptions setUserID(String userId) {
        this.userId = userId;
        return this;
    }

    public AdColonyAppOptions setUserMetadata(AdColonyUserMetadata metadata) {
        this.userMetadata = metadata;
        return this;
    }
}

/*
 * Carries the filters for a campaign request and flattens them into QueryParams, leaving out any
 * value that is null or empty.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.List;

import ly.persona.sdk.model.QueryParams;

class CampaignQuery {

    public String connectionType;
    public String placementId;
    public Integer numOfCampaigns;
    public List<String> cachedCampaignIds;

    CampaignQuery(String connectionType, String placementId, Integer numOfCampaigns, List<String> cachedCampaignIds) {
        this.connectionType = connectionType;
        this.placementId = placementId;
        this.numOfCampaigns = numOfCampaigns;
        this.cachedCampaignIds = cachedCampaignIds;
    }

    /**
     * Only values that are set are added, so an all-null query yields empty params. numOfCampaigns
     * goes in as text, so 0 becomes "0" rather than being dropped. For cachedCampaignIds ["a", "",
     * "b"], put is called twice under the same key, once with "a" and once with "b".
     */
    QueryParams<String, Object> toMap() {

        QueryParams<String, Object> queryParams = new QueryParams<>();

        if (!TextUtils.isEmpty(connectionType)) {
            queryParams.put("connectionType", connectionType);
        }
        if (!TextUtils.isEmpty(placementId)) {
            queryParams.put("placementId", placementId);
        }
        if (numOfCampaigns != null) {
            queryParams.put("numOfCampaigns", numOfCampaigns.toString());
        }
        if (CollectionUtils.isNotEmpty(cachedCampaignIds)) {
            for (String campaignId : cachedCampaignIds) {
                if (!TextUtils.isEmpty(campaignId)) {
                    queryParams.put("cachedCampaignIds", campaignId);
                }
            }
        }
        return queryParams;
    }

}

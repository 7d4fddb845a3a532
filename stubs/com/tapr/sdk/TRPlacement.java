// Stand-in for the TapResearch survey SDK: a placement without surveys.
package com.tapr.sdk;

public class TRPlacement {
    final String placementId;

    TRPlacement(String placementId) {
        this.placementId = placementId;
    }

    public boolean isSurveyWallAvailable() {
        return false;
    }

    public void showSurveyWall(Object surveyListener) {
    }
}

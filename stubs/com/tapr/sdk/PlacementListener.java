// Stand-in for the TapResearch survey SDK: told when a placement is ready.
package com.tapr.sdk;

public interface PlacementListener {
    void onPlacementReady(TRPlacement placement);
}

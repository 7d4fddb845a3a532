// Stand-in for the Tapjoy SDK: a placement whose request succeeds without content (no fill).
package com.tapjoy;

public class TJPlacement {
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        if (listener == null) return;
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSuccess(TJPlacement.this);
            }
        });
    }

    public boolean isContentAvailable() {
        return false;
    }

    public void showContent() {
    }
}

package com.qualavik.firebaseanalyticsadapter;

public final class R {
    private R() {
    }
}

package com.qualavik.fcmhandler;

public final class R {
    private R() {
    }
}

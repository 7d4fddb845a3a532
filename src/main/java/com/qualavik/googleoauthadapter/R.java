package com.qualavik.googleoauthadapter;

public final class R {
    private R() {
    }
}

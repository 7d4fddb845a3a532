package com.qualavik.googleinappadapter;

public final class R {
    private R() {
    }
}

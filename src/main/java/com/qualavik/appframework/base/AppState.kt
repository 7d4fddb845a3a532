/*
 * States the app moves through. AppInstance announces each change as event 10004.
 */
package com.qualavik.appframework.base

enum class AppState {
    Initializing,
    Initialized,
    Logout,
    Login
}

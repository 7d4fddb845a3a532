/*
 * Callback receiving an event's Integer type code and an untyped Object payload.
 */
package com.qualavik.appframework.pattern;

public interface OnEventDispatchedListener {
    void onEventDispatched(Integer eventType, Object object);
}

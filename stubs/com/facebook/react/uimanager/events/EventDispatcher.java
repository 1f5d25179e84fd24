// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactContext;

/** Has each event dispatch itself to JavaScript's RCTEventEmitter at once. */
public class EventDispatcher {
    private final ReactContext reactContext;

    public EventDispatcher(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void dispatchEvent(Event event) {
        // This sends each event at once, while React Native's dispatcher queues events, merges
        // those with the same coalescing key and sends them in batches.
        event.dispatch(reactContext.getJSModule(RCTEventEmitter.class));
    }
}

// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

/** The JavaScript module that view events are sent to. */
public interface RCTEventEmitter extends JavaScriptModule {
    /**
     * React Native's RCTEventEmitter also has receiveTouches.
     */
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}

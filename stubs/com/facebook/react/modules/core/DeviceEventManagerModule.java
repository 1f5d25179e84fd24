// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/** Holds the JavaScript module that device events are emitted to. */
public class DeviceEventManagerModule {
    /**
     * React Native's DeviceEventManagerModule is itself a native module, while here it only holds
     * this interface.
     */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}

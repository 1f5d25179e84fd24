// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

/** An array that Java fills for JavaScript. */
public interface WritableArray extends ReadableArray {
    void pushString(String value);

    /**
     * React Native's WritableArray also has pushInt, pushDouble, pushBoolean, pushNull and
     * pushArray.
     */
    void pushMap(ReadableMap map);
}

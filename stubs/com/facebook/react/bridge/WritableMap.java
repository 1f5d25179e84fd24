// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

/** A map that Java fills for JavaScript. */
public interface WritableMap extends ReadableMap {
    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putArray(String key, ReadableArray value);

    /**
     * React Native's WritableMap also has putBoolean and putNull.
     */
    void putMap(String key, ReadableMap value);
}

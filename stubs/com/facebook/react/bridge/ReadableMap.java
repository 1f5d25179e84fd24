// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map from or for JavaScript. */
public interface ReadableMap {
    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    /**
     * React Native's ReadableMap also has hasKey, isNull, getBoolean and getType.
     */
    HashMap<String, Object> toHashMap();
}

// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

/** An array from or for JavaScript. */
public interface ReadableArray {
    int size();

    String getString(int index);

    int getInt(int index);

    boolean getBoolean(int index);

    /**
     * React Native's ReadableArray also has getDouble, getArray, isNull and getType.
     */
    ReadableMap getMap(int index);
}

// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

/** A module that JavaScript reaches by its name. */
public interface NativeModule {
    /**
     * Only getName here, while React Native's NativeModule also declares lifecycle methods such as
     * initialize.
     */
    String getName();
}

// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react;

/** The application that owns the React Native host. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}

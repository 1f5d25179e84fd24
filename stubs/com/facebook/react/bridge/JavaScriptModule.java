// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

/** A module that lives in JavaScript; Java calls it through ReactContext.getJSModule. */
public interface JavaScriptModule {
}

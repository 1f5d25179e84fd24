// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/** The one context over the application that the host gives every package. */
public class ReactApplicationContext extends ReactContext {
    /**
     * React Native's ReactApplicationContext constructor takes only the Context.
     */
    public ReactApplicationContext(Context context, ReactInstanceManager host) {
        super(context, host);
    }
}

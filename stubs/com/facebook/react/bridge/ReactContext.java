// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;

/** A context that reaches the host: the current activity, the modules and JavaScript. */
public class ReactContext extends ContextWrapper {
    private final ReactInstanceManager host;

    /**
     * React Native's ReactContext constructor takes only the base Context.
     */
    public ReactContext(Context base, ReactInstanceManager host) {
        super(base);
        this.host = host;
    }

    /** A context over another base that reaches the same host as the given one. */
    protected ReactContext(Context base, ReactContext sameHost) {
        this(base, sameHost.host);
    }

    public Activity getCurrentActivity() {
        return host.getCurrentActivity();
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return host.getJSModule(moduleInterface);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        return host.getNativeModule(moduleClass);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        host.addActivityEventListener(listener);
    }

    public boolean startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Activity activity = getCurrentActivity();
        // This stub returns false when there is no activity, while React Native's ReactContext
        // asserts that one is present.
        if (activity == null) {
            return false;
        }
        activity.startActivityForResult(intent, requestCode, options);
        return true;
    }
}

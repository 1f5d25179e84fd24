// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds the application's packages and makes its one ReactInstanceManager on first use. */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    /**
     * React Native's ReactNativeHost also requires subclasses to implement getUseDeveloperSupport.
     */
    protected abstract List<ReactPackage> getPackages();
}

// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Makes the root view, starts the main component in it and passes activity results to the host. */
public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected Context getContext() {
        return activity;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(getContext());
    }

    protected boolean isConcurrentRootEnabled() {
        return false;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    public void onCreate() {
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(getReactInstanceManager(), mainComponentName);
        activity.setContentView(rootView);
    }

    /**
     * Results always go on here; React Native's delegate passes them on only once its host has an
     * instance.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactInstanceManager().onActivityResult(activity, requestCode, resultCode, data);
    }
}

// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/** The view that a JavaScript component is started in. */
public class ReactRootView extends FrameLayout {
    private boolean fabric;

    public ReactRootView(Context context) {
        super(context);
    }

    public void setIsFabric(boolean isFabric) {
        this.fabric = isFabric;
    }

    public boolean isFabric() {
        return fabric;
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        // The cast here needs an Activity context, while React Native's ReactRootView takes any
        // Context.
        reactInstanceManager.startReactApplication((Activity) getContext(), moduleName);
    }
}

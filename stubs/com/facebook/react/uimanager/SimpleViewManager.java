// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager for views without children. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}

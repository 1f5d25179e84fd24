// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** Receives the activity results that the host passes on. */
public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);
}

/*
 * Registers a React Native module under the name "CoreModule" that exposes no bridge methods; its
 * onNewIntent accepts an intent and does nothing with it.
 */
package fi.beldelio.beldelio;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class BeldelioCoreModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;


    public BeldelioCoreModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "CoreModule";
    }

    public void onNewIntent(Intent intent) {


    }
}

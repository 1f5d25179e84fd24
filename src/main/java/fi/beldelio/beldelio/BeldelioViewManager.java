/*
 * Forwards native core events to JavaScript. When it is built, it registers itself as the listener
 * of the current activity if that activity is a MainActivity. Each event name it then receives is
 * emitted through the device event emitter of the stored React context.
 */
package fi.beldelio.beldelio;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import javax.annotation.Nonnull;

public class BeldelioViewManager extends SimpleViewManager<View> implements BeldelioCoreEventListener {
    private ReactContext reactContext;

    public BeldelioViewManager(ReactContext context) {
        Activity mainActivity = context.getCurrentActivity();
        reactContext = context;

        // If another activity, or none, is current at construction, no listener is set here.
        if (mainActivity instanceof MainActivity) {
            ((MainActivity) mainActivity).setBeldelioCoreEventListener(this);
        }
    }

    @Override
    public void onEvent(String event) {
        // The map stays empty, so JavaScript listeners get only the event name.
        WritableMap params = Arguments.createMap();
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event, params);
    }

    @Nonnull
    @Override
    public String getName() {
        return "BeldelioViewManager";
    }

    @Nonnull
    @Override
    protected View createViewInstance(@Nonnull ThemedReactContext reactContext) {
        return null;
    }
}

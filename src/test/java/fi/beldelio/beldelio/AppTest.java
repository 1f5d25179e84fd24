/*
 * Base for the app's Robolectric tests: before each test it builds and starts MainActivity, then
 * keeps the ReactInstanceManager of the application's host. NATIVE graphics makes Bitmap and
 * Canvas draw real pixels, which the image and PDF tests read back. call sends a method its
 * arguments as a JSON array with a JsPromise to wait on, and jsCalls picks out what the native
 * side sent to JavaScript.
 */
package fi.beldelio.beldelio;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the app as Android does and plays its JavaScript. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected MainActivity activity;
    protected ReactInstanceManager host;

    @Before
    public void startApp() {
        // setup drives the activity through its start-up lifecycle before any test calls in.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /** Calls a module method with these arguments sent as JSON, as the app's JavaScript does. */
    protected JsPromise call(String module, String method, Object... arguments) throws Exception {
        JsPromise promise = new JsPromise();
        // Each argument becomes one array element; a List argument becomes a nested array.
        host.callMethod(module, method, new JSONArray(Arrays.asList(arguments)).toString(), promise);
        return promise;
    }

    /** The calls that reached JavaScript under this method name. */
    protected List<ReactInstanceManager.JSCall> jsCalls(String method) {
        List<ReactInstanceManager.JSCall> calls = new ArrayList<>();
        // Matches on method name only, keeping the order host recorded them in.
        for (ReactInstanceManager.JSCall call : host.getJSCalls()) {
            if (call.method.equals(method)) {
                calls.add(call);
            }
        }
        return calls;
    }
}

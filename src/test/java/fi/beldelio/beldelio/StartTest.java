/*
 * Checks what MainActivity sets up once the activity has started, and how it routes touches and
 * activity results. Its root view, window background, first JavaScript call and the native modules
 * and view managers the host made are read straight back. Touches and results are fed into the
 * activity, then counted in the calls the host recorded or in lists the test keeps.
 */
package fi.beldelio.beldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheComponentInANonFabricRootOnBlackWithEveryModule() {
        // The first child of the content frame is the view setContentView put there.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof ReactRootView);
        assertFalse(((ReactRootView) content).isFabric());
        assertEquals(Color.BLACK,
                ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // The first call JavaScript got starts the component, printed as module.method[args].
        assertEquals("AppRegistry.runApplication[BeldelioUniversal]", host.getJSCalls().get(0).toString());

        for (String name : Arrays.asList("BeldelioAuth", "CoreModule", "DocumentPickerModule",
                "AssetModule", "SHWPDFManager", "SHWRNImageManager")) {
            assertNotNull(name, host.getNativeModule(name));
        }
        List<String> viewManagers = new ArrayList<>();
        for (ViewManager manager : host.getNativeModule(UIManagerModule.class).getViewManagers()) {
            viewManagers.add(manager.getName());
        }
        // List equality: exactly these two managers, in this order.
        assertEquals(Arrays.asList("BeldelioViewManager", "SHWPDFView"), viewManagers);
    }

    @Test
    public void finishedTouchesReachJavaScriptAsTouchEnd() {
        // Down and move must send nothing, while up and cancel each send one TouchEnd.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }

        List<ReactInstanceManager.JSCall> emitted = jsCalls("emit");
        assertEquals(2, emitted.size());
        for (ReactInstanceManager.JSCall call : emitted) {
            assertEquals("RCTDeviceEventEmitter", call.module);
            assertEquals("TouchEnd", call.args[0]);
        }
    }

    @Test
    public void aOneTimeHandlerGetsOneResultAndTheOthersGoOnToTheListeners() {
        List<Integer> handled = new ArrayList<>();
        List<Integer> passedOn = new ArrayList<>();
        host.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
                passedOn.add(requestCode);
            }

            @Override
            public void onNewIntent(Intent intent) {
            }
        });
        // Code 7 has a one-time handler: its first result goes only to the handler, and its
        // second, with the handler gone, goes to the listeners, as code 8 does.
        activity.registerOneTimeActivityResultHandler(7, (resultCode, data) -> handled.add(resultCode));

        activity.onActivityResult(7, Activity.RESULT_OK, null);
        activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(8, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList(Activity.RESULT_OK), handled);
        assertEquals(Arrays.asList(7, 8), passedOn);
    }
}

/*
 * Hosts the React Native root component and routes activity results and touch events to native
 * code. Activity results are matched by request code against a table of one-shot handlers, and
 * only unmatched results reach the superclass. Touch dispatch reports the end of each gesture to
 * an optional listener before normal handling. The nested delegate builds the root view with the
 * older renderer and with concurrent root turned off.
 */
package fi.beldelio.beldelio;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

import java.util.Hashtable;

public class MainActivity extends ReactActivity {

    /**
     * Keyed by request code. A second registration for the same code replaces the first. Entries
     * leave the table only after their handler has run.
     */
    private Hashtable<Integer, ActivityResultHandler> activityResultHandlers = new Hashtable<>();
    /**
     * Stays null until setBeldelioCoreEventListener is called; dispatchTouchEvent checks for null
     * before each use.
     */
    private BeldelioCoreEventListener beldelioCoreEventListener = null;

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "BeldelioUniversal";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MainActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Runs after the superclass has attached the view, so the window behind the content is
        // painted black on every call.
        this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (!consumeActivityResultHandler(requestCode, resultCode, intent))
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns true when a handler was registered for the code. The entry is removed after handle
     * returns, so a repeated result with the same code goes to the superclass. If handle throws,
     * the entry stays.
     */
    protected boolean consumeActivityResultHandler(int requestCode, int resultCode, Intent intent) {
        ActivityResultHandler handler = activityResultHandlers.get(requestCode);
        if (handler == null)
            return false;
        handler.handle(resultCode, intent);
        activityResultHandlers.remove(requestCode);
        return true;
    }

    // Unload handler from array after calling
    public void registerOneTimeActivityResultHandler(int requestCode, ActivityResultHandler handler) {
        // The entry is removed by consumeActivityResultHandler once it has handled a result.
        activityResultHandlers.put(requestCode, handler);
    }

    public void setBeldelioCoreEventListener(BeldelioCoreEventListener listener) {
        this.beldelioCoreEventListener = listener;
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created and
     * you can specify the renderer you wish to use - the new renderer (Fabric) or the old renderer
     * (Paper).
     */
    public static class MainActivityDelegate extends ReactActivityDelegate {
        public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
            super(activity, mainComponentName);
        }

        @Override
        protected ReactRootView createRootView() {
            ReactRootView reactRootView = new ReactRootView(getContext());
            // Selects the older renderer, in line with isConcurrentRootEnabled returning false
            // below.
            reactRootView.setIsFabric(false);
            return reactRootView;
        }

        @Override
        protected boolean isConcurrentRootEnabled() {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Only the end of a whole gesture counts: ACTION_UP for the last finger or ACTION_CANCEL
        // for an aborted gesture. A non-last finger lifting is ACTION_POINTER_UP and is not
        // reported.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && this.beldelioCoreEventListener != null) {
            this.beldelioCoreEventListener.onEvent("TouchEnd");
        }
        // The event is always passed on, so the listener only observes touches and never consumes
        // them.
        return super.dispatchTouchEvent(ev);
    }

}

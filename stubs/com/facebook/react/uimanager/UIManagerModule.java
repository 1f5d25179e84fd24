// Stand-in for React Native (its Android classes need native libraries that cannot load here).
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Creates, updates and commands the views that JavaScript asks for, through their managers. */
public class UIManagerModule extends ReactContextBaseJavaModule {
    private final List<ViewManager> viewManagers;
    private final EventDispatcher eventDispatcher;
    private final Map<Integer, View> views = new HashMap<>();
    private final Map<Integer, ViewManager> managers = new HashMap<>();

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        this.viewManagers = viewManagers;
        this.eventDispatcher = new EventDispatcher(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public List<ViewManager> getViewManagers() {
        return viewManagers;
    }

    /**
     * This stub creates the view at once on the calling thread, while React Native's
     * UIManagerModule queues view operations and runs them later on the UI thread.
     */
    public View createView(int tag, String className, ReadableMap props) {
        for (ViewManager manager : viewManagers) {
            if (manager.getName().equals(className)) {
                View view = manager.createViewInstance(
                        new ThemedReactContext(getReactApplicationContext(), getCurrentActivity()));
                view.setId(tag);
                views.put(tag, view);
                managers.put(tag, manager);
                updateView(tag, props);
                return view;
            }
        }
        throw new IllegalArgumentException("No view manager " + className);
    }

    public void updateView(int tag, ReadableMap props) {
        managers.get(tag).updateProperties(views.get(tag), props);
    }

    /** Runs a command given by the name that the manager's commands map holds. */
    public void dispatchViewManagerCommand(int tag, String command, ReadableArray args) {
        ViewManager manager = managers.get(tag);
        Integer commandId = (Integer) manager.getCommandsMap().get(command);
        manager.receiveCommand(views.get(tag), commandId == null ? -1 : commandId, args);
    }
}

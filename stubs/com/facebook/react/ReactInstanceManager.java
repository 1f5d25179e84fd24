// Stand-in for React Native (its Android classes need native libraries that cannot load here).
// It plays the engine's part: it makes the context, modules and view managers of every package,
// hands activity results to the activity-event listeners, records each call that crosses to
// JavaScript, and calls a module method the way the JavaScript bridge does.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    /** One call that reached JavaScript. */
    public static final class JSCall {
        public final String module;
        public final String method;
        public final Object[] args;

        JSCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? new Object[0] : args;
        }

        @Override
        public String toString() {
            return module + "." + method + Arrays.deepToString(args);
        }
    }

    private final Application application;
    private final List<ReactPackage> packages;
    private final List<JSCall> jsCalls = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private ReactApplicationContext reactContext;
    private Activity currentActivity;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /** Makes the context, modules and view managers once, then runs the component in JavaScript. */
    void startReactApplication(Activity activity, String moduleName) {
        currentActivity = activity;
        // The context and every module and view manager are made here at once, on the calling
        // thread, and no JavaScript is loaded; React Native builds the context on a background
        // thread from a JavaScript bundle.
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application, this);
            List<ViewManager> viewManagers = new ArrayList<>();
            for (ReactPackage reactPackage : packages) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    nativeModules.put(module.getName(), module);
                }
                viewManagers.addAll(reactPackage.createViewManagers(reactContext));
            }
            UIManagerModule uiManager = new UIManagerModule(reactContext, viewManagers);
            nativeModules.put(uiManager.getName(), uiManager);
        }
        jsCalls.add(new JSCall("AppRegistry", "runApplication", new Object[]{moduleName}));
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules.values()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    /** A JavaScript module whose every call is recorded in {@link #getJSCalls()}. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        // Calls are only recorded, never sent; in React Native this proxy passes them over the
        // bridge to JavaScript.
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
                    jsCalls.add(new JSCall(moduleInterface.getSimpleName(), method.getName(), args));
                    return null;
                }));
    }

    public List<JSCall> getJSCalls() {
        return jsCalls;
    }

    /**
     * Calls a module's @ReactMethod as JavaScript does: the JSON arguments converted to the
     * method's parameter types, the promise where the method takes one. Returns whether it did.
     */
    public boolean callMethod(String moduleName, String methodName, String jsonArguments, Promise promise)
            throws JSONException, ReflectiveOperationException {
        NativeModule module = nativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        JSONArray json = new JSONArray(jsonArguments);
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean takesPromise = false;
            for (int i = 0, next = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    args[i] = promise;
                    takesPromise = true;
                } else {
                    args[i] = convert(fromJson(json.get(next++)), types[i]);
                }
            }
            try {
                method.invoke(module, args);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
            return takesPromise;
        }
        throw new IllegalArgumentException("No method " + moduleName + "." + methodName);
    }

    /** A value from JavaScript as the given parameter type: numbers narrowed, maps and lists as native ones. */
    public static Object convert(Object value, Class<?> type) {
        // Numbers are converted only for int and double parameters here; React Native's bridge
        // also converts them for float parameters.
        if (value instanceof Map) {
            return Arguments.makeNativeMap((Map<String, Object>) value);
        } else if (value instanceof List) {
            return Arguments.makeNativeArray((List<?>) value);
        } else if (value instanceof Number && (type == int.class || type == Integer.class)) {
            return ((Number) value).intValue();
        } else if (value instanceof Number && (type == double.class || type == Double.class)) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        } else if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json;
    }
}

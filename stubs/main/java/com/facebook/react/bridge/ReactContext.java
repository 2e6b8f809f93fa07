// Stand-in for React Native's ReactContext: passes host activity events to listeners and calls
// to script-side modules. No script runs, so a host registers objects that play the script side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    // Copy-on-write lists iterate over a snapshot, so listeners may be added during a callback.
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // This only adds the listener, while React Native's ReactContext also calls onHostResume
        // on a listener added while the host is resumed.
        lifecycleListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityListeners.add(listener);
    }

    public <T extends JavaScriptModule> void setJSModule(Class<T> jsInterface, T implementation) {
        jsModules.put(jsInterface, implementation);
    }

    // Returns the registered implementation, or a proxy that ignores every call.
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // With nothing registered, every call is silently dropped, while React Native throws if
        // the React instance is not yet set up.
        Object module = jsModules.get(jsInterface);
        if (module == null) {
            module = Proxy.newProxyInstance(jsInterface.getClassLoader(),
                    new Class<?>[] {jsInterface}, (proxy, method, args) -> null);
        }
        return jsInterface.cast(module);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}

// Stand-in for React Native's ReactNativeHost: builds the application's React context and the
// native modules of every listed package. No script bundle is loaded.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected Application getApplication() {
        return application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    // The first call creates the context and the modules; later calls return the same context.
    public synchronized ReactApplicationContext getReactApplicationContext() {
        // Packages are read only on the first call and getUseDeveloperSupport is never read, while
        // React Native feeds both into a ReactInstanceManager that builds the context.
        if (reactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                nativeModules.addAll(reactPackage.createNativeModules(context));
            }
            reactContext = context;
        }
        return reactContext;
    }

    public synchronized List<NativeModule> getNativeModules() {
        return Collections.unmodifiableList(new ArrayList<>(nativeModules));
    }

    public synchronized NativeModule findModule(String name) {
        for (NativeModule module : nativeModules) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }
}

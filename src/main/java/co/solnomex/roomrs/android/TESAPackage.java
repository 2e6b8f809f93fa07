/*
 * Each call builds a fresh one-element list holding a new module bound to the given React context,
 * so module instances are never shared between contexts.
 */
package co.solnomex.roomrs.android;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the lock bridge module with the React host.
 */
public class TESAPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // The only module this package supplies.
        modules.add(new TESAManager(reactContext));
        return modules;
    }
}

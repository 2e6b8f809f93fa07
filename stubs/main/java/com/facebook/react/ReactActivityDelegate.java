// Stand-in for React Native's ReactActivityDelegate: sets up the root view and React context for
// an activity and passes its lifecycle events to the context.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;
    private ReactRootView rootView;
    private ReactApplicationContext reactContext;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    public ReactRootView getReactRootView() {
        return rootView;
    }

    public ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    public void onCreate() {
        rootView = createRootView();
        activity.setContentView(rootView);
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        // The context is taken at once and no component is started in the root view, while React
        // Native builds the context in the background, then starts the main component.
        reactContext = host.getReactApplicationContext();
    }

    public void onResume() {
        reactContext.onHostResume(activity);
    }

    public void onPause() {
        reactContext.onHostPause();
    }

    public void onDestroy() {
        reactContext.onHostDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
}

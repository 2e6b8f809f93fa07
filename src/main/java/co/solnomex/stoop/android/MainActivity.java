/*
 * React Native host activity. On creation it shows the splash screen, installs a pinned OkHttp
 * client factory for the network module, and runs device checks. The checks combine the debuggable
 * flag, the signature check, system properties, a mount entry and RootDetector's root indicators,
 * and each positive outcome calls IntegrityUtils.scheduleFileScan. Activity results also go to the
 * CallbackManager that MainApplication shares with the Facebook SDK package, so callbacks
 * registered there are reached.
 */
package co.solnomex.stoop.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.devio.rn.splashscreen.SplashScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import rootcheck.DebugLog;
import rootcheck.RootDetector;
import rootcheck.RootPaths;
import strings.StringLookup;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    public String getMainComponentName() {
        return "Stoop";
    }

    @Override
    public ReactActivityDelegate createReactActivityDelegate() {
        // The delegate overrides createRootView so the root is the gesture-handler-enabled view
        // type instead of a plain ReactRootView.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            public final ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super first dispatches to React's activity event listeners, TESAManager among them. The
        // shared CallbackManager then receives the same result.
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Shown before super.onCreate so the splash covers the time the React view takes to start.
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);

        final NetworkConfig networkConfig = new NetworkConfig(this.getApplicationContext());
        // Clients the provider creates after this point come from the pinned factory, which
        // carries the auth token read from NetworkConfig.
        final PinnedOkHttpClientFactory pinnedOkHttpClientFactory = new PinnedOkHttpClientFactory(networkConfig.getAuthToken());
        OkHttpClientProvider.setOkHttpClientFactory(pinnedOkHttpClientFactory);

        final Context context = this.getApplicationContext();

        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            IntegrityUtils.scheduleFileScan();
        }

        if (IntegrityUtils.isSignedWithKnownKey(context)) {
            IntegrityUtils.scheduleFileScan();
        }

        RootDetector rootDetector = new RootDetector(context);

        // Treated as rooted unless every check below passes
        boolean detectRoot = true;

        // Maps each property name to the value that marks a debuggable or insecure build. A
        // property line matches when it contains the key and that value in square brackets, e.g. a
        // line holding ro.secure and [0].
        Map<String, String> debuggableProperties = new HashMap<>();
        debuggableProperties.put("ro.debuggable", "1");
        debuggableProperties.put("ro.secure", "0");

        String[] systemProperties = RootDetector.readSystemProps();
        boolean developerModeDetected = false;
        if (systemProperties != null) {
            for (String systemProperty : systemProperties) {
                for (String key : debuggableProperties.keySet()) {
                    if (systemProperty.contains(key) && systemProperty.contains("[" + debuggableProperties.get(key) + "]")) {
                        DebugLog.log(
                                key + " = " + "[" + debuggableProperties.get(key) + "]" + " detected!");
                        developerModeDetected = true;
                    }
                }
            }
        }

        // Root indicators are checked only when no property matched or the mount entry is present.
        // A matched property with no mount entry skips the block and leaves detectRoot true.
        if (!developerModeDetected || IntegrityUtils.hasMountEntry(StringLookup.get(24))) {
            ArrayList<String> suPaths = new ArrayList<String>();
            suPaths.addAll(Arrays.asList(RootPaths.SU_PATHS));

            // Each nested check runs only when every earlier one found nothing. Any hit leaves
            // detectRoot at true and so triggers the scan below.
            if (!rootDetector.anyPathExists(suPaths)) {
                ArrayList<String> rootPaths = new ArrayList<String>();
                rootPaths.addAll(Arrays.asList(RootPaths.ROOT_PATHS));

                if (!rootDetector.anyPathExists(rootPaths)
                        && !RootDetector.hasTag(StringLookup.get(25))
                        && !RootDetector.hasSuBinary()) {

                    // Build.TAGS can be null, hence the guard before contains.
                    if (!(Build.TAGS != null && Build.TAGS.contains("test-keys"))
                            && !RootDetector.hasRootManagementApp() && !rootDetector.hasRootApk()
                            && !RootDetector.hasTag("magisk")) {

                        detectRoot = false;
                    }
                }
            }
        }

        if (detectRoot) {
            IntegrityUtils.scheduleFileScan();
        }
    }
}

/*
 * Gives Robolectric a React Native application whose host supplies only the roomrs TESAPackage,
 * with developer support off, plus a ReactActivity for Session to start. Session then looks the
 * bridge module up among this host's native modules through the application.
 */
package start;

import android.app.Application;

import co.solnomex.roomrs.android.TESAPackage;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * A plain React host for the roomrs module: an application whose React host lists the module's
 * TESAPackage, and an activity that hosts it.
 */
public class RoomrsHost extends Application implements ReactApplication {
    private final ReactNativeHost host = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new TESAPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }

    public static class Activity extends ReactActivity {
    }
}

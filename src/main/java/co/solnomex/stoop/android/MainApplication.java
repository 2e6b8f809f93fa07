/*
 * Application class that owns the React Native host and the single CallbackManager shared by the
 * Facebook SDK package and MainActivity. The host lists the native packages exposed to JavaScript,
 * including TESAPackage, uses index as the JavaScript entry module and turns developer support
 * off. onCreate activates app event logging and initialises SoLoader so native libraries can load
 * before React starts.
 */
package co.solnomex.stoop.android;

import app.BaseApplication;

import com.BV.LinearGradient.LinearGradientPackage;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.facebook.soloader.SoLoader;
import com.kevinejohn.RNMixpanel.RNMixpanel;
import com.mkuczera.RNReactNativeHapticFeedbackPackage;
import com.rnfs.RNFSPackage;
import com.solinor.bluetoothstatus.RNBluetoothManagerPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import co.apptailor.googlesignin.RNGoogleSigninPackage;

import io.invertase.firebase.RNFirebasePackage;
import io.invertase.firebase.auth.RNFirebaseAuthPackage;
import io.invertase.firebase.links.RNFirebaseLinksPackage;
import io.invertase.firebase.messaging.RNFirebaseMessagingPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends BaseApplication implements ReactApplication {
    /**
     * Created once when the class loads. The same instance is passed to FBSDKPackage and returned
     * to MainActivity, so activity results reach the callbacks registered through that package.
     */
    private static CallbackManager callbackManager = CallbackManager.Factory.create();

    protected static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public final boolean getUseDeveloperSupport() {
            // False disables the developer menu and loading from a packager, so the bundled
            // JavaScript runs.
            return false;
        }

        @Override
        public final List<ReactPackage> getPackages() {
            // Each call creates new package instances, and FBSDKPackage receives the shared
            // callbackManager.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RNBluetoothManagerPackage(),
                    new RNMixpanel(),
                    new RNReactNativeHapticFeedbackPackage(),
                    new RNFSPackage(),
                    new SplashScreenReactPackage(),
                    new RNGoogleSigninPackage(),
                    new RNFirebasePackage(),
                    new FBSDKPackage(callbackManager),
                    new RNGestureHandlerPackage(),
                    new RNFirebaseAuthPackage(),
                    new RNFirebaseMessagingPackage(),
                    new RNFirebaseLinksPackage(),
                    new LinearGradientPackage(),
                    new TESAPackage()
            );
        }

        @Override
        public final String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppEventsLogger.activateApp(this);
        // The false argument tells SoLoader that native libraries are not delivered through
        // exopackage.
        SoLoader.init(this, /* native exopackage */ false);
    }
}

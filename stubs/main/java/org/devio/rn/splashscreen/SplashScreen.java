// Stand-in for the splash screen library's SplashScreen: shows nothing, only records the call.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    private static boolean shown;

    public static void show(Activity activity) {
        shown = true;
    }

    public static boolean isShown() {
        return shown;
    }
}

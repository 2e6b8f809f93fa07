// Stand-in for the Facebook SDK's AppEventsLogger: the analytics service is not rebuilt; a no-op.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}

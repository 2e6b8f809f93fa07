// Stand-in for a local broadcast manager: hands on to the application context's own broadcasts,
// kept inside the app (receivers not exported, intents limited to the app's package).
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class LocalBroadcaster {
    private static LocalBroadcaster instance;

    private final Context appContext;

    private LocalBroadcaster(Context appContext) {
        this.appContext = appContext;
    }

    // One instance for the current application context; a new application gets a new instance.
    public static synchronized LocalBroadcaster getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcaster(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        appContext.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
        return true;
    }
}

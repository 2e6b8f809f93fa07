/*
 * Starts MainActivity under Robolectric and checks what the app start sets up. After
 * Phone.prepare, a full setup is expected to load SoLoader and show the splash screen. It must
 * also register the lock native module with the React Native host and bind the activity as the
 * current one. The other tests cover a key message that arrives before the first resume, and a
 * debuggable build whose delayed file scan must throw nothing on its timer thread. The last one
 * checks a lock-listener lookup that finds nothing while the lifecycle still runs.
 */
package co.solnomex.stoop.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.soloader.SoLoader;

import co.solnomex.roomrs.android.LockEventProxy;

import host.Phone;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.devio.rn.splashscreen.SplashScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndResumeInstallsTheLockModule() throws Exception {
        Phone.prepare(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue(SoLoader.isInitialized());
        assertTrue(SplashScreen.isShown());
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        // The module is found by its type among the host's native modules. It must be the same
        // object findModule returns for its name.
        TESAManager module = (TESAManager) host.getNativeModules().stream()
                .filter(candidate -> candidate instanceof TESAManager).findFirst().get();
        assertEquals(module, host.findModule(module.getName()));
        assertEquals(activity, host.getReactApplicationContext().getCurrentActivity());
        // mTesaLockLib is private, so reflection is used to check that the activity start created
        // the lock library.
        Field lockLib = TESAManager.class.getDeclaredField("mTesaLockLib");
        lockLib.setAccessible(true);
        assertNotNull(lockLib.get(module));
        // The activity is torn down through pause, stop and destroy, so its lifecycle calls run in
        // order.
        controller.pause().stop().destroy();
    }

    @Test
    public void keyMessageBeforeTheFirstResumeIsTaken() {
        Phone.prepare(RuntimeEnvironment.getApplication());
        // Only create runs, with no start or resume, so the key message below arrives before any
        // resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ReactNativeHost host = ((ReactApplication) controller.get().getApplication()).getReactNativeHost();
        TESAManager module = (TESAManager) host.getNativeModules().stream()
                .filter(candidate -> candidate instanceof TESAManager).findFirst().get();

        // A message without site data: the stand-ins attach no context to the service (README).
        module.receivedKey("{\"type\":\"0\"}");
        // The test passes if receivedKey returns without throwing, and destroy then follows create
        // directly.
        controller.destroy();
    }

    @Test
    public void debuggableBuildsFileScanRunsWithoutCrashing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.prepare(app);
        // FLAG_DEBUGGABLE is set on the application info before setup, so the debuggable-only file
        // scan is switched on.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler collects exceptions from every thread, so a crash on the scan's
        // timer thread lands in uncaught instead of being lost. The previous handler is restored
        // in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The scan runs 2 s after the start, on its timer's thread.
            Thread.sleep(3000);
            assertEquals("[]", uncaught.toString());
            controller.pause().stop().destroy();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void lockListenerByHiddenNamesIsNotFoundAndInstallGoesOn() {
        Phone.prepare(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // The listener interface and its setter are named by hidden strings, so neither is found.
        assertNull(LockEventProxy.findListenerInterface());
        // The proxy factory is expected to return null as well.
        assertNull(LockEventProxy.createListenerProxy(new LockEventProxy()));
        // Resuming and pausing again must still work after the lookup found nothing.
        controller.pause().resume().pause().stop().destroy();
    }
}

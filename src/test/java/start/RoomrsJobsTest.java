/*
 * Runs every ModuleJobsTest test with RoomrsHost as the Robolectric application,
 * RoomrsHost.Activity as the host activity and CardUpdateListener receiving pushes.
 */
package start;

import android.app.Activity;

import app.booking.CardMessagingService;

import co.solnomex.roomrs.android.CardUpdateListener;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The jobs of the roomrs module, made by its TESAPackage in a plain host activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RoomrsHost.class)
public class RoomrsJobsTest extends ModuleJobsTest {
    @Override
    protected Class<? extends Activity> activity() {
        return RoomrsHost.Activity.class;
    }

    @Override
    protected Class<? extends CardMessagingService> messagingService() {
        return CardUpdateListener.class;
    }
}

/*
 * Runs every ModuleJobsTest test in the app Robolectric builds with no application override, using
 * MainActivity and FcmMessageService for pushes.
 */
package start;

import android.app.Activity;

import app.booking.CardMessagingService;

import co.solnomex.stoop.android.FcmMessageService;
import co.solnomex.stoop.android.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the stoop module, in the app started from its manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class StoopJobsTest extends ModuleJobsTest {
    @Override
    protected Class<? extends Activity> activity() {
        return MainActivity.class;
    }

    @Override
    protected Class<? extends CardMessagingService> messagingService() {
        return FcmMessageService.class;
    }
}

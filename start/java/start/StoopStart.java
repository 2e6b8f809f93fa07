package start;

import co.solnomex.stoop.android.FcmMessageService;
import co.solnomex.stoop.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stoop start: the app from its manifest, MainApplication and MainActivity, with its module
 * made by the React host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoopStart {
    @Test
    public void run() throws Exception {
        Session.runStart(MainActivity.class, FcmMessageService.class, null);
    }
}

package start;

import co.solnomex.stoop.android.FcmMessageService;
import co.solnomex.stoop.android.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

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
        Session session = new Session(MainActivity.class, FcmMessageService.class, Main.files(), Main::print);
        session.run(new BufferedReader(new InputStreamReader(System.in)));
        session.close();
    }
}

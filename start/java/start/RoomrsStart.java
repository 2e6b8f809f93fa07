package start;

import co.solnomex.roomrs.android.CardUpdateListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The roomrs start: the roomrs module, made by its TESAPackage in a plain host activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RoomrsHost.class)
public class RoomrsStart {
    @Test
    public void run() throws Exception {
        Session session = new Session(RoomrsHost.Activity.class, CardUpdateListener.class, Main.files(), Main::print);
        session.run(new BufferedReader(new InputStreamReader(System.in)));
        session.close();
    }
}

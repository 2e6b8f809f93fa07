/*
 * Runs the roomrs module from standard input through Session, with RoomrsHost as the application,
 * CardUpdateListener receiving pushes and tokens, and no example commands.
 */
package start;

import co.solnomex.roomrs.android.CardUpdateListener;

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
        Session.runStart(RoomrsHost.Activity.class, CardUpdateListener.class, null);
    }
}

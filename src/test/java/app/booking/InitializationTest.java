/*
 * Checks that starting the door library resends this device's activity only when the stored
 * last-update date is more than a month old. Each run clears DoorController's static initialized
 * flag by reflection, stores a date some months back and starts the library through isSupported.
 * It then polls the stored date for two seconds, and a changed date counts as an update sent. The
 * WebService runs for the whole test and is stopped at its end.
 */
package app.booking;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import host.Phone;
import host.WebService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library tells the service of this device's activity when it starts more than a month after
 * the last time.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String startWithLastUpdate(int monthsAgo) throws Exception {
        // All three runs share one JVM, so the static flag is cleared before every start to make
        // each call begin from an uninitialized controller.
        java.lang.reflect.Field initialized = DoorController.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -monthsAgo);
        // The date is written as day-month-year in the default locale before it is stored with
        // TokenStore.
        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(last.getTime());
        TokenStore.saveLastUpdateDate(app, date);
        DoorController.isSupported(app);
        // Waits up to 2000 ms for the stored date to change. When the date is kept, this wait
        // always runs its full length.
        Phone.waitFor(() -> !date.equals(TokenStore.getLastUpdateDate(app)), 2000);
        return date.equals(TokenStore.getLastUpdateDate(app)) ? "kept" : "updated";
    }

    @Test
    public void lastActivityIsSentWhenMoreThanOneMonthPassed() throws Exception {
        WebService web = new WebService(new File("."), line -> { });
        TokenStore.saveNotificationToken(app, "ann@example.com");

        // Zero and one month back must both keep the date and two months must replace it, so the
        // boundary is strictly more than one month.
        assertEquals("kept", startWithLastUpdate(0));
        assertEquals("kept", startWithLastUpdate(1));
        assertEquals("updated", startWithLastUpdate(2));
        web.stop();
    }
}

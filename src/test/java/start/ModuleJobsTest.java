/*
 * Abstract tests of a React Native bridge module's jobs. Each subclass supplies the activity and
 * CardMessagingService classes, and a fresh Session per test builds the app from them. Tests reach
 * the module by method name through session.call, whose result's value is the module's answer.
 * When a typed argument is needed, they use reflection on session.module instead. Pushes create
 * sites, session.web issues login codes and collects reports, and session.js.events records what
 * the module emits.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.booking.Booking;
import app.booking.CardMessagingService;
import app.booking.DoorController;

import com.facebook.react.bridge.WritableArray;

import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The jobs a bridge module does, through the module as its package makes it.
 */
public abstract class ModuleJobsTest {
    /**
     * Sites carry this as tesa_key, and "lock KEY" starts a lock with the same key, so openings
     * succeed.
     */
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    static final String EMAIL = "ann@example.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Session session;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    /**
     * Each subclass names the activity its module runs in and, below, the service that pushes go
     * through.
     */
    protected abstract Class<? extends Activity> activity();

    protected abstract Class<? extends CardMessagingService> messagingService();

    /**
     * The JSON has one closing brace, at the end, which LibraryJobsTest.site relies on to append
     * fields. Tests remove a site by sending type "1" with a later timestamp.
     */
    static String site(String id, String type, long timestamp, String key) {
        return "{\"site_id\":\"" + id + "\",\"site_name\":\"Site " + id + "\",\"type\":\"" + type + "\",\"timestamp\":\""
                + timestamp + "\",\"app_id\":\"2\",\"start_date\":\"2020-01-01 00:00\",\"end_date\":\"2099-01-01 00:00\","
                + "\"tesa_key\":\"" + key + "\",\"card_name\":\"Card " + id + "\",\"site_logo\":\"logo-" + id + "\"}";
    }

    @Before
    public void startApp() throws Exception {
        session = new Session(activity(), messagingService(), folder.getRoot(), output::add);
    }

    @After
    public void stopApp() {
        session.close();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> cards() {
        // getAvailableCards answers with a WritableArray. toArrayList gives one map per card, cast
        // through List<?> because its element type is unknown here.
        return (List<Map<String, Object>>) (List<?>) ((WritableArray) session.call("getAvailableCards", "").value).toArrayList();
    }

    private void register() {
        session.command("token fb-token");
        session.call("requestCode", EMAIL);
        // Asserting true here stops a test at once if registration fails.
        assertEquals(true, session.call("responseCode", EMAIL + " " + session.web.getCode(EMAIL)).value);
    }

    private String openDoor(int id) {
        int before = session.js.events.size();
        session.call("openDoor", String.valueOf(id));
        // Counts events before the call and returns the first new one, or null if none was emitted
        // by the time the call returned.
        return session.js.events.size() > before ? session.js.events.get(before) : null;
    }

    @Test
    public void pushStoresTheSiteFetchesItsLogoAndBroadcasts() throws Exception {
        new File(folder.getRoot(), "logo").mkdir();
        // The push is expected to fetch this file and store it as logo-S1 in the app's files dir.
        Files.write(new File(folder.getRoot(), "logo/S1").toPath(), new byte[] {1, 2, 3});
        List<String> heard = new ArrayList<>();
        DoorController.registerReceiver(session.app, new DoorController.CardBroadcastReceiver() {
            @Override
            public void onCardsAdded(ArrayList<Booking> cards) {
                heard.add("added " + cards.get(0).getTitle());
            }
        });
        session.push(site("S1", "0", 1000, KEY));
        // A malformed push. Only one card is expected to be heard and listed afterwards.
        session.push("{not json");

        assertTrue(Phone.waitFor(() -> new File(session.app.getFilesDir(), "logo-S1").exists(), 10000));
        assertEquals("[added Site S1]", heard.toString());
        assertEquals(1, cards().size());
    }

    @Test
    public void availableCardsLeaveRemovedSitesOut() {
        session.push(site("S1", "0", 1000, KEY));
        session.push(site("S2", "0", 1000, KEY));
        // S2 again with type "1" and a later timestamp, which must leave it out of the available
        // cards.
        session.push(site("S2", "1", 2000, KEY));

        List<Map<String, Object>> cards = cards();
        assertEquals(1, cards.size());
        assertTrue(cards.get(0).containsValue("Site S1"));
    }

    @Test
    public void requestCodeMakesACodeOrIsRefused() {
        assertEquals(true, session.call("requestCode", EMAIL).value);
        assertNotNull(session.web.getCode(EMAIL));
        // A string without address form is refused with false.
        assertEquals(false, session.call("requestCode", "not-an-address").value);
    }

    @Test
    public void responseCodeRegistersOnlyWithTheRightCode() {
        session.command("token fb-token");
        session.call("requestCode", EMAIL);
        // A wrong code returns false and stores no notification token. The right code stores the
        // email.
        assertEquals(false, session.call("responseCode", EMAIL + " 999999x").value);
        assertEquals(null, DoorController.getNotificationToken(session.app));
        assertEquals(true, session.call("responseCode", EMAIL + " " + session.web.getCode(EMAIL)).value);
        assertEquals(EMAIL, DoorController.getNotificationToken(session.app));
    }

    @Test
    public void fcmTokenIsStoredWhereItIsRead() {
        session.call("setFCMToken", "t1");
        // The token must land in preferences file "44" under key "45".
        assertEquals("t1", session.app.getSharedPreferences("44", Context.MODE_PRIVATE).getString("45", null));
    }

    @Test
    public void loggedInAfterRegistration() {
        assertEquals(false, session.call("isLoggedIn", "").value);
        register();
        assertEquals(true, session.call("isLoggedIn", "").value);
    }

    @Test
    public void openDoorOpensWithTheSiteKeyAndReportsTheOpening() {
        register();
        session.push(site("S1", "0", 1000, KEY));
        session.command("lock " + KEY);

        String event = openDoor(1);
        // The event is a string of =VALUE parts. Afterwards exactly one report must reach
        // session.web within 10 s.
        assertTrue(event, event.contains("=COMPLETED") && event.contains("=ACCESS_GRANTED_WITH_RECORD")
                && event.contains("=Front door"));
        assertTrue(Phone.waitFor(() -> session.web.getReports().size() == 1, 10000));
    }

    @Test
    public void openDoorFailsWithAnotherKey() {
        register();
        session.push(site("S1", "0", 1000, KEY));
        // A lock started with a different key, so access is denied.
        session.command("lock FFEEDDCCBBAA99887766554433221100");

        String event = openDoor(1);
        assertTrue(event, event.contains("=FAILED") && event.contains("=ACCESS_DENIED_WITH_RECORD"));
    }

    @Test
    public void openDoorWithoutALockFindsNoDoors() {
        register();
        // No lock command, so no door can be in range.
        session.push(site("S1", "0", 1000, KEY));

        String event = openDoor(1);
        assertTrue(event, event.contains("=NO_DOORS_IN_RANGE"));
    }

    @Test
    public void openDoorWithAnUnknownIdEmitsNothing() throws Exception {
        register();
        session.push(site("S1", "0", 1000, KEY));
        session.command("lock " + KEY);
        // openDoor(Integer) by reflection with id 7, which matches no stored card. The wait must
        // time out after 5000 ms with no event.
        session.module.getClass().getMethod("openDoor", Integer.class).invoke(session.module, 7);
        // An open of the stored card, with its lock in range, emits its event well within this time.
        assertFalse(Phone.waitFor(() -> !session.js.events.isEmpty(), 5000));
    }

    @Test
    public void pauseStopsScanningAndResumeReinstalls() throws Exception {
        register();
        session.push(site("S1", "0", 1000, KEY));
        session.module.getClass().getMethod("openDoor", Integer.class).invoke(session.module, 1);
        // The reflective openDoor starts a scan; this waits until a scan callback is registered.
        assertTrue(Phone.waitFor(() -> !scanCallbacks().isEmpty(), 5000));

        Object service = field("mFbms");
        session.command("pause");
        assertTrue(scanCallbacks().isEmpty());
        session.command("resume");
        // pause must remove every scan callback. resume must put a new object in mFbms, compared
        // by identity with the one saved before.
        assertTrue(field("mFbms") != service);
    }

    private java.util.Set<?> scanCallbacks() {
        // Reads the registered callbacks through Robolectric's shadow of the default adapter's LE
        // scanner.
        ShadowBluetoothLeScanner scanner = org.robolectric.shadow.api.Shadow.extract(
                android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        return scanner.getScanCallbacks();
    }

    private Object field(String name) throws ReflectiveOperationException {
        // getDeclaredField on the concrete class sees only fields declared there, not inherited
        // ones.
        java.lang.reflect.Field field = session.module.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(session.module);
    }
}

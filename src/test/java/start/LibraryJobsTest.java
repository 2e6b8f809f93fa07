/*
 * Drives the lock library's DoorController and FirmwareFiles straight from a plain Activity under
 * Robolectric, with a Session that handles pushes and text commands, has a lock and a web side,
 * and prints to the shared output list. Each test gets a fresh Session over a temporary folder in
 * start() and closes it in stop(). start() also empties the firmware root, because FirmwareFiles
 * keeps one folder for the whole run. Cards arrive as JSON pushes built by site(), and register()
 * does the sign-up. update() chains registration, a model folder, a lock with an OTA key and
 * revision, and openDoor into one LockResult.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobScheduler;

import app.bluetooth.action.ActionTask;
import app.booking.Booking;
import app.booking.DoorController;
import app.booking.FirmwareFiles;
import app.booking.FirmwareInfo;
import app.booking.LockResult;

import co.solnomex.stoop.android.FcmMessageService;

import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lock library's calls that no app makes, in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * The lock key from ModuleJobsTest, so pushed sites and locks started with "lock KEY" use the
     * same key.
     */
    static final String KEY = ModuleJobsTest.KEY;
    /**
     * site() adds this as the ota_key. firmwareUpdateWithAnotherOtaKeyFailsAuthentication swaps
     * its first two characters for FF, which gives a different key of the same length.
     */
    static final String OTA_KEY = "0102030405060708090A0B0C0D0E0F10";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Session session;
    private Activity activity;
    /**
     * Synchronized because lines may be added from threads other than the test's while tests poll
     * the list with Phone.waitFor and containsAll.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        // The Session gets the activity class, the messaging service class, the temporary folder
        // as its root and output::add as its print sink.
        session = new Session(Activity.class, FcmMessageService.class, folder.getRoot(), output::add);
        // Points session.command at LockExample.Commands, so strings such as token, lock, jobs and
        // receiver are handled there.
        session.commands = new LockExample.Commands(session, output::add)::run;
        activity = session.controller.get();
        // Without this, model folders written by an earlier test would show up in
        // listFirmwareDevices.
        emptyFirmwareRoot();
    }

    @After
    public void stop() {
        session.close();
    }

    /**
     * The Firebase token must come first, because requestCardAccess throws without it (see
     * notificationTokenAndSupportComeWithRegistration). The code that session.web issued then
     * completes access.
     */
    private void register() {
        session.command("token fb-token");
        session.command("requestCards ann@example.com");
        session.command("requestCardAccess ann@example.com " + session.web.getCode("ann@example.com"));
    }

    private static String site(String id, String otaKey) {
        // Calls ModuleJobsTest.site with type "0", timestamp 1000 and KEY. That JSON has a single
        // closing brace, so the replace appends ota_key as the last field. With null the text
        // stays unchanged.
        return ModuleJobsTest.site(id, "0", 1000, KEY).replace("}", otaKey == null ? "}" : ",\"ota_key\":\"" + otaKey + "\"}");
    }

    /**
     * Turns cards into titles so a list can be compared as a string such as [Site S1].
     */
    private List<String> titles(List<Booking> cards) {
        List<String> titles = new ArrayList<>();
        for (Booking card : cards) {
            titles.add(card.getTitle());
        }
        return titles;
    }

    @Test
    public void renamedCardShowsItsNewName() {
        session.push(site("S1", null));
        // Reloads after renaming, so the new title must come back from loadCards, not just from
        // the object that was changed.
        DoorController.renameCard(activity, DoorController.loadCards(activity).get(0), "Front gate");
        assertEquals("[Front gate]", titles(DoorController.loadCards(activity)).toString());
    }

    @Test
    public void hiddenCardLeavesTheList() {
        session.push(site("S1", null));
        session.push(site("S2", null));
        // enableCard on the first card, S1, is expected to drop it from loadCards and leave only
        // S2.
        DoorController.enableCard(activity, DoorController.loadCards(activity).get(0));
        assertEquals("[Site S2]", titles(DoorController.loadCards(activity)).toString());
    }

    @Test
    public void receiverHearsAddedRemovedAndClearedCards() {
        // The receiver command registers a listener that prints "receiver:" lines for each card
        // event.
        session.command("receiver");
        session.push(site("S1", null));
        // The same site with type "1" and a later timestamp; this is expected to report S1
        // removed.
        session.push(ModuleJobsTest.site("S1", "1", 2000, KEY));
        session.push("{\"clean_db\":\"true\"}");
        // Waits for the last event. containsAll then ignores order and any other lines.
        Phone.waitFor(() -> output.contains("receiver: cleared"), 5000);
        assertTrue(output.toString(), output.containsAll(List.of("receiver: added [Site S1]", "receiver: removed [Site S1]",
                "receiver: changed", "receiver: cleared")));
    }

    /**
     * FirmwareFiles keeps the folder of the first test that used it.
     */
    static File firmwareRoot() throws Exception {
        // firmwareDir is static, so get(null) reads it. It holds a String path, which is wrapped
        // in a File.
        java.lang.reflect.Field where = FirmwareFiles.class.getDeclaredField("firmwareDir");
        where.setAccessible(true);
        return new File((String) where.get(null));
    }

    /**
     * Every test that writes model folders starts from this, so no other test's folders count.
     */
    public static File emptyFirmwareRoot() throws Exception {
        File root = firmwareRoot();
        if (root.exists()) {
            // Sorting paths in reverse order puts each file and subfolder before its parent, so
            // folders are empty when they are deleted. The root itself goes too.
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        return root;
    }

    static void firmwareFolder(String model, String... files) throws Exception {
        // mkdirs also recreates the root that emptyFirmwareRoot removed.
        File folder = new File(firmwareRoot(), model);
        folder.mkdirs();
        for (String name : files) {
            // Zero-filled files of 100 bytes per name character. For example, R5BLE.1.20.app.ebl
            // has 18 characters, so it gets 1800 bytes.
            Files.write(new File(folder, name).toPath(), new byte[name.length() * 100]);
        }
    }

    @Test
    public void pendingCardsHaveAnOtaKeyAndFirmwareListsCompleteFolders() throws Exception {
        // Only S1 carries an ota_key, and loadPendingCards is expected to return just that card.
        session.push(site("S1", OTA_KEY));
        session.push(site("S2", null));
        // A folder with both a stack file and an app file, expected to be listed as one model.
        firmwareFolder("ModelA", "R5BLE.1.20.stack.ebl", "R5BLE.1.20.app.ebl");

        assertEquals("[Site S1]", titles(DoorController.loadPendingCards(activity)).toString());
        FirmwareInfo model = FirmwareFiles.listFirmwareDevices(activity).get(0);
        assertEquals("ModelA", model.getName());
        assertEquals("R5BLE.1.20.app.ebl", FirmwareFiles.listAppFirmware(activity, model).get(0).getName());
        assertEquals("R5BLE.1.20.stack.ebl", FirmwareFiles.listStackFirmware(activity, model).get(0).getName());
    }

    /**
     * Registers and pushes S1 with OTA_KEY only while isSupported is false, so a second call in
     * the same test reuses that card. It then writes the model folder and starts the lock with
     * KEY, the given OTA key and the revision. Next it opens the door with the model's first stack
     * and app files and waits up to 60000 ms for the callback.
     */
    private LockResult update(String otaKey, int revision, String modelName, String kind) throws Exception {
        if (!DoorController.isSupported(activity)) {
            register();
            session.push(site("S1", OTA_KEY));
        }
        firmwareFolder(modelName, "R5BLE.1.20.stack." + kind, "R5BLE.1.20.app." + kind);
        session.command("lock " + KEY + " " + otaKey + " " + revision);
        Booking card = DoorController.loadPendingCards(activity).get(0);
        FirmwareInfo model = null;
        for (FirmwareInfo found : FirmwareFiles.listFirmwareDevices(activity)) {
            // Keeps the last device whose name matches. With no match, model stays null.
            model = found.getName().equals(modelName) ? found : model;
        }
        // A one-element array, because the lambda can't assign a captured local.
        LockResult[] result = new LockResult[1];
        DoorController.getInstance(activity, DoorController.ScanMode.SCAN_WHEN_OPENING).openDoor(activity, card,
                FirmwareFiles.listStackFirmware(activity, model).get(0), FirmwareFiles.listAppFirmware(activity, model).get(0),
                null, (ActionTask.ActionOutcome outcome, LockResult lockResult) -> result[0] = lockResult);
        assertTrue(Phone.waitFor(() -> result[0] != null, 60000));
        return result[0];
    }

    @Test
    public void firmwareUpdateSendsBothFilesWithTheRightOtaKey() throws Exception {
        assertEquals(LockResult.Status.SUCCESS, update(OTA_KEY, 510, "ModelA", "ebl").getStatus());
        // Success is expected to leave both files, stack and app, on the lock.
        assertEquals(2, session.lock.getFiles().size());
    }

    @Test
    public void firmwareUpdateWithAnotherOtaKeyFailsAuthentication() throws Exception {
        assertEquals(LockResult.Status.AUTHENTICATION_FAILED, update("FF" + OTA_KEY.substring(2), 510, "ModelA", "ebl").getStatus());
        assertTrue(session.lock.getFiles().isEmpty());
    }

    @Test
    public void fromRevision520EblFilesAreRefusedAndGblUpdatesSkipTheStack() throws Exception {
        // At revision 520 the ebl files are expected to be refused with nothing sent. The second
        // call reuses the registration; ModelA stays on disk, so update picks ModelB by name, and
        // its gbl update sends one file.
        assertEquals(LockResult.Status.INVALID_UPDATE_FORMAT, update(OTA_KEY, 520, "ModelA", "ebl").getStatus());
        assertTrue(session.lock.getFiles().isEmpty());
        LockResult gbl = update(OTA_KEY, 520, "ModelB", "gbl");
        assertEquals(LockResult.Status.SUCCESS, gbl.getStatus());
        assertEquals(1, session.lock.getFiles().size());
    }

    @Test
    public void alwaysScanningInstanceHearsTheLockArriveAndLeave() {
        session.command("lock " + KEY);
        // The one-argument getInstance, whose range listener this test follows.
        DoorController door = DoorController.getInstance(activity);
        List<Boolean> heard = new ArrayList<>();
        door.setRangeListener(heard::add);
        door.startScanning();
        assertTrue(Phone.waitFor(door::isReady, 10000));
        assertTrue(door.isScanning());
        session.command("nolock");
        assertTrue(Phone.waitFor(() -> !door.isReady(), 15000));
        door.stopScanning();
        // Exactly one true, when the lock became ready, and one false, after nolock took it away.
        assertEquals("[true, false]", heard.toString());
    }

    @Test
    public void jobsUploadRefusedReportsAndFetchPendingPlans() throws Exception {
        register();
        // The site carries user_plan_id P1, and plan/P1 under the root holds that plan's bytes.
        session.push(site("S1", null).replace("}", ",\"user_plan_id\":\"P1\"}"));
        // The condition is never true, so this simply waits a full second.
        Phone.waitFor(() -> false, 1000);
        new File(folder.getRoot(), "plan").mkdir();
        Files.write(new File(folder.getRoot(), "plan/P1").toPath(), new byte[] {1, 2, 3, 4});
        session.command("jobs");
        assertTrue(output.toString(), output.contains("job JobDownloadCrossScript done"));

        session.command("lock " + KEY);
        session.command("server down");
        session.command("open 1");
        // The opening goes ahead while the server is down, and the lock holds a 16-byte cross
        // script afterwards.
        assertEquals(16, session.lock.getCrossScript().length);
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // The report that couldn't be sent leaves a pending job. jobs runs once while the server
        // is down and again after "server up", and then exactly one report must arrive.
        assertTrue(Phone.waitFor(() -> !scheduler.getAllPendingJobs().isEmpty(), 10000));
        session.command("jobs");
        session.command("server up");
        session.command("jobs");
        assertTrue(output.toString(), output.contains("job JobReportLockData done"));
        assertEquals(1, session.web.getReports().size());
    }

    @Test
    public void notificationTokenAndSupportComeWithRegistration() {
        assertFalse(DoorController.isSupported(activity));
        assertNull(DoorController.getNotificationToken(activity));
        try {
            DoorController.requestCardAccess(activity, "ann@example.com", "1", null);
            // Reaching this line means no exception was thrown, and the test fails.
            throw new AssertionError("no Firebase token yet, so no registration");
        } catch (IllegalArgumentException expected) {
            // the library needs the Firebase token first
        }
        register();
        assertTrue(DoorController.isSupported(activity));
        // After registration the notification token is the registered email, not the Firebase
        // token.
        assertEquals("ann@example.com", DoorController.getNotificationToken(activity));
    }
}

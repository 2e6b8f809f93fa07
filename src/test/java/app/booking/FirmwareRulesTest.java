/*
 * Runs library code under Robolectric. Firmware folders are written to disk and listed, a lock in
 * update mode leaves the range of a running scanner, update stages are mapped to states, and chunk
 * senders are asked for step counts and payloads. DEVICE stays null for the sender that takes it.
 */
package app.booking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.bluetooth.ScannedDevice;

import host.LockStandIn;
import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * How firmware files are found, named and cut into writes, and how update stages are told.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {
    /**
     * Null is enough because the step counts and payloads asserted below come from the data alone.
     */
    private static final ScannedDevice DEVICE = null;

    @Test
    public void onlyFoldersWithAStackAndAnAppFileCountAndTheirNameGivesTheVersion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SiteDatabase.syncSites(activity, new org.json.JSONObject().put("site_id", "S1").put("site_name", "Gate")
                .put("type", "0").put("app_id", "2").put("ota_key", "01"));
        File root = start.LibraryJobsTest.emptyFirmwareRoot();
        // Full has stack and app files named for 2.05, plus a .bin file and a file with a
        // different name. NoStack has no stack file, and BadName has x where a digit would be.
        String[][] folders = {
            {"Full", "R5BLE.2.05.stack.gbl", "R5BLE.2.05.app.gbl", "R5BLE.2.05.app.bin", "notes.app.ebl"},
            {"NoStack", "R5BLE.2.05.app.gbl"},
            {"BadName", "R5BLE.x.05.stack.ebl", "R5BLE.2.05.app.ebl"},
        };
        for (String[] folder : folders) {
            new File(root, folder[0]).mkdirs();
            for (int i = 1; i < folder.length; i++) {
                // One byte per file, since only names and paths are asserted.
                Files.write(new File(root, folder[0] + "/" + folder[i]).toPath(), new byte[1]);
            }
        }

        List<FirmwareInfo> models = FirmwareFiles.listFirmwareDevices(activity);
        // Only Full counts, and its 2.05 file names give the version 205.
        assertEquals(1, models.size());
        assertEquals("Full", models.get(0).getName());
        assertEquals("205", models.get(0).getVersion());
        List<FirmwareInfo> apps = FirmwareFiles.listAppFirmware(activity, models.get(0));
        assertEquals(1, apps.size());
        // Of Full's files only the .gbl app file is listed, not the .bin file or the differently
        // named .app.ebl file.
        assertEquals(new File(root, "Full/R5BLE.2.05.app.gbl").getAbsolutePath(), apps.get(0).getPath());
    }

    @Test
    public void anUpdateModeLockThatLeftRangeIsNoLongerChosen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Phone.prepare(activity.getApplication());
        // The lambda drops the lock's output lines.
        LockStandIn lock = new LockStandIn(activity, "AA:BB:CC:DD:EE:09", "Side door", 510, line -> { });
        lock.setMode(LockStandIn.Mode.UPDATE);
        lock.setInRange(true);
        LockScanner scanner = new LockScanner(activity);
        scanner.setupScanning();
        // Waits up to 5000 ms for the scanner to report the lock.
        assertTrue(Phone.waitFor(() -> scanner.findClosest(-70, true) != null, 5000));
        lock.setInRange(false);
        // A condition that never holds turns this into a plain wait of STALE_MS plus 500 ms, long
        // enough for the lock's last sighting to go stale.
        Phone.waitFor(() -> false, LockScanner.STALE_MS + 500);
        scanner.stopScanning();
        assertNull(scanner.findClosest(-70, true));
    }

    @Test
    public void everyUpdateStageHasTheStateOfItsName() {
        for (FirmwareUpdater.UpdateListener.UpdateStage stage : FirmwareUpdater.UpdateListener.UpdateStage.values()) {
            // Stages and states must agree in both name and code, so a new stage needs a matching
            // state.
            assertEquals(stage.name(), StateMapper.mapState(stage).name());
            assertEquals(stage.getCode(), StateMapper.mapState(stage).getCode());
        }
        // Null maps to UNKNOWN_STATE.
        assertEquals(FirmwareFiles.UpdateListener.UpdateState.UNKNOWN_STATE, StateMapper.mapState(null));
    }

    @Test
    public void fileChunksTakeTheMtuLessItsHeaderInWholeWords() {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        List<Integer> progress = new ArrayList<>();
        FileChunkSender2 sender = new FileChunkSender2(DEVICE, data);
        sender.setProgressListener((percent, bitRate) -> progress.add(percent));

        assertEquals(2, sender.countSteps(512));
        // At an MTU of 512 each chunk is 508 bytes, and 508 plus the last 492 covers all 1000.
        assertEquals(508, sender.createPayload(0, 512).length);
        byte[] last = sender.createPayload(1, 512);
        assertEquals(492, last.length);
        // The last payload ends with the data's last byte.
        assertEquals(data[999], last[491]);
        // The listener fires once per payload: 508 of 1000 bytes is 50.8 percent, reported as 51,
        // and then 100.
        assertEquals(List.of(51, 100), progress);
        // An MTU of 23 gives 51 steps for the same 1000 bytes.
        assertEquals(51, new FileChunkSender2(DEVICE, new byte[1000]).countSteps(23));
    }

    @Test
    public void credentialChunksAreEncryptedAndSixteenByteAligned() throws Exception {
        LockDevice lock = new LockDevice(new ScannedDevice(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:03"));
        // Reflection sets LockDevice's private keyReady flag to true before any chunk is made.
        java.lang.reflect.Field keyReady = LockDevice.class.getDeclaredField("keyReady");
        keyReady.setAccessible(true);
        ((AtomicBoolean) keyReady.get(lock)).set(true);
        FileChunkSender sender = new FileChunkSender(lock, new SiteCredentials("S1", "00", new byte[35]));

        // 35 bytes encrypt to 48, the next multiple of 16, which are sent as three 16-byte chunks.
        assertEquals(3, sender.countSteps(23));
        byte[] all = new byte[48];
        for (int step = 0; step < 3; step++) {
            byte[] chunk = sender.createPayload(step, 23);
            assertEquals(16, chunk.length);
            System.arraycopy(chunk, 0, all, step * 16, 16);
        }
        // The chunks joined in order equal the whole data encrypted at once.
        assertArrayEquals(lock.encryptKey(new byte[35]), all);
    }
}

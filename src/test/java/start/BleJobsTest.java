package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.bluetooth.ScannedDevice;
import app.bluetooth.action.BleAction;
import app.bluetooth.action.NotifyingAction;

import co.solnomex.stoop.android.FcmMessageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The BLE library's jobs (B1, B3, B4) on two lock stand-ins, and the action rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    static final String LOCK_SERVICE_AD = "11070AB5B678C2CEC4ABE71141C5AC52089A";
    static final UUID SERVICE = UUID.fromString("9A0852AC-C541-11E7-ABC4-CEC278B6B50A");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Session session;
    private BleExample.Commands ble;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        session = new Session(Activity.class, FcmMessageService.class, folder.getRoot(), output::add);
        ble = new BleExample.Commands(session, output::add);
        session.commands = ble::run;
    }

    @After
    public void stop() {
        session.close();
    }

    private String rows(String scan) {
        session.command(scan);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < ble.rows.getCount(); i++) {
            found.add(ble.rows.getDevice(i).getBluetoothDevice().getAddress());
        }
        return found.toString();
    }

    @Test
    public void eachScanKindListsTheDevicesThatMatchAndOnlyThose() {
        assertEquals("[AA:BB:CC:DD:EE:01]", rows("scan maker " + LOCK_SERVICE_AD + " 18 0"));
        assertEquals("[AA:BB:CC:DD:EE:02]", rows("scan raw 1009446576696365204446552" + "04D6F6465"));
        assertEquals("[AA:BB:CC:DD:EE:01]", rows("scan data 110700000000000000000000000000000000 2 0"));
        assertEquals("[]", rows("scan data 110700000000000000000000000000000000 2 16"));
        session.command("stop");
    }

    private ScannedDevice connectedLock() {
        rows("scan maker " + LOCK_SERVICE_AD + " 18 0");
        session.command("stop");
        session.command("connect 0");
        return ble.rows.getDevice(0);
    }

    @Test
    public void connectTask2ConnectsReadsAndSubscribesThenSingleActionReleases() {
        ScannedDevice lock = connectedLock();
        assertTrue(output.toString(), output.contains("connect: COMPLETED"));
        assertTrue(output.contains("  00002a26-0000-1000-8000-00805f9b34fb = 0520"));
        assertTrue(lock.isConnected());

        session.command("release 0");
        assertFalse(lock.isConnected());
        // On a disconnected device the task adds its own connection around the actions.
        session.command("release 0");
        assertEquals(2, output.stream().filter("release: COMPLETED"::equals).count());
    }

    @Test
    public void notifyingActionWaitsThroughPartialResultsAndTimesOutWithoutAnswer() {
        session.command("lock 00");
        ScannedDevice lock = connectedLock();
        List<Integer> replies = new ArrayList<>();
        NotifyingAction answered = new NotifyingAction(lock, SERVICE, UUID.fromString("9A085D10-C541-11E7-ABC4-CEC278B6B50A"),
                SERVICE, UUID.fromString("9A085658-C541-11E7-ABC4-CEC278B6B50A")) {
            @Override
            public ActionResult handleResponse(byte[] data) {
                replies.add(data.length);
                return replies.size() < 2 ? ActionResult.PARTIAL_RESULT : ActionResult.FAILED;
            }

            @Override
            public byte[] getValue() {
                return new byte[16];
            }
        };
        assertEquals(BleAction.ActionResult.COMPLETED, answered.runAction());
        assertEquals(List.of(3, 5), replies);

        NotifyingAction unanswered = new NotifyingAction(lock, SERVICE, UUID.fromString("9A085AD6-C541-11E7-ABC4-CEC278B6B50A")) {
            {
                setTimeout(300);
            }

            @Override
            public ActionResult handleResponse(byte[] data) {
                return ActionResult.COMPLETED;
            }

            @Override
            public byte[] getValue() {
                return new byte[] {1};
            }
        };
        assertEquals(BleAction.ActionResult.TIMED_OUT, unanswered.runAction());
        assertFalse(lock.isConnected());
    }

    @Test
    public void statusAsksToEnableBluetoothThenForLocation() {
        session.command("bluetooth off");
        session.command("status");
        assertTrue(output.contains("asked to start android.bluetooth.adapter.action.REQUEST_ENABLE"));
        session.command("bluetooth on");
        session.command("permission off");
        session.command("status");
        assertTrue(output.toString(), output.contains("dialog \"Location needed\": "
                + "Scanning for doors over Bluetooth needs the location permission."));
        assertTrue(output.contains("status ready: false"));
    }
}

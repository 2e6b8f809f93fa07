/*
 * Runs the BLE library's scans, its connect and release jobs, and single actions against the lock
 * devices a Session provides. They are driven by text commands that BleExample.Commands carries
 * out, with results written as lines into output. Each test gets a fresh Session over a temporary
 * folder, closed afterwards. Scans fill ble.rows, connectedLock connects the first lock found, and
 * tasks run their actions in order with progress weighted per action, failing and disconnecting
 * when one throws. Other tests cover interrupts, refused writes, empty descriptors, ReadAllTask
 * filters, notifying replies and the order of the Bluetooth and location checks.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;

import app.bluetooth.ScannedDevice;
import app.bluetooth.action.ActionTask;
import app.bluetooth.action.BleAction;
import app.bluetooth.action.ConnectTask;
import app.bluetooth.action.ConnectTask2;
import app.bluetooth.action.NotifyingAction;
import app.bluetooth.action.ReadAllTask;
import app.bluetooth.action.WriteCharacteristicTask;

import co.solnomex.stoop.android.FcmMessageService;

import host.Phone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The BLE library's jobs on two lock stand-ins, and the action rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    /**
     * Hex text passed to the maker scan, which with it is expected to list only the first lock.
     */
    static final String LOCK_SERVICE_AD = "11070AB5B678C2CEC4ABE71141C5AC52089A";
    /**
     * Used below as the lock's service and the characteristic written and notified on.
     */
    static final UUID SERVICE = UUID.fromString("9A0852AC-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID STATUS = UUID.fromString("9A085AD6-C541-11E7-ABC4-CEC278B6B50A");
    /**
     * The standard Device Information service and its Firmware Revision String characteristic,
     * from which the connect job reads 0520.
     */
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Session session;
    private BleExample.Commands ble;
    /**
     * A synchronized list, so the test can read lines that callbacks append.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        session = new Session(Activity.class, FcmMessageService.class, folder.getRoot(), output::add);
        ble = new BleExample.Commands(session, output::add);
        // Pointing session.commands at ble.run sends every session.command line to the BLE
        // commands. The Session is built first because Commands takes it.
        session.commands = ble::run;
    }

    @After
    public void stop() {
        session.close();
    }

    /**
     * Runs one scan command and returns the addresses then in ble.rows, in row order.
     */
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
        // The same data scan finds the first lock when its last argument is 0, and nothing when it
        // is 16.
        assertEquals("[]", rows("scan data 110700000000000000000000000000000000 2 16"));
        session.command("stop");
    }

    /**
     * Scans for locks, stops the scan and connects row 0, then returns that row's device for later
     * checks.
     */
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
        // The connect job prints the Firmware Revision value it read, 0520.
        assertTrue(output.contains("  00002a26-0000-1000-8000-00805f9b34fb = 0520"));
        assertTrue(lock.isConnected());

        // Releasing a connected device leaves it disconnected when done.
        session.command("release 0");
        assertFalse(lock.isConnected());
        // On a disconnected device the task adds its own connection around the actions.
        session.command("release 0");
        // Both releases must complete, the second one on a device it had to connect itself.
        assertEquals(2, output.stream().filter("release: COMPLETED"::equals).count());
    }

    /**
     * Runs the task with listeners for its outcome and step progress and waits up to 60 s. It
     * returns null if no outcome came in time.
     */
    private ActionTask.ActionOutcome runTask(ScannedDevice device, ActionTask task, List<Integer> steps) {
        ActionTask.ActionOutcome[] outcome = {null};
        device.runTaskWithListeners(task, result -> outcome[0] = result, new ActionTask.StepListener() {
            @Override
            public void onStep(int step) {
                steps.add(step);
            }
        });
        Phone.waitFor(() -> outcome[0] != null, 60000);
        return outcome[0];
    }

    /**
     * Executors' default thread factory names its threads pool-N-thread-M, so this set holds the
     * live executor threads.
     */
    private static Set<Thread> poolThreads() {
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        threads.removeIf(thread -> !thread.getName().startsWith("pool-"));
        return threads;
    }

    @Test
    public void connectTask2ReportsProgressByWeightAndEndsItsThreads() {
        rows("scan maker " + LOCK_SERVICE_AD + " 18 0");
        session.command("stop");
        Set<Thread> before = poolThreads();
        List<Integer> steps = new ArrayList<>();
        // Steps are percentages of the total weight, 20 + 40 + 20 = 80, so read all finishing at
        // 60 of 80 gives 75.
        assertEquals(ActionTask.ActionOutcome.COMPLETED, runTask(ble.rows.getDevice(0), new ConnectTask2(session.controller.get()), steps));
        // Connect weighs 20, read all 40 and enabling notifications 20: read all ends at 75.
        assertTrue(steps.toString(), steps.contains(75));
        // Every executor thread alive after the task must have existed before it, so the task's
        // own threads must end within two seconds.
        assertTrue(Phone.waitFor(() -> before.containsAll(poolThreads()), 2000));
    }

    @Test
    public void anActionThatThrowsFailsTheTaskAndDisconnects() {
        ScannedDevice lock = connectedLock();
        // A task whose single action throws from perform. It must report FAILED and leave the
        // device disconnected.
        ActionTask throwing = new ActionTask(session.controller.get()) {
            @Override
            public List<BleAction> createActions(ScannedDevice device) {
                // Wrapped in an ArrayList, so the task receives a modifiable list.
                return new ArrayList<>(List.of(new BleAction(device, 1) {
                    @Override
                    public ActionResult perform() {
                        throw new IllegalStateException("no value");
                    }
                }));
            }
        };
        assertEquals(ActionTask.ActionOutcome.FAILED, runTask(lock, throwing, new ArrayList<>()));
        assertFalse(lock.isConnected());
    }

    @Test
    public void connectTaskInterruptedStopsAtOnceAndKeepsTheInterrupt() throws Exception {
        // With the lock out of range the connect cannot finish, so the action is still waiting
        // when the interrupt comes 300 ms later.
        session.lock.setInRange(false);
        ConnectTask connect = new ConnectTask(session.controller.get(), new ScannedDevice(session.controller.get(), Session.LOCK_ADDRESS));
        Object[] result = {null, null};
        Thread worker = new Thread(() -> {
            // The worker records both the result and its interrupt flag, because the flag must
            // still be set after runAction returns.
            result[0] = connect.runAction();
            result[1] = Thread.currentThread().isInterrupted();
        });
        worker.start();
        Thread.sleep(300);
        worker.interrupt();
        // If the interrupt were not honoured, the join would time out and leave result unset.
        worker.join(3000);
        assertEquals(BleAction.ActionResult.FAILED, result[0]);
        assertEquals(true, result[1]);
    }

    @Test
    public void writeTaskPreparesFirstAndFailsAtOnceWhenTheWriteCannotStart() throws Exception {
        ScannedDevice lock = connectedLock();
        List<String> calls = new ArrayList<>();
        // Overrides record that onBeforeWrite runs before getValue supplies the bytes.
        WriteCharacteristicTask write = new WriteCharacteristicTask(lock, SERVICE, STATUS) {
            @Override
            protected void onBeforeWrite() {
                calls.add("prepare");
            }

            @Override
            public byte[] getValue() {
                calls.add("value");
                return new byte[] {1};
            }
        };
        assertEquals(BleAction.ActionResult.COMPLETED, write.runAction());
        assertEquals(List.of("prepare", "value"), calls);

        // The last BluetoothGatt this device opened gets its Robolectric shadow set to answer
        // writes with ERROR_GATT_WRITE_REQUEST_BUSY.
        List<BluetoothGatt> gatts = ((ShadowBluetoothDevice) Shadow.extract(lock.getBluetoothDevice())).getBluetoothGatts();
        ((ShadowBluetoothGatt) Shadow.extract(gatts.get(gatts.size() - 1))).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // Run on another thread behind a five-second get, so a write that waits instead of failing
        // at once fails the test rather than hanging it.
        FutureTask<BleAction.ActionResult> refused = new FutureTask<>(write::runAction);
        new Thread(refused).start();
        assertEquals(BleAction.ActionResult.FAILED, refused.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void readAllTakesAnEmptyUserDescription() {
        ScannedDevice lock = connectedLock();
        BluetoothGattDescriptor label = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ);
        // A user description descriptor with an empty value, and the read must still complete.
        label.setValue(new byte[0]);
        // Added to the Firmware Revision characteristic found during connect, so ReadAllTask reads
        // it.
        lock.getCharacteristics().get(DEVICE_INFO).get(FIRMWARE_REVISION).getCharacteristic().addDescriptor(label);
        assertEquals(BleAction.ActionResult.COMPLETED, new ReadAllTask(lock, DEVICE_INFO, FIRMWARE_REVISION).runAction());
    }

    @Test
    public void readAllDependenciesKeepEachServicesCharacteristicsAndNeedNoFilter() {
        ScannedDevice device = new ScannedDevice(session.controller.get(), Session.LOCK_ADDRESS);
        HashMap<UUID, List<UUID>> filter = new HashMap<>();
        filter.put(SERVICE, List.of(STATUS));
        filter.put(DEVICE_INFO, List.of(FIRMWARE_REVISION));
        // The filter map comes back as the task's dependencies, each service with its
        // characteristics, and without a filter there are none.
        assertEquals(Map.of(SERVICE, List.of(STATUS), DEVICE_INFO, List.of(FIRMWARE_REVISION)),
                new ReadAllTask(device, filter).getDependencies());
        assertEquals(Map.of(), new ReadAllTask(device).getDependencies());
    }

    @Test
    public void notifyingActionWaitsThroughPartialResultsAndTimesOutWithoutAnswer() {
        session.command("lock 00");
        ScannedDevice lock = connectedLock();
        List<Integer> replies = new ArrayList<>();
        // Writes to one characteristic and listens on another of the same service, and replies of
        // 3 and then 5 bytes are expected.
        NotifyingAction answered = new NotifyingAction(lock, SERVICE, UUID.fromString("9A085D10-C541-11E7-ABC4-CEC278B6B50A"),
                SERVICE, UUID.fromString("9A085658-C541-11E7-ABC4-CEC278B6B50A")) {
            @Override
            public ActionResult handleResponse(byte[] data) {
                replies.add(data.length);
                // The first reply returns PARTIAL_RESULT, so the action keeps waiting for a second
                // one.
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
                // An instance initializer sets a 300 ms timeout before the action runs.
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
        // No answer comes on the status characteristic, so the action times out and the device is
        // expected to be disconnected afterwards.
        assertEquals(BleAction.ActionResult.TIMED_OUT, unanswered.runAction());
        assertFalse(lock.isConnected());
    }

    @Test
    public void statusAsksToEnableBluetoothThenForLocation() {
        // With Bluetooth off, status asks for the enable-Bluetooth request first.
        session.command("bluetooth off");
        session.command("status");
        assertTrue(output.contains("asked to start android.bluetooth.adapter.action.REQUEST_ENABLE"));
        session.command("bluetooth on");
        // With Bluetooth on but the permission off, status shows the location dialog and reports
        // itself not ready.
        session.command("permission off");
        session.command("status");
        assertTrue(output.toString(), output.contains("dialog \"Location needed\": "
                + "Scanning for doors over Bluetooth needs the location permission."));
        assertTrue(output.contains("status ready: false"));
    }
}

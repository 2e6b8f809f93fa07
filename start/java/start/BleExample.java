/*
 * Runs an interactive session whose text commands drive the BLE library. Scans fill a
 * DeviceListAdapter whose rows can be printed, connected and released. Bluetooth and location
 * permission can be switched before a status check. Session.runStart builds the Session on a plain
 * Activity and sends each command to Commands.run, which prints through Main::print. Commands
 * keeps the current BleManager and adapter between calls, so rows, connect and release act on the
 * last scan.
 */
package start;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.bluetooth.AppResources;
import app.bluetooth.BleManager;
import app.bluetooth.GattCharacteristicWrapper;
import app.bluetooth.ScannedDevice;
import app.bluetooth.action.ActionTask;
import app.bluetooth.action.ConnectTask2;
import app.bluetooth.action.SingleActionTask;

import co.solnomex.stoop.android.FcmMessageService;

import encoding.HexUtils;

import host.LockStandIn;
import host.Phone;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import scan.ui.DeviceListAdapter;

/**
 * The BLE library on two lock stand-ins, one in normal mode and one in update mode: scans with
 * each filter kind listed in DeviceListAdapter's rows, a device connected, read and released, and
 * the Bluetooth status prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    @Test
    public void run() throws Exception {
        Session.runStart(Activity.class, FcmMessageService.class, session -> new Commands(session, Main::print)::run);
    }

    /**
     * The example's commands.
     */
    public static final class Commands {
        /**
         * The second lock's address. The constructor creates that lock in update mode with 520.
         */
        public static final String UPDATING_ADDRESS = "AA:BB:CC:DD:EE:02";
        private final Session session;
        private final Activity activity;
        private final Consumer<String> out;
        /**
         * scanner and rows are null until the first scan, so stop, rows, connect and release need
         * a scan first.
         */
        private BleManager scanner;
        public DeviceListAdapter rows;
        /**
         * Set by a task's result listener and polled by run(ActionTask, String), which clears it
         * before each task.
         */
        private ActionTask.ActionOutcome outcome;

        public Commands(Session session, Consumer<String> out) {
            this.session = session;
            this.activity = session.controller.get();
            this.out = out;
            // Both locks are in range, so a scan can find the session's lock and the update-mode
            // one.
            session.lock.setInRange(true);
            LockStandIn updating = new LockStandIn(activity, UPDATING_ADDRESS, "Back door", 520, out);
            updating.setMode(LockStandIn.Mode.UPDATE);
            updating.setInRange(true);
        }

        public boolean run(String name, String rest) {
            // An empty rest gives no arguments rather than one empty string.
            String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
            switch (name) {
                case "help":
                    out.accept("ble: scan maker|data <hexPattern> <maskOffset> <maskLength>, scan raw <hexPattern>, stop, rows, "
                            + "connect <row>, release <row>, bluetooth on|off, permission on|off, status");
                    out.accept("in range: " + Session.LOCK_ADDRESS + " (lock service), " + UPDATING_ADDRESS + " (update mode)");
                    // help returns false even though it prints.
                    return false;
                case "scan":
                    scan(args);
                    return true;
                case "stop":
                    scanner.stopScan();
                    out.accept("scan stopped");
                    return true;
                case "rows":
                    for (int i = 0; i < rows.getCount(); i++) {
                        // Renders each row into a throwaway FrameLayout parent and reads its mac
                        // and rssi TextViews, so the output is what the list would show.
                        android.view.View row = rows.getView(i, null, new FrameLayout(activity));
                        out.accept("row " + i + ": " + ((TextView) row.findViewById(AppResources.IdRes.macText)).getText() + " "
                                + ((TextView) row.findViewById(AppResources.IdRes.rssiText)).getText());
                    }
                    return true;
                case "connect":
                    ScannedDevice device = rows.getDevice(Integer.parseInt(args[0]));
                    run(device.executeWith(new ConnectTask2(activity)), "connect");
                    // After the connect outcome, prints every characteristic value held on the
                    // device, service by service.
                    for (Map.Entry<UUID, java.util.HashMap<UUID, GattCharacteristicWrapper>> service : device.getCharacteristics().entrySet()) {
                        for (GattCharacteristicWrapper characteristic : service.getValue().values()) {
                            BluetoothGattCharacteristic read = characteristic.getCharacteristic();
                            out.accept("  " + read.getUuid() + " = " + HexUtils.toHexString(read.getValue()));
                        }
                    }
                    return true;
                case "release":
                    ScannedDevice connected = rows.getDevice(Integer.parseInt(args[0]));
                    SingleActionTask release = new SingleActionTask(activity);
                    release.execute(connected);
                    run(release, "release");
                    // Prints whether the device is still connected after the release task's
                    // outcome.
                    out.accept("connected: " + connected.isConnected());
                    return true;
                case "bluetooth":
                    // Any word other than "on" turns Bluetooth off. The same holds for permission
                    // below, where anything but "on" denies.
                    Phone.setBluetooth(rest.equals("on"));
                    out.accept("Bluetooth " + rest);
                    return true;
                case "permission":
                    if (rest.equals("on")) {
                        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                    } else {
                        Shadows.shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    out.accept("location permission " + rest);
                    return true;
                case "status":
                    status();
                    return true;
                default:
                    return false;
            }
        }

        private void scan(String[] args) {
            // Stops the previous scan before replacing the manager, and rows becomes a new, empty
            // adapter.
            if (scanner != null) {
                scanner.stopScan();
            }
            scanner = new BleManager(activity);
            DeviceListAdapter found = new DeviceListAdapter(activity);
            rows = found;
            BleManager.ScanListener listener = new BleManager.ScanListener() {
                @Override
                public void onDeviceFound(ScannedDevice device) {
                    // Adapter changes run on the UI thread. A device is printed only the first
                    // time; later results just update its row.
                    activity.runOnUiThread(() -> {
                        if (!contains(found, device)) {
                            out.accept("found " + device.getBluetoothDevice().getAddress() + " \"" + device.getName() + "\"");
                        }
                        found.addOrUpdate(device);
                    });
                }

                @Override
                public void onScanComplete() {
                    // Reported as a failure by this example.
                    out.accept("scan failed");
                }
            };
            // Every kind takes the hex pattern in args[1]. data and the default (maker or any
            // other word) also need mask offset and length, each parsed as a byte in -128..127.
            byte[] pattern = HexUtils.hexToBytes(args[1]);
            if (args[0].equals("raw")) {
                scanner.startRawScan(pattern, listener);
            } else if (args[0].equals("data")) {
                scanner.startServiceDataScan(pattern, Byte.parseByte(args[2]), Byte.parseByte(args[3]), listener);
            } else {
                scanner.startFilteredScan(pattern, Byte.parseByte(args[2]), Byte.parseByte(args[3]), listener);
            }
            // The condition is never true, so this waits 1.5 s for results before the count is
            // printed.
            Phone.waitFor(() -> false, 1500);
            out.accept("scanning, " + rows.getCount() + " row(s)");
        }

        private static boolean contains(DeviceListAdapter found, ScannedDevice device) {
            for (int i = 0; i < found.getCount(); i++) {
                // Matches by BluetoothDevice equality, with a linear search through the adapter.
                if (found.getDevice(i).getBluetoothDevice().equals(device.getBluetoothDevice())) {
                    return true;
                }
            }
            return false;
        }

        private void run(ActionTask task, String what) {
            // Cleared first so an earlier result can't end the wait. If 60 s pass, whatever
            // outcome holds, possibly null, is printed.
            outcome = null;
            task.setResultListener(result -> outcome = result);
            Phone.waitFor(() -> outcome != null, 60000);
            out.accept(what + ": " + outcome);
        }

        private void status() {
            boolean ready = BleManager.checkBluetoothStatus(activity);
            Phone.waitFor(() -> true, 0);
            out.accept("status ready: " + ready);
            // Reports the activity that checkBluetoothStatus asked to start, if any.
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                out.accept("asked to start " + started.getAction());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                ShadowAlertDialog shown = Shadows.shadowOf(dialog);
                out.accept("dialog \"" + shown.getTitle() + "\": " + shown.getMessage());
                // Dismissed so a later status call doesn't report the same dialog again.
                dialog.dismiss();
            }
        }
    }
}

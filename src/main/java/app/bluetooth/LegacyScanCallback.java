/*
 * Adapts the legacy LeScanCallback to ScanHandler for one scan period at a time. Each period the
 * scan thread calls start, which enables reporting, and later calls stop and then clear. In
 * between, onLeScan trims the raw record and reports each device only on its first sighting, while
 * later sightings just update the kept RSSI. stop disables reporting and passes every kept device
 * to onDeviceFound again, and clear empties the list so the next period reports each device
 * afresh.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LE scan callback for the legacy scan API.
 * Prevents duplicate results within a scan and simplifies the callback.
 */
@SuppressWarnings("deprecation")
abstract class LegacyScanCallback implements ScanHandler, BluetoothAdapter.LeScanCallback {
    private final List<ScannedDevice> devices = new ArrayList<>();
    private AtomicBoolean running = new AtomicBoolean();

    private static int findAdStructuresEnd(byte[] scanRecord) {
        int i = 0;
        // Each structure is a length byte L followed by L bytes, so the next structure starts L+1
        // bytes further on; a zero length byte ends the walk. Example: 02 01 06 03 xx xx xx 00
        // ends at 7. If a length runs past the end, copyOfRange pads the copy with zeros.
        while (i < scanRecord.length && scanRecord[i] != 0) {
            i += (scanRecord[i] & 0xFF) + 1;
        }
        return i;
    }

    @Override
    public void start() {
        this.running.set(true);
    }

    @Override
    public void clear() {
        synchronized (devices) {
            devices.clear();
        }
    }

    @Override
    public void stop() {
        this.running.set(false);
        synchronized (devices) {
            for (ScannedDevice device : devices) {
                onDeviceFound(device);
            }
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (!running.get()) return;

        int adStructuresEnd = findAdStructuresEnd(scanRecord);
        byte[] scanRecordAdStructures = Arrays.copyOfRange(scanRecord, 0, adStructuresEnd);

        ScannedDevice toReturn = null;
        synchronized (devices) {
            boolean found = false;
            for (ScannedDevice d : devices) {
                if (d.isSameDevice(device)) {
                    d.setRssi(rssi);
                    found = true;
                    break;
                }
            }
            if (!found) {
                toReturn = new ScannedDevice(device, rssi, scanRecordAdStructures);
                devices.add(toReturn);
            }
        }
        if (toReturn != null) {
            onDeviceFound(toReturn);
        }
    }
}

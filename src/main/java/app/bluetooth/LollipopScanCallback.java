/*
 * Adapts the Lollipop ScanCallback to ScanHandler. While started, each scan result becomes a new
 * ScannedDevice that is passed straight to onDeviceFound, with no de-duplication here; BleManager
 * merges sightings by address. stop disables reporting and passes each device in its list to
 * onDeviceFound, and clear empties that list. The scan thread calls start, stop and clear once per
 * period.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class LollipopScanCallback extends ScanCallback implements ScanHandler {
    private final List<ScannedDevice> devices = new ArrayList<>();
    private AtomicBoolean running = new AtomicBoolean();

    private static int findAdStructuresEnd(byte[] scanRecord) {
        int i = 0;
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
    public void onScanResult(int callbackType, final ScanResult result) {
        super.onScanResult(callbackType, result);
        // Results that arrive after stop, or before the first start, are dropped.
        if (!running.get()) return;
        final ScannedDevice toReturn = new ScannedDevice(result.getDevice(), result.getRssi(),
                result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0]);
        onDeviceFound(toReturn);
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
            for (final ScannedDevice d : devices) {
                onDeviceFound(d);
            }
        }
    }
}

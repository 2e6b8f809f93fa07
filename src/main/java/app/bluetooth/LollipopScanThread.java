/*
 * Runs Lollipop-API LE scans in repeating cycles on its own thread. Each cycle starts the held
 * callbacks, starts an unfiltered low-latency scan for each one and waits scanPeriod. It then
 * stops the scans, notifies the stop listener, stops and clears the callbacks, and waits
 * scanSleep. The scanner is fetched once per run and reused throughout. Interruption while
 * scanning stops everything and exits without notifying the stop listener; interruption while
 * sleeping exits directly. On exit all callbacks are cleared and isRunning turns false.
 */
package app.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.ArrayList;

/**
 * @see ScanThread
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopScanThread extends ScanThread {
    /**
     * Guarded by synchronizing on the list itself, since addHandler can be called from other
     * threads while run iterates it.
     */
    private final ArrayList<LollipopScanCallback> leCallbacks = new ArrayList<>();
    private boolean running = true;

    LollipopScanThread(final BluetoothAdapter adapter) {
        super(adapter);
    }

    LollipopScanThread(final BluetoothAdapter adapter, final LollipopScanCallback scanCallback) {
        super(adapter);
        synchronized (this.leCallbacks) {
            leCallbacks.add(scanCallback);
        }
    }

    LollipopScanThread(final BluetoothAdapter adapter, final ArrayList<LollipopScanCallback> scanCallbacks) {
        super(adapter);
        synchronized (this.leCallbacks) {
            leCallbacks.addAll(scanCallbacks);
        }
    }

    /**
     * Handlers must be LollipopScanCallback instances; anything else fails the cast with
     * ClassCastException.
     */
    @Override
    public void addHandler(final ScanHandler handler) {
        synchronized (this.leCallbacks) {
            leCallbacks.add((LollipopScanCallback) handler);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public final void run() {
        running = true;
        // Low-latency mode is used for the whole run, and the empty filter list delivers every
        // advertisement, leaving matching to the listeners' filters in BleManager.
        final ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        final ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        // getBluetoothLeScanner returns null while Bluetooth is off, and the scanner is not
        // fetched again during this run.
        final BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        while (!isInterrupted()) {
            synchronized (leCallbacks) {
                // The newest handler wins: [A, B] becomes [B] before this cycle starts, so a
                // handler added through ScanManager.setHandler takes over from the next cycle.
                if (leCallbacks.size() > 1) { //Free one slot
                    LollipopScanCallback r = leCallbacks.get(leCallbacks.size() - 1);
                    leCallbacks.clear();
                    leCallbacks.add(r);
                }
                for (final LollipopScanCallback cb : leCallbacks) {
                    cb.start();
                }
            }
            try {
                try {
                    // With a null scanner no scan is started, yet the callbacks are still started
                    // and the thread still waits scanPeriod.
                    if (scanner != null) {
                        synchronized (leCallbacks) {
                            for (final LollipopScanCallback cb : leCallbacks) {
                                scanner.startScan(scanFilters, scanSettings, cb);
                            }
                        }
                    }
                    if (isInterrupted()) {
                        synchronized (leCallbacks) {
                            if (scanner != null) {
                                for (final LollipopScanCallback cb : leCallbacks) {
                                    scanner.stopScan(cb);
                                }
                            }
                            for (final LollipopScanCallback cb : leCallbacks) {
                                cb.stop();
                            }
                            break;
                        }
                    }
                    Thread.sleep(scanPeriod);
                } catch (InterruptedException e) {
                    synchronized (leCallbacks) {
                        if (scanner != null) {
                            for (final LollipopScanCallback cb : leCallbacks) {
                                scanner.stopScan(cb);
                            }
                        }
                        for (final LollipopScanCallback cb : leCallbacks) {
                            cb.stop();
                        }
                        break;
                    }
                }
                // The whole stop phase, including the stop listener and the scanSleep wait, runs
                // only when a scanner exists; without one, the loop returns to the next cycle
                // right after scanPeriod.
                if (scanner != null) {
                    try {
                        synchronized (leCallbacks) {
                            // A failed stopScan is printed, but the stop listener and the
                            // callbacks' stop and clear still run.
                            try {
                                for (final LollipopScanCallback cb : leCallbacks) {
                                    scanner.stopScan(cb);
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached once per completed period, so a finish callback from BleManager
                        // runs every cycle.
                        if (stopListener != null) {
                            stopListener.onStopped();
                        }
                        synchronized (leCallbacks) {
                            for (final LollipopScanCallback cb : leCallbacks) {
                                cb.stop();
                                // Clearing after stop leaves each callback's list empty for the
                                // next period.
                                cb.clear();
                            }
                        }
                        if (isInterrupted()) {
                            break;
                        }
                        Thread.sleep(scanSleep);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } catch (IllegalStateException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        running = false;
        synchronized (leCallbacks) {
            for (final LollipopScanCallback cb : leCallbacks) {
                cb.clear();
            }
        }
    }
}

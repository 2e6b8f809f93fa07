/*
 * Runs legacy LE scans in repeating cycles on its own thread. Each cycle starts every held
 * callback and scans for scanPeriod. It then stops scanning, notifies the stop listener, has each
 * callback stop (replaying its devices) and clear, and sleeps for scanSleep. Interruption during
 * the scan phase stops scanning, calls stop on each callback and exits without notifying the stop
 * listener, while interruption during the sleep exits directly. On exit every callback is cleared
 * and isRunning reports false.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
class LegacyScanThread extends ScanThread {
    private final ArrayList<LegacyScanCallback> legacyCallbacks = new ArrayList<>();
    private boolean running = true;

    /**
     * The caller's list is copied, so later changes to it do not reach this thread; use addHandler
     * instead.
     */
    LegacyScanThread(final BluetoothAdapter adapter, final ArrayList<LegacyScanCallback> legacyCallbacks) {
        super(adapter);
        synchronized (this.legacyCallbacks) {
            this.legacyCallbacks.addAll(legacyCallbacks);
        }
    }

    public void addLegacyCallback(LegacyScanCallback cb) {
        synchronized (this.legacyCallbacks) {
            this.legacyCallbacks.add(cb);
        }
    }

    @Override
    public void addHandler(ScanHandler callback) {
        addLegacyCallback((LegacyScanCallback) callback);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public final void run() {
        running = true;
        while (!isInterrupted()) {
            try {
                synchronized (legacyCallbacks) {
                    // Handlers added while the thread runs pile up here. Keeping only the last
                    // one, so [A, B] becomes [B], means only the newest handler scans from this
                    // cycle on.
                    if (legacyCallbacks.size() > 1) { //Free one slot
                        LegacyScanCallback r = legacyCallbacks.get(legacyCallbacks.size() - 1);
                        legacyCallbacks.clear();
                        legacyCallbacks.add(r);
                    }
                    for (final LegacyScanCallback cb : legacyCallbacks) {
                        cb.start();
                    }
                }
                try {
                    synchronized (legacyCallbacks) {
                        for (final LegacyScanCallback cb : legacyCallbacks) {
                            bluetoothAdapter.startLeScan(cb);
                        }
                    }
                    if (isInterrupted()) {
                        synchronized (legacyCallbacks) {
                            for (final LegacyScanCallback cb : legacyCallbacks) {
                                bluetoothAdapter.stopLeScan(cb);
                                cb.stop();
                            }
                            break;
                        }
                    }
                    Thread.sleep(scanPeriod);
                } catch (InterruptedException e) {
                    synchronized (legacyCallbacks) {
                        for (final LegacyScanCallback cb : legacyCallbacks) {
                            bluetoothAdapter.stopLeScan(cb);
                            cb.stop();
                        }
                        break;
                    }
                }
                // Scanning stops before the callbacks replay, so no fresh results arrive during
                // stop; the stop listener therefore runs between the end of the scan and the
                // replay.
                try {
                    synchronized (legacyCallbacks) {
                        for (final LegacyScanCallback cb : legacyCallbacks) {
                            bluetoothAdapter.stopLeScan(cb);
                        }
                    }
                    if (stopListener != null) {
                        stopListener.onStopped();
                    }
                    synchronized (legacyCallbacks) {
                        for (final LegacyScanCallback cb : legacyCallbacks) {
                            cb.stop();
                            // Clearing after stop lets the next cycle report every device again as
                            // a first sighting.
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
            } catch (IllegalStateException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        running = false;
        synchronized (legacyCallbacks) {
            for (final LegacyScanCallback cb : legacyCallbacks) {
                cb.clear();
            }
        }
    }
}

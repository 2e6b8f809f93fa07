package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Manages scan callbacks to the scanner
 * Allows preventing multiple simultaneous scans
 * Simplifies getting results on the scan
 */
@SuppressWarnings("deprecation")
class ScanManager {
    /**
     * Process-wide singleton. getInstance returns null until init runs.
     */
    private static ScanManager instance;

    private final BluetoothManager bluetoothManager;
    /**
     * After setHandler this holds exactly one handler.
     */
    private final ArrayList<ScanHandler> handlers = new ArrayList<>();
    private ScanThread scanThread = null;
    private ScanThread.ThreadStopListener stopListener = null;

    private ScanManager(final BluetoothManager bluetoothManager, final ScanHandler callback) {
        this.bluetoothManager = bluetoothManager;
        handlers.add(callback);
    }

    public static ScanManager getInstance() {
        return instance;
    }

    /**
     * Once the instance exists the arguments are ignored, so the first BluetoothManager is kept.
     */
    public static synchronized ScanManager init(final BluetoothManager bluetoothManager, final ScanHandler callback) {
        if (instance == null) {
            instance = new ScanManager(bluetoothManager, callback);
        }
        return instance;
    }

    /**
     * Sets the handler for the next thread and also adds it to the current one, if any, which
     * keeps only the last one added from its next period on.
     */
    public void setHandler(final ScanHandler handler) {
        synchronized (handlers) {
            handlers.clear();
            handlers.add(handler);
        }
        if (scanThread != null) {
            scanThread.addHandler(handler);
        }
    }

    /**
     * Only threads started later get this listener. A running thread keeps its own.
     */
    void setStopListener(ScanThread.ThreadStopListener stopListener) {
        this.stopListener = stopListener;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    void startScan() {
        synchronized (this) { //Make sure we dont need to start 2 at once
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // A Thread cannot be restarted, so a new one is made whenever the old one has ended or
            // was asked to stop.
            if (scanThread == null || !scanThread.isRunning() || scanThread.isInterrupted()) {
                synchronized (handlers) {
                    // BleManager picks the handler class by the same version check, so this cast
                    // matches the handler that was set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        //Create a new thread
                        scanThread = new LollipopScanThread(bluetoothAdapter, (LollipopScanCallback)handlers.get(handlers.size() - 1));
                    } else {
                        final ArrayList<LegacyScanCallback> scanHandlers = new ArrayList<>();
                        for (ScanHandler handler : handlers) {
                            scanHandlers.add((LegacyScanCallback)handler);
                        }
                        scanThread = new LegacyScanThread(bluetoothAdapter, scanHandlers);
                    }
                }
                scanThread.setStopListener(stopListener);
                scanThread.start();
            }
        }
    }

    /**
     * Blocks until the thread ends. If this thread is interrupted while waiting, it returns with
     * the scan thread possibly still running, and keeps its interrupt status.
     */
    synchronized void stopScan() {
        if (scanThread != null) {
            scanThread.interrupt();
            try {
                scanThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }
}

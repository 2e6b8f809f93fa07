/*
 * Base class for scan threads. It holds the adapter, the period and sleep timings shared by all
 * threads, a per-thread id, and the stop listener that subclasses notify after each scan period.
 * interrupt also sets a flag that isInterrupted reports, so subclasses still see a stop request
 * after InterruptedException has cleared the thread's own interrupt status.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates a scan with the desired callback(s) and stops it accordingly to preferences.
 * Implements a scan period and a sleep period between scans.
 */
abstract class ScanThread extends Thread {

    interface ThreadStopListener {
        void onStopped();
    }

    /**
     * Ids start at 1 and each new thread takes the next one, so the third thread created gets 3.
     */
    protected static final AtomicInteger idCounter = new AtomicInteger(1);

    private final AtomicBoolean interruptRequested = new AtomicBoolean(false);
    protected final BluetoothAdapter bluetoothAdapter;

    /**
     * Milliseconds passed to Thread.sleep; because these fields are static, changing them affects
     * every scan thread from its next wait.
     */
    static long scanPeriod = 4000;
    static long scanSleep = 1000;
    protected final int scanId;
    protected ThreadStopListener stopListener;

    ScanThread(final BluetoothAdapter adapter) {
        this.bluetoothAdapter = adapter;
        scanId = idCounter.getAndAdd(1);
    }

    public abstract void addHandler(ScanHandler handler);

    public void setStopListener(ThreadStopListener l) {
        this.stopListener = l;
    }

    public int getScanId() {
        return scanId;
    }

    public abstract boolean isRunning();

    @Override
    public final void interrupt() {
        this.interruptRequested.set(true);
        super.interrupt();
    }

    @Override
    public final boolean isInterrupted() {
        return super.isInterrupted() || this.interruptRequested.get();
    }
}

/*
 * Opens a GATT connection to a ScannedDevice as one queued BLE action and blocks the calling
 * thread until the device's connect or disconnect callback fires or the timeout runs out. perform
 * registers both listeners, and each one writes the shared state field and releases a semaphore;
 * perform then calls connect and waits on that semaphore. A disconnect callback counts as failure
 * and starts another full attempt, up to MAX_RETRIES more times, while a plain timeout disconnects
 * and stops at once. storeAndLogServices keeps the service map that connect receives, so it must
 * run before perform for that map to be passed on.
 */
package app.bluetooth.action;

import app.bluetooth.ScannedDevice;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("Convert2Diamond")
public class ConnectTask extends BleAction {

    /**
     * Timeout used by the constructors that take no timeout argument.
     */
    private static final long TIMEOUT_MS = 4000;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
    private static final float CONNECT_WEIGHT = 20;
    private static final int MAX_RETRIES = 3;

    /**
     * Null until storeAndLogServices runs; perform passes whatever it holds to connect.
     */
    private HashMap<UUID, List<UUID>> services;
    private final Context context;
    private final boolean autoConnect;
    /**
     * Written by the listener callbacks and read once the wait ends, so it holds the outcome of
     * the latest attempt.
     */
    ActionResult state = ActionResult.FAILED;
    private final long timeoutMillis;
    /**
     * Counts retries over the whole life of the instance and is never reset, so MAX_RETRIES bounds
     * the retries of all perform calls together.
     */
    private int retryCount = 0;
    private final ScannedDevice.WritePriority priority;

    public ConnectTask(final Context context, final ScannedDevice gatt, final long timeoutMillis, final boolean autoConnect) {
        super(gatt, CONNECT_WEIGHT);
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        this.autoConnect = autoConnect;
        priority = ScannedDevice.WritePriority.HIGH;
    }

    public ConnectTask(final Context context, final ScannedDevice gatt, final long timeoutMillis, final boolean autoConnect, final ScannedDevice.WritePriority priority) {
        super(gatt, CONNECT_WEIGHT);
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        this.autoConnect = autoConnect;
        this.priority = priority;
    }

    public ConnectTask(final Context context, final ScannedDevice gatt, final long timeoutMillis) {
        super(gatt, CONNECT_WEIGHT);
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        this.autoConnect = false;
        priority = ScannedDevice.WritePriority.HIGH;
    }

    public ConnectTask(final Context context, final ScannedDevice gatt, final long timeoutMillis, final ScannedDevice.WritePriority priority) {
        super(gatt, CONNECT_WEIGHT);
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        this.autoConnect = false;
        this.priority = priority;
    }

    public ConnectTask(final Context context, final ScannedDevice gatt) {
        super(gatt, CONNECT_WEIGHT);
        this.context = context;
        this.timeoutMillis = TIMEOUT_MS;
        this.autoConnect = false;
        priority = ScannedDevice.WritePriority.HIGH;
    }

    public ConnectTask(final Context context, final ScannedDevice gatt, final boolean autoConnect) {
        super(gatt, CONNECT_WEIGHT);
        this.context = context;
        this.timeoutMillis = TIMEOUT_MS;
        this.autoConnect = autoConnect;
        priority = ScannedDevice.WritePriority.HIGH;
    }

    @Override
    public final ActionResult perform() {
        // Starts with no permits, so tryAcquire blocks until one of the listeners calls release.
        final Semaphore semaphore = new Semaphore(0);
        device.setConnectListener(new ScannedDevice.ConnectListener() {
            @Override
            public void onConnected(final BluetoothGatt gatt) {
                state = ActionResult.COMPLETED;
                semaphore.release();
            }
        });
        device.setDisconnectListener(new ScannedDevice.DisconnectListener() {
            @Override
            public void onDisconnected(final BluetoothGatt gatt) {
                state = ActionResult.FAILED;
                semaphore.release();
            }
        });
        device.connect(context, autoConnect, services);
        reportProgress(10);
        try {
            // Example: with the default 4000 ms, a connect callback after 1500 ms makes this true;
            // with no callback within 4000 ms the else branch runs.
            if (semaphore.tryAcquire(timeoutMillis, TIMEOUT_UNIT)) {
                reportProgress(100);
            } else {
                device.disconnect();
                // TIMED_OUT is not FAILED, so a timeout skips the retry check below.
                state = ActionResult.TIMED_OUT;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Interrupted means stop: no retry, and the pending connection is let go.
            Thread.currentThread().interrupt();
            device.disconnect();
            return ActionResult.FAILED;
        }
        // Only a disconnect callback leaves FAILED here. Example: three disconnects followed by a
        // connect leave retryCount at 3, and the innermost call returns COMPLETED; a fourth
        // disconnect instead makes the innermost call return TIMED_OUT, and every outer call
        // passes that back.
        if (state == ActionResult.FAILED) {
            if (retryCount < MAX_RETRIES) {
                retryCount++;
                final ActionResult result = perform();
                onFinished();
                return result;
            } else {
                state = ActionResult.TIMED_OUT;
            }
        }
        return state;
    }

    /**
     * Stores the map of service UUID to characteristic UUIDs for later connect calls. Walking each
     * list throws NullPointerException if the map, or any list in it, is null.
     */
    void storeAndLogServices(final HashMap<UUID, List<UUID>> services) {
        this.services = services;
        for (UUID service : services.keySet()) {
            String chars = "";
            for (final UUID c :
                    services.get(service)) {
                chars += "\t" + c.toString();
            }
        }
    }
}

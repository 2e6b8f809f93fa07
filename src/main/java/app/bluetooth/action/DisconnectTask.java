/*
 * Disconnects a device and blocks until its disconnect callback releases a semaphore or the
 * timeout, 4000 ms by default, runs out. It returns COMPLETED, TIMED_OUT, or FAILED if
 * interrupted.
 */
package app.bluetooth.action;

import app.bluetooth.ScannedDevice;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("Convert2Diamond")
public class DisconnectTask extends BleAction {

    private static final long TIMEOUT_MS = 4000;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
    private static final float DISCONNECT_WEIGHT = 40;

    ActionResult state = ActionResult.FAILED;
    private int retries;
    private final long timeoutMillis;

    public DisconnectTask(final ScannedDevice gatt) {
        super(gatt, DISCONNECT_WEIGHT);
        timeoutMillis = TIMEOUT_MS;
    }

    /**
     * The boxed timeout is unboxed on assignment, so a null argument throws NullPointerException.
     */
    public DisconnectTask(final ScannedDevice gatt, Long timeoutMillis) {
        super(gatt, DISCONNECT_WEIGHT);
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public ActionResult perform() {
        // A device already disconnected sends no callback; there is nothing left to do.
        if (device.getState() == ScannedDevice.ConnectionState.DISCONNECTED) {
            return ActionResult.COMPLETED;
        }
        final Semaphore semaphore = new Semaphore(0);
        // The listener is registered before disconnect is called, so a callback that arrives at
        // once still finds it and releases the permit.
        device.setDisconnectListener(new ScannedDevice.DisconnectListener() {
            @Override
            public void onDisconnected(final BluetoothGatt gatt) {
                semaphore.release();
            }
        });
        device.disconnect();
        reportProgress(10);
        try {
            if (semaphore.tryAcquire(timeoutMillis, TIMEOUT_UNIT)) {
                state = ActionResult.COMPLETED;
                reportProgress(100);
            } else {
                // A timeout gives up without trying again or calling disconnect a second time.
                state = ActionResult.TIMED_OUT;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            state = ActionResult.FAILED;
        }
        return state;
    }
}

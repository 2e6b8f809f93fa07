/*
 * Requests a new MTU from the device and blocks until the RssiListener callback releases a
 * semaphore or 8000 ms pass. The callback's int argument is stored as negotiatedMtu.
 */
package app.bluetooth.action;

import app.bluetooth.ScannedDevice;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("Convert2Diamond")
public class MtuRequestTask extends BleAction {

    private static final long TIMEOUT_MS = 8000;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
    private static final float MTU_WEIGHT = 40;
    private static final int MAX_MTU = 512;
    private static final int MIN_MTU = 23;

    private final int requestedMtu;
    private long startTimeMillis = 0;
    private int negotiatedMtu;
    private final long timeoutMillis;
    ActionResult state = ActionResult.FAILED;

    /**
     * Rejects values outside 23 to 512 inclusive before any request is sent. Example: 600 throws
     * IllegalArgumentException, with the limit joined to the message and no space between them.
     */
    public MtuRequestTask(final ScannedDevice gatt, final int requestedMtu) {
        super(gatt, MTU_WEIGHT);
        if (requestedMtu > MAX_MTU) throw new IllegalArgumentException("MAX MTU is" + MAX_MTU);
        if (requestedMtu < MIN_MTU) throw new IllegalArgumentException("MIN MTU is" + MIN_MTU);
        this.requestedMtu = requestedMtu;
        timeoutMillis = TIMEOUT_MS;
    }

    @Override
    public ActionResult perform() {
        final Semaphore semaphore = new Semaphore(0);
        state = ActionResult.FAILED;
        // Registered before requestMtu so that a callback arriving right away still finds it.
        device.setRssiListener(new ScannedDevice.RssiListener() {
            @Override
            public void onRssiChanged(final int mtu) {
                semaphore.release();
                negotiatedMtu = mtu;
            }
        });
        startTimeMillis = System.currentTimeMillis();
        if (!device.requestMtu(requestedMtu)) {
            return ActionResult.COMPLETED;
        }
        try {
            // With no callback in time, the result is TIMED_OUT and no progress is reported.
            if (semaphore.tryAcquire(timeoutMillis, TIMEOUT_UNIT)) {
                state = ActionResult.COMPLETED;
                reportProgress(100);
            } else {
                state = ActionResult.TIMED_OUT;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            state = ActionResult.FAILED;
        }
        return state;
    }
}

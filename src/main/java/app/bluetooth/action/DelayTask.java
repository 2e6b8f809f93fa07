/*
 * Blocks the calling thread for a fixed number of milliseconds as one step of the action queue. It
 * returns COMPLETED after the full sleep, or FAILED with the thread's interrupt flag restored if
 * the sleep is interrupted.
 */
package app.bluetooth.action;

import app.bluetooth.ScannedDevice;

public class DelayTask extends BleAction {

    private final long delayMillis;

    public DelayTask(final ScannedDevice gatt, final float weight, final long delayMillis) {
        super(gatt, weight);
        this.delayMillis = delayMillis;
    }

    @Override
    public ActionResult perform() {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return ActionResult.FAILED;
        }
        return ActionResult.COMPLETED;
    }
}

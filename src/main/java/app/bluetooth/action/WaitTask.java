/*
 * Polls the device every 50 ms until it reports not connected. It returns COMPLETED at that point,
 * TIMED_OUT once the timeout passes with the link still up, and FAILED if interrupted. Example: a
 * 1000 ms timeout with the link staying up gives about 20 checks and then TIMED_OUT.
 */
package app.bluetooth.action;

import app.bluetooth.ScannedDevice;

public class WaitTask extends BleAction {

    private final long timeoutMillis;
    private final ScannedDevice gatt;

    public WaitTask(final ScannedDevice gatt, final float weight, final long timeout) {
        super(gatt, weight);
        this.timeoutMillis = timeout;
        this.gatt = gatt;
    }

    @Override
    public ActionResult perform() {
        final long start = System.currentTimeMillis();
        ActionResult result = ActionResult.TIMED_OUT;
        try {
            while (System.currentTimeMillis() - start < timeoutMillis) {
                // A device that is already disconnected completes on the first check, without
                // sleeping.
                if (!gatt.isConnected()) {
                    result = ActionResult.COMPLETED;
                    break;
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            result = ActionResult.FAILED;
        }
        return result;
    }
}

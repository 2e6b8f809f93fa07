/*
 * Binds the shared LockDevice to the scanned device, then asks the subclass for its action list;
 * createActions is final, so subclasses supply only buildSteps and always get a subscribed cipher.
 */
package app.booking;

import android.app.Activity;

import app.bluetooth.ScannedDevice;
import app.bluetooth.action.BleAction;
import app.bluetooth.action.ResultTask;

import java.util.List;

abstract class StepBuilder extends ResultTask {
    private final LockDevice cipher;

    public StepBuilder(Activity context, LockDevice cipher, long delay, long maxDelay) {
        super(context, Long.valueOf(delay), Long.valueOf(maxDelay));
        this.cipher = cipher;
    }

    @Override
    public final List<BleAction> createActions(ScannedDevice device) {
        this.cipher.subscribeToDevice(device);
        return buildSteps(this.cipher);
    }

    protected abstract List<BleAction> buildSteps(LockDevice lockDevice);
}

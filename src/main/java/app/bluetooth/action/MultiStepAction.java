/*
 * Writes data too large for a single write as a sequence of chunks to one characteristic. The
 * subclass says how many steps fit the write size and builds each chunk, and perform writes the
 * chunks in order while reporting progress. A write error ends the action early.
 */
package app.bluetooth.action;

import app.bluetooth.BleException;
import app.bluetooth.BleScanException;
import app.bluetooth.ScannedDevice;

import java.util.UUID;

/** 
 * This action splits the commands created by types extending it into steps of sub actions.
 */ 
public abstract class MultiStepAction extends WriteCharacteristicTask {
    public MultiStepAction(ScannedDevice device, float weight, UUID serviceUuid, UUID characteristicUuid) {
        super(device, weight, serviceUuid, characteristicUuid);
    } 
    
    public MultiStepAction(ScannedDevice device, UUID serviceUuid, UUID characteristicUuid) {
        super(device,serviceUuid,characteristicUuid);
    }
    
    public abstract int countSteps(int writeSize);

    @Override
    public final byte[] getValue() {
        return null;
    } 
    
    public abstract byte[] createPayload(int index, int writeSize);

    @Override
    public final ActionResult perform() {
        // The connection's MTU serves as the maximum write size; countSteps and createPayload
        // both receive this same value.
        onBeforeWrite();
        int maxWriteSize = device.getGattStatus();
        int steps = countSteps(maxWriteSize);
        double stepWeight = getTotalWeight() / steps;
        for (int i = 0; i < steps; i++) {
            // Reduces to i / steps * 100, floored; with 4 steps this reports 0, 25, 50 and 75,
            // then the final 100. With zero steps the loop is skipped and the action reports 100.
            reportProgress((int) Math.floor((i * stepWeight) / getTotalWeight() * 100));
            try {
                byte[] payload = createPayload(i, maxWriteSize);
                device.writeCharacteristicWithType(serviceUuid, characteristicUuid, payload, 10000);
            } catch (BleException e) {
                notifyError(e);
                return checkPrecondition();
            } catch (BleScanException e) {
                device.disconnect();
                return ActionResult.TIMED_OUT;
            }
        }
        reportProgress(100);
        return ActionResult.COMPLETED;
    } 
    
    @Override
    public int getTimeout() {
        // Makes ActionTask wait with no time limit; each chunk write passes its own 10000 value
        // instead.
        return Integer.MAX_VALUE;
    }
}

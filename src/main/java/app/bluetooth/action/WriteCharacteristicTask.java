/*
 * Base for actions that write one characteristic. Subclasses supply the bytes through getValue and
 * may hook onBeforeWrite; perform writes those bytes through the device and reports progress at 50
 * and 100. A BleException is passed to the error listener and makes the action FAILED, while a
 * successful write calls onAfterWrite, which informs the write listener. The weight getters add up
 * to getTotalWeight, and getDependencies adds the target characteristic to the base class's list.
 */
package app.bluetooth.action;

import app.bluetooth.BleException;
import app.bluetooth.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class WriteCharacteristicTask extends BleAction {

    final UUID serviceUuid;
    final UUID characteristicUuid;
    private static final float WEIGHT = 40;
    private ErrorListener errorListener;
    private WriteListener writeListener;
    private byte[] value;

    protected int getPrepareWeight() {
        return 30;
    }

    protected int getWriteWeight() {
        return 66;
    }

    protected int getVerifyWeight() {
        return 30;
    }

    protected double getDelayWeight() {
        return 30;
    }

    /**
     * A null return makes perform skip the write and still return COMPLETED.
     */
    @SuppressWarnings("SameReturnValue")
    public abstract byte[] getValue();

    /**
     * Returns FAILED unless a subclass overrides it; perform does not call it.
     */
    public ActionResult checkPrecondition() {
        return ActionResult.FAILED;
    }

    protected void onBeforeWrite() {
    }

    /**
     * A subclass that overrides this must call super to keep the write listener informed.
     */
    protected void onAfterWrite() {
        if (writeListener != null) {
            writeListener.onWritten();
        }
    }

    /**
     * Defaults to the delay weight unless a subclass overrides it.
     */
    protected double getFinalDelayWeight() {
        return getDelayWeight();
    }

    public interface ErrorListener {
        void onError();
    }

    /**
     * Told after a write has gone out.
     */
    public interface WriteListener {
        void onWritten();
    }

    public WriteCharacteristicTask(final ScannedDevice gatt, final float weight, final UUID service, final UUID characteristic) {
        super(gatt, weight);
        this.serviceUuid = service;
        this.characteristicUuid = characteristic;
    }

    public WriteCharacteristicTask(final ScannedDevice gatt, final UUID service, final UUID characteristic) {
        super(gatt, WEIGHT);
        this.serviceUuid = service;
        this.characteristicUuid = characteristic;
    }

    @Override
    public ActionResult perform() {
        // onBeforeWrite runs before getValue, so a subclass can prepare any state that its value
        // depends on.
        onBeforeWrite();
        value = getValue();
        if (value != null) {
            reportProgress(50);
            try {
                device.writeCharacteristic(serviceUuid, characteristicUuid, value);
            } catch (BleException e) {
                notifyError(e);
                return ActionResult.FAILED;
            }
            reportProgress(100);
            onAfterWrite();
        }
        return ActionResult.COMPLETED;
    }

    /**
     * Informs the error listener first, then prints the stack trace.
     */
    void notifyError(BleException e) {
        if (errorListener != null) {
            errorListener.onError();
        }
        e.getMessage();
        e.printStackTrace();
    }

    public void setErrorListener(final ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setWriteListener(final WriteListener writeListener) {
        this.writeListener = writeListener;
    }

    @Override
    public HashMap<UUID, List<UUID>> getDependencies() {
        final HashMap<UUID, List<UUID>> dependencies = super.getDependencies();
        List<UUID> characteristics = new ArrayList<UUID>();
        if (dependencies.containsKey(serviceUuid)) {
            characteristics = dependencies.get(serviceUuid);
        }
        if (!characteristics.contains(characteristicUuid)) {
            characteristics.add(characteristicUuid);
        }
        dependencies.put(serviceUuid, characteristics);
        return dependencies;
    }

    /**
     * With the default weights this is 30 + 66 + 30 + 30 = 156.
     */
    public double getTotalWeight() {
        return (getPrepareWeight() + getWriteWeight() + getVerifyWeight() + getFinalDelayWeight());
    }
}

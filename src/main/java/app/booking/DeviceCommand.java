/*
 * A Bluetooth write task that sends a one-byte payload to a fixed service and characteristic, with
 * the two factories choosing payload 0 or 3. After the write finishes it waits half a second and
 * then notifies an optional callback.
 */
package app.booking;

import java.util.UUID;

import app.bluetooth.ScannedDevice;
import app.bluetooth.action.WriteCharacteristicTask;

final class DeviceCommand extends WriteCharacteristicTask {
    private static final UUID SERVICE_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    private final byte[] payload;
    private DeviceCommand.CommandCallback callback;

    static DeviceCommand newPayloadZero(ScannedDevice device) { return new DeviceCommand(device, new byte[] { 0 }); }
    static DeviceCommand newPayloadThree(ScannedDevice device) { return new DeviceCommand(device, new byte[] { 3 }); }

    private DeviceCommand(ScannedDevice device, byte[] payload) {
        super(device, SERVICE_UUID, CHARACTERISTIC_UUID);
        this.payload = payload;
    }

    public final void setCallback(DeviceCommand.CommandCallback callback) {
        this.callback = callback;
    }

    /**
     * Disabling maps onto the base task's skipped flag.
     */
    final void setDisabled(boolean disabled) {
        this.setSkipped(disabled);
    }

    @Override
    public final byte[] getValue() {
        return this.payload;
    }

    @Override
    public final void onFinished() {
        // The 500 ms pause runs on whichever thread calls onFinished, before the callback. If it
        // is interrupted, the trace is printed and the callback still runs.
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(this.callback != null) {
            this.callback.onFinished();
        }

    }

    interface CommandCallback {
        void onFinished();
    }
}

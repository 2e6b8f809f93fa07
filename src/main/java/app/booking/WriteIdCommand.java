/*
 * Writes a payload to the status characteristic of the lock service, encrypting it with the
 * LockDevice's client encryption each time the value is requested.
 */
package app.booking;

import app.bluetooth.action.WriteCharacteristicTask;

final class WriteIdCommand extends WriteCharacteristicTask {
    private static final String NAME = "WriteId";
    private LockDevice cipher;
    private byte[] payload;

    WriteIdCommand(LockDevice cipher, byte[] payload) {
        super(cipher.getDevice(), LockDevice.SERVICE_UUID, LockDevice.STATUS_UUID);
        this.cipher = cipher;
        this.payload = payload;
    }

    @Override
    public final byte[] getValue() {
        LockDevice lockDevice = this.cipher;
        if (lockDevice != null) {
            return lockDevice.encryptClient(this.payload);
        }
        return this.payload;
    }
}

/*
 * Writes the OTA key, encrypted by the LockDevice, and waits for a notification: a single byte 1
 * completes the action, any other answer fails it. getValue decides whether the real key is sent
 * and records a version mismatch, which handleResponse then reports to the optional
 * KeyResultListener as INVALID_VERSION ahead of SUCCESS or AUTHENTICATION_FAILED.
 */
package app.booking;

import app.bluetooth.action.BleAction;
import app.bluetooth.action.NotifyingAction;

import java.util.ArrayList;

final class WriteOtaKeyCommand extends NotifyingAction {
    private static final String WRITE_OTA_KEY_NAME = "WriteOTAKey";
    static final ArrayList<byte[]> keyCache = new ArrayList<>();
    private KeyResultListener resultListener;
    private LockDevice cipher;
    private byte[] key;
    private final String version;
    private boolean invalidVersion = false;

    public interface KeyResultListener {

        public enum KeyResult {
            SUCCESS,
            AUTHENTICATION_FAILED,
            INVALID_VERSION
        }

        void onKeyResult(KeyResult keyResult);
    }

    WriteOtaKeyCommand(LockDevice cipher, byte[] key, String version) {
        super(cipher.getDevice(), LockDevice.SERVICE_UUID, LockDevice.NOTIFY_UUID, LockDevice.SERVICE_UUID, LockDevice.CHALLENGE_UUID);
        this.cipher = cipher;
        this.key = key;
        this.version = version;
    }

    @Override
    public final BleAction.ActionResult handleResponse(byte[] value) {
        KeyResultListener.KeyResult result;
        BleAction.ActionResult actionResult = BleAction.ActionResult.FAILED;
        if (value.length == 1 && value[0] == 1) {
            actionResult = BleAction.ActionResult.COMPLETED;
        }
        boolean success = actionResult == BleAction.ActionResult.COMPLETED;
        if (success) {
            // On success the calling thread sleeps half a second before the listener is told and
            // the result returned.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        KeyResultListener keyResultListener = this.resultListener;
        if (keyResultListener != null) {
            // The flag is set in getValue, so this report depends on the value having been built
            // before the response arrives.
            if (this.invalidVersion) {
                result = KeyResultListener.KeyResult.INVALID_VERSION;
            } else {
                result = success ? KeyResultListener.KeyResult.SUCCESS : KeyResultListener.KeyResult.AUTHENTICATION_FAILED;
            }
            keyResultListener.onKeyResult(result);
        }
        return actionResult;
    }

    public final void setResultListener(KeyResultListener keyResultListener) {
        this.resultListener = keyResultListener;
    }

    @Override
    public final byte[] getValue() {
        byte[] encrypted;
        LockDevice lockDevice = this.cipher;
        // The revisions are compared as strings, character by character: "0520" against a file
        // version "0510" is greater, so the mismatch path runs; a null revision sends the real
        // key.
        if (lockDevice != null && (lockDevice.getFirmwareRevision() == null || this.cipher.getFirmwareRevision().compareTo(this.version) <= 0)) {
            encrypted = this.cipher.encryptOta(this.key);
        } else {
            // The lock's firmware is newer than the file: send an all-zero key instead.
            this.invalidVersion = true;
            encrypted = this.cipher.encryptOta(new byte[this.key.length]);
        }
        return encrypted;
    }

    @Override
    public final BleAction.ActionResult checkPrecondition() {
        return BleAction.ActionResult.COMPLETED;
    }
}

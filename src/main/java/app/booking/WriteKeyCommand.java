/*
 * Writes the encrypted site key to the command characteristic and gathers the lock's answer from
 * challenge-characteristic notifications. The first notification is parsed into a
 * SiteOpenResponse; on firmware 520 or later with a first byte above 2, it also announces how many
 * data bytes follow, and later notifications are collected until that count is met. When done, the
 * collected bytes are attached to the response, an OPENED response is closed, and the listener is
 * told once.
 */
package app.booking;

import android.text.TextUtils;

import app.bluetooth.action.BleAction;
import app.bluetooth.action.NotifyingAction;
import encoding.HexUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

final class WriteKeyCommand extends NotifyingAction {
    private static final double NOMINAL_RATE = 300.0d;
    private static final String WRITE_KEY_NAME = "WriteKey";
    private ResponseListener responseListener;
    private int lastLength;
    private String version = null;
    /**
     * Marks whether the next notification is the first one; only that one is parsed as the
     * response header.
     */
    private AtomicBoolean first = new AtomicBoolean(true);
    private boolean finished = false;
    private SiteOpenResponse response = null;
    private Long remaining = null;
    private Long total = null;
    private StringBuilder accumulated = new StringBuilder();
    private LockDevice cipher;
    private byte[] key;

    interface ResponseListener {
        void onResponse(SiteOpenResponse lockAccessResult);
    }

    WriteKeyCommand(LockDevice cipher, SiteCredentials credentials) {
        super(cipher.getDevice(), LockDevice.SERVICE_UUID, LockDevice.COMMAND_UUID, LockDevice.SERVICE_UUID, LockDevice.CHALLENGE_UUID);
        this.cipher = cipher;
        this.key = HexUtils.hexToBytes(credentials.getHexKey());
    }

    @Override
    public final BleAction.ActionResult handleResponse(byte[] value) {
        this.lastLength = value.length;
        boolean complete = true;
        boolean newProtocol = false;
        if (this.first.get()) {
            this.first.set(false);
            this.response = SiteOpenResponse.parse(value);
            String versionText = this.version;
            if (versionText != null && !TextUtils.isEmpty(versionText)) {
                try {
                    int version = Integer.parseInt(this.version);
                    if (version >= 520 && value[0] > 2) {
                        newProtocol = true;
                        // Bytes 1-2 of the first response give the length of the data that follows.
                        this.remaining = Long.valueOf(Long.parseLong(HexUtils.toHexString(Arrays.copyOfRange(value, 1, 3)), 16));
                        // Example: a header of 05 00 20 reads "0020" as hex, so 32 bytes are
                        // expected; the header notification's own bytes are not added to the data.
                        this.total = this.remaining;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Without the length header, or with a zero length, the first notification completes
            // the command.
            if (newProtocol && this.remaining.longValue() != 0) {
                complete = false;
            }
        } else {
            Long left = this.remaining;
            if (left != null && left.longValue() > 0) {
                // Example with 32 expected: a 20-byte notification leaves 12; the next 20-byte one
                // is cut to 12 and brings the count to 0.
                if (this.remaining.longValue() < value.length) {
                    value = Arrays.copyOf(value, (int) this.remaining.longValue());
                    this.remaining = 0L;
                } else {
                    this.remaining = Long.valueOf(this.remaining.longValue() - value.length);
                }
                this.accumulated.append(HexUtils.toHexString(value));
            }
            Long leftAfter = this.remaining;
            if (leftAfter != null && leftAfter.longValue() >= 1) {
                complete = false;
            }
        }
        this.finished = complete;
        if (this.responseListener != null && this.response != null && this.finished) {
            this.response.setData(HexUtils.hexToBytes(this.accumulated.toString()));
            if (this.response.getOutcome() == OpenDoorTask.Outcome.OPENED) {
                this.response.close();
            }
            this.responseListener.onResponse(this.response);
        }
        // Clearing the listener keeps onResponse to a single call even if more notifications
        // arrive.
        if (this.finished) {
            this.responseListener = null;
        }
        return this.finished ? BleAction.ActionResult.COMPLETED : BleAction.ActionResult.PARTIAL_RESULT;
    }

    final void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    @Override
    public final double getDelayWeight() {
        Long left = this.remaining;
        if (left == null || left.longValue() == 0) {
            return NOMINAL_RATE;
        }
        double d = this.lastLength;
        Double.isNaN(d);
        return (d * NOMINAL_RATE) / this.total.doubleValue();
    }

    @Override
    public final double getFinalDelayWeight() {
        return NOMINAL_RATE;
    }

    @Override
    public final byte[] getValue() {
        LockDevice lockDevice = this.cipher;
        return lockDevice != null ? lockDevice.encryptKey(this.key) : this.key;
    }
}

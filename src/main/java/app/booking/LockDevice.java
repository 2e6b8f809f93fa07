/*
 * Wraps one scanned lock. It attaches value converters to the lock's characteristics, keeps the
 * challenge bytes the lock supplies, and derives a separate encryption for each purpose from them
 * for the door-opening and firmware-update tasks it starts. subscribeToDevice, reached through
 * resubscribe from the constructor, updateDevice, connect, connectWithCallback and sendCommand,
 * clears keyReady and refreshes lastSeen; the challenge converter later fills sharedKey and sets
 * keyReady again. The encrypt methods block in waitForKey until that flag is set, then hash the
 * shared key together with a purpose label. connectWithCallback and sendCommand hand a task to
 * ScannedDevice.runValueTask and, on its result, vibrate and forward the outcome; the open path
 * also stores and uploads opening reports.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import app.bluetooth.ScannedDevice;
import app.bluetooth.ValueConverter;
import app.bluetooth.action.ActionTask;
import app.bluetooth.action.ResultTask;
import com.tesa.tesalocklibrary.JobReportLockData;
import encoding.HexUtils;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final class LockDevice {

    /**
     * The lock's own service and the characteristics under it; subscribeToDevice attaches
     * converters to the challenge, command, status and response characteristics.
     */
    static final UUID SERVICE_UUID = UUID.fromString("9A0852AC-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID CHALLENGE_UUID = UUID.fromString("9A085658-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID COMMAND_UUID = UUID.fromString("9A085D10-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID NOTIFY_UUID = UUID.fromString("9A085E14-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID STATUS_UUID = UUID.fromString("9A085AD6-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID RESPONSE_UUID = UUID.fromString("9A085F9A-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID OTA_UUID = UUID.fromString("9A08608A-C541-11E7-ABC4-CEC278B6B50A");

    /**
     * Standard Bluetooth Generic Access service and Device Name characteristic; the decoded value
     * fills profileName.
     */
    static final UUID GENERIC_ACCESS_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_NAME_CHARACTERISTIC_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Device Information service and Firmware Revision String characteristic; values
     * passed to this converter's encode become firmwareRevision.
     */
    static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION_CHARACTERISTIC_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    private static final long KEY_WAIT_MS = 30000;
    static final byte SEED_OFFSET = 18;
    /**
     * Filter bytes that LockScanner hands, together with SEED_OFFSET and KEY_PADDING, to the
     * filtered scan; locks matching them end up in its nearby list.
     */
    static final byte[] keyData = new byte[]{17, 7, 10, -75, -74, 120, -62, -50, -60, -85, -25, 17, 65, -59, -84, 82, 8, -102};
    /**
     * Derived from the array length: 18 bytes minus offset 18 gives 0.
     */
    static final byte KEY_PADDING = (byte) (keyData.length - SEED_OFFSET);

    /**
     * Markers that isFduMode and isAppLoader search for, as hex text, in a scan record;
     * LockScanner also uses them as raw-scan filters, and a match routes the device to its
     * presence list.
     */
    static final byte[] fduModeKey = new byte[]{16, 9, 68, 101, 118, 105, 99, 101, 32, 68, 70, 85, 32, 77, 111, 100, 101};
    static final byte[] appLoaderKey = new byte[]{10, 9, 65, 112, 112, 76, 111, 97, 100, 101, 114};

    /**
     * Set once challenge bytes are stored and cleared on every resubscribe, so each encryption
     * waits for a fresh challenge.
     */
    private final AtomicBoolean keyReady = new AtomicBoolean(false);
    /**
     * Twenty-byte buffer that the challenge converter fills and deriveCipher hashes; both lock on
     * the array itself, so a hash never sees a half-copied challenge.
     */
    private final byte[] sharedKey;
    /**
     * Optional hook that receives hex text of challenges read and ciphertexts produced; it is
     * checked for null before every use.
     */
    private ValueListener keyListener;
    /**
     * Name sources for getDisplayName, filled as converter values arrive; each stays null until a
     * value comes in, and goes back to null after a decode error.
     */
    private String profileName = null;
    private String deviceName = null;
    private String firmwareRevision = null;

    private ScannedDevice device;
    /**
     * Refreshed on every subscribe; LockScanner compares it with STALE_MS and moves it forward
     * after connect attempts.
     */
    private Date lastSeen;


    /**
     * Subscribing here registers the converters and sets lastSeen at once, so a newly registered
     * lock passes the staleness check right away.
     */
    LockDevice(ScannedDevice device) {
        this.device = device;

        resubscribe();

        this.sharedKey = new byte[20];
    }

    // The cipher key is MD5(SHA-1(challenge) + type)
    private byte[] deriveCipher(byte[] plain, String type) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The SHA-1 runs over all 20 bytes of sharedKey even when the last challenge was shorter,
        // so an uncopied tail keeps its earlier bytes.
        MessageDigest shaDigest = MessageDigest.getInstance("SHA-1");
        synchronized (sharedKey) {
            shaDigest.update(sharedKey, 0, sharedKey.length);
        }
        byte[] sharedKeyHash = shaDigest.digest();

        // Appends the label bytes to the 20-byte hash. With a 10-character label the MD5 input is
        // 30 bytes, and the 16-byte digest becomes the key passed to HexUtils.aesE.
        byte[] bytes = type.getBytes();
        byte[] bytesToDigest = new byte[sharedKeyHash.length + bytes.length];
        System.arraycopy(sharedKeyHash, 0, bytesToDigest, 0, sharedKeyHash.length);
        System.arraycopy(bytes, 0, bytesToDigest, sharedKeyHash.length, bytes.length);
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(bytesToDigest);

        return HexUtils.aesE(messageDigest.digest(), plain);
    }

    // Waits for the challenge no longer than an action's default timeout; an interrupt ends the wait.
    private void waitForKey() {
        // Polls every 2 ms until keyReady is set or the deadline passes; neither outcome is
        // reported to the caller.
        long deadline = System.currentTimeMillis() + KEY_WAIT_MS;
        while (!keyReady.get() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag before returning so code further up still sees the
                // interruption.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Swaps in a newer scan result for the same lock and registers the converters again, which
     * also refreshes lastSeen and clears keyReady.
     */
    final void updateDevice(ScannedDevice device) {
        this.device = device;
        resubscribe();
    }

    final void connect(Activity activity, final SiteCredentials credentials, MessageHandler callback) throws NotificationSupport.TokenException {
        // Resubscribing clears keyReady, so the task's encryption calls wait for a challenge
        // stored after this point.
        resubscribe();

        connectWithCallback(activity, credentials, callback, null);
    }

    final void connectWithCallback(Activity activity, final SiteCredentials credentials, MessageHandler callback, final ActionTask.StepListener stepListener) throws NotificationSupport.TokenException {
        final OpenDoorTask task = new OpenDoorTask(activity, this, credentials);

        resubscribe();


        // The task runs through the scanned device; the listener receives the task's outcome and
        // its data, cast to SiteOpenResponse.
        device.runValueTask(task, new ResultTask.TypedResultListener() {
            @Override
            public void onResult(ActionTask.ActionOutcome outcome, Object data) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

                SiteOpenResponse response = (SiteOpenResponse) data;
                // A report is saved only when the attempt did not time out and the lock returned a
                // non-empty payload; every stored report, older ones included, is then sent in one
                // request.
                if (response.getOutcome() != OpenDoorTask.Outcome.TIMED_OUT && response.getPayload() != null && response.getPayload().length > 0) {
                    SiteDatabase.insertReport(activity, credentials.getRemoteId(), response);
                    final ArrayList<SiteOpeningReport> reports = SiteDatabase.loadReports(activity);
                    OpeningsRequest openingsReq = new OpeningsRequest(reports);

                    openingsReq.setCallback(new OpeningsRequest.OpeningsCallback() {
                        @Override
                        public void onSuccess() {
                            // Deletes exactly the reports that were loaded and sent, so reports
                            // stored in the meantime stay for a later upload.
                            SiteDatabase.deleteReports(activity, reports);
                        }

                        @Override
                        public void onFailure() {
                            // On failure the reports remain stored, and a background job is
                            // scheduled only on API 21 and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                JobReportLockData.schedule(activity);
                            }
                        }
                    });

                    openingsReq.execute();
                }

                // Any outcome other than OPENED gives two 250 ms pulses 500 ms apart, while an
                // opening gives one. The sleep blocks whichever thread runs this callback.
                if (response.getOutcome() != OpenDoorTask.Outcome.OPENED) {
                    v.vibrate(250);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                v.vibrate(250);

                // Forwards the raw action outcome together with the full response.
                callback.onResult(outcome, response);
            }
        }, stepListener);
    }

    final void sendCommand(Activity activity, String key, FirmwareInfo stackFile, FirmwareInfo appFile, final FirmwareFiles.UpdateListener updateListener, final FirmwareFiles.StateCallback stateCallback) throws NotificationSupport.TokenException {
        resubscribe();
        // key goes straight to FirmwareUpdater; LockScanner passes in the name its own caller
        // supplied.
        FirmwareUpdater updater = new FirmwareUpdater(activity, this, key, stackFile, appFile);

        // Maps updater events onto the caller's listener, which may be null: bootloader progress
        // goes to onProgress, stack progress to onWriteProgress, app progress to onSendProgress,
        // and a stage change through StateMapper to onStateChanged.
        updater.setResultListener(new FirmwareUpdater.UpdateListener() {
            @Override
            public void onBootloaderProgress(int progress, float speed) {
                if (updateListener != null) updateListener.onProgress(progress, speed);
            }

            @Override
            public void onStageChanged(UpdateStage stage) {
                if (updateListener != null)
                    updateListener.onStateChanged(StateMapper.mapState(stage));
            }

            @Override
            public void onNameRead(String name) {
                if (updateListener != null) updateListener.onMessage(name);
            }

            @Override
            public void onStackProgress(int progress, float speed) {
                if (updateListener != null) updateListener.onWriteProgress(progress, speed);
            }

            @Override
            public void onAppProgress(int progress, float speed) {
                if (updateListener != null) updateListener.onSendProgress(progress, speed);
            }
        });

        // updateListener is also given to runValueTask as the step listener.
        device.runValueTask(updater, new ResultTask.TypedResultListener() {
            @Override
            public void onResult(ActionTask.ActionOutcome outcome, Object data) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                LockResult lockResult = (LockResult) data;

                // Same feedback as the open path: a double pulse unless the status is SUCCESS.
                // stateCallback must not be null here.
                if (lockResult.getStatus() != LockResult.Status.SUCCESS) {
                    v.vibrate(250);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                v.vibrate(250);

                stateCallback.onResult(outcome, lockResult);
            }
        }, updateListener);
    }

    final void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    final boolean isFduMode() {
        // Compares hex text of the whole scan record with hex text of the marker, so the marker
        // may sit anywhere in the advertisement.
        String hexString = HexUtils.toHexString(device.getScanRecord());
        return hexString.contains(HexUtils.toHexString(fduModeKey));
    }

    /**
     * Waits for the challenge, derives the ciphertext with the client label, and reports it to
     * keyListener.onWrite.
     */
    final byte[] encryptClient(final byte[] plain) {
        waitForKey();
        final byte[] encrypted;

        byte[] bytes = plain;
        try {
            bytes = deriveCipher(plain, "TESA_CLIENTE");
        } catch (Exception e) {
            e.printStackTrace();
        }

        encrypted = bytes;

        if (keyListener != null) {
            keyListener.onWrite(HexUtils.toHexString(encrypted));
        }

        return encrypted;
    }

    final void subscribeToDevice(ScannedDevice device) {
        this.device = device;
        // Clearing keyReady here makes every later encrypt call wait for the next challenge value.
        keyReady.set(false);
        lastSeen = new Date();

        // The name converters write fields directly and return null from decode, because the value
        // is only kept for getDisplayName.
        this.device.addValueListener(GENERIC_ACCESS_SERVICE_UUID, DEVICE_NAME_CHARACTERISTIC_UUID, new ValueConverter<Object>() {
            @Override
            public void encode(Object value) {
            }

            @Override
            public Object decode(byte[] data) {
                try {
                    // ISO-8859-1 maps every byte to exactly one character, so the result does not
                    // depend on the platform charset.
                    profileName = new String(data, "ISO-8859-1");
                } catch (Exception e) {
                    profileName = null;
                    e.printStackTrace();
                }
                return null;
            }
        });
        this.device.addValueListener(SERVICE_UUID, RESPONSE_UUID, new ValueConverter<Object>() {
            @Override
            public void encode(Object value) {
            }

            @Override
            public Object decode(byte[] data) {
                try {
                    // Trimming removes spaces and control characters at both ends before the name
                    // can be displayed.
                    deviceName = new String(data, "ISO-8859-1").trim();
                } catch (Exception e) {
                    deviceName = null;
                    e.printStackTrace();
                }
                return null;
            }
        });

        // The challenge converter stores incoming bytes in encode and returns the data unchanged
        // from decode.
        this.device.addValueListener(SERVICE_UUID, CHALLENGE_UUID, new ValueConverter<byte[]>() {
            @Override
            public void encode(byte[] value) {
                storeSharedKey(value);
            }

            @Override
            public byte[] decode(byte[] data) {
                return passThrough(data);
            }

            public byte[] passThrough(byte[] data) {
                return data;
            }

            public void storeSharedKey(byte[] data) {
                // Copies at most 20 bytes: a 32-byte challenge fills the buffer and drops 12
                // bytes, while a 16-byte one overwrites only the first 16.
                int size = sharedKey.length < data.length ? sharedKey.length : data.length;
                synchronized (sharedKey) {
                    System.arraycopy(data, 0, sharedKey, 0, size);
                    // The flag is set inside the lock, so a waiting encrypt call cannot hash a
                    // partly copied key.
                    keyReady.set(true);
                }

                if (keyListener != null) {
                    keyListener.onRead(HexUtils.toHexString(data));
                }
            }
        });

        // Command and status values decode to hex text and change nothing on this object.
        this.device.addValueListener(SERVICE_UUID, COMMAND_UUID, new ValueConverter<String>() {
            @Override
            public void encode(String value) {
            }

            @Override
            public String decode(byte[] data) {
                return HexUtils.toHexString(data);
            }
        });

        this.device.addValueListener(SERVICE_UUID, STATUS_UUID, new ValueConverter<String>() {
            @Override
            public void encode(String value) {
            }

            @Override
            public String decode(byte[] data) {
                return HexUtils.toHexString(data);
            }
        });

        this.device.addValueListener(DEVICE_INFO_SERVICE_UUID, FIRMWARE_REVISION_CHARACTERISTIC_UUID, new ValueConverter<String>() {
            @Override
            public void encode(String value) {
                firmwareRevision = value;
            }

            @Override
            public String decode(byte[] data) {
                return HexUtils.toHexString(data);
            }
        });
    }

    /**
     * Same hex-text search as isFduMode, using the app-loader marker.
     */
    final boolean isAppLoader() {
        String hexString = HexUtils.toHexString(device.getScanRecord());
        return hexString.contains(HexUtils.toHexString(appLoaderKey));
    }

    /**
     * Same derivation as encryptKeyAndNotify, but nothing is reported to keyListener.
     */
    final byte[] encryptKey(final byte[] plain) {
        waitForKey();
        byte[] bytes = plain;
        try {
            bytes = deriveCipher(plain, "TESA_CLAVE");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Calls addValueListener again for all six characteristics on the current device and resets
     * keyReady and lastSeen.
     */
    final void resubscribe() {
        subscribeToDevice(device);
    }

    /**
     * Key-label derivation whose ciphertext also goes to keyListener.onNotify.
     */
    final byte[] encryptKeyAndNotify(final byte[] plain) {
        waitForKey();
        final byte[] encrypted;

        byte[] bytes = plain;
        try {
            bytes = deriveCipher(plain, "TESA_CLAVE");
        } catch (Exception e) {
            e.printStackTrace();
        }

        encrypted = bytes;

        if (keyListener != null) {
            keyListener.onNotify(HexUtils.toHexString(encrypted));
        }

        return encrypted;
    }

    /**
     * Derivation with the OTA label; like encryptKeyAndNotify it reports through onNotify, not
     * onWrite.
     */
    final byte[] encryptOta(final byte[] plain) {
        waitForKey();
        final byte[] encrypted;

        byte[] bytes = plain;
        try {
            bytes = deriveCipher(plain, "TESA_OTA");
        } catch (Exception e) {
            e.printStackTrace();
        }

        encrypted = bytes;

        if (keyListener != null) {
            keyListener.onNotify(HexUtils.toHexString(encrypted));
        }

        return encrypted;
    }

    final String getFirmwareRevision() {
        return this.firmwareRevision;
    }

    final String getAddress() {
        // getAddress and getRssi read the current ScannedDevice on every call, so they follow each
        // updateDevice.
        return device.getBluetoothDevice().getAddress();
    }

    final int getRssi() {
        return this.device.getRssi();
    }

    final ScannedDevice getDevice() {
        return device;
    }

    final Date getLastSeen() {
        return lastSeen;
    }

    /**
     * Prefers the name read from the response characteristic, then the Generic Access name, then
     * the name from the scan.
     */
    final String getDisplayName() {
        String name;
        if (deviceName != null) {
            name = deviceName;
        } else if (profileName != null) {
            name = profileName;
        } else {
            name = getDevice().getName();
        }

        return name.trim();
    }

    @Override
    public final String toString() {
        return "TESA_Lock{" +
                "device=" + this.device.getName() + "}";
    }

    /**
     * Receives hex text: onRead for stored challenges, onWrite for client ciphertexts, and
     * onNotify for key and OTA ciphertexts.
     */
    interface ValueListener {
        void onWrite(String hexString);

        void onRead(String hexString);

        void onNotify(String hexString);
    }
}

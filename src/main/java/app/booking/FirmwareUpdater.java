/*
 * Builds the ordered list of BLE actions for a lock firmware update and collects its outcome.
 * Unless the cipher reports isFduMode or isAppLoader, a first connection reads the firmware
 * revision and names, then writes an id and the OTA key; after it come a bootloader transfer for
 * .gbl files, an optional stack transfer, the app transfer, and a reconnection that reads the
 * revision again. Callbacks from the read, key and transfer actions write the shared status,
 * errorCode, versionInfo, appVersion and name fields, and may mark later actions in the same list
 * skipped. buildResult packs those fields into a LockResult once the actions have run.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;

import app.bluetooth.ScannedDevice;
import app.bluetooth.action.ActionTask;
import app.bluetooth.action.BleAction;
import app.bluetooth.action.ConnectTask;
import app.bluetooth.action.DelayTask;
import app.bluetooth.action.DisconnectTask;
import app.bluetooth.action.EnableNotificationsTask;
import app.bluetooth.action.MtuRequestTask;
import app.bluetooth.action.ReadAllTask;
import app.bluetooth.action.WaitTask;
import app.bluetooth.action.WriteCharacteristicTask;
import encoding.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

class FirmwareUpdater extends StepBuilder {
    /**
     * Compared against the firmware revision read as hex text and parsed as a decimal number, so
     * bytes 05 20 give "0520" and then 520, which meets this bound.
     */
    private static final int MIN_VERSION = 520;
    /**
     * Map each firmware type to the stage reported when its transfer starts and when its final
     * command finishes.
     */
    private static final HashMap<FirmwareType, UpdateListener.UpdateStage> SENDING_STAGES;
    private static final HashMap<FirmwareType, UpdateListener.UpdateStage> WRITING_STAGES;
    private UpdateListener listener;
    /**
     * Stays null unless a callback sets it; buildResult then builds a LockResult without an error
     * code.
     */
    private LockResult.Status errorCode = null;
    private String versionInfo = "";
    private String appVersion = "";
    /**
     * Starts as TIMED_OUT, so that is the outcome reported if no callback ever sets one.
     */
    private ActionTask.ActionOutcome status = ActionTask.ActionOutcome.TIMED_OUT;
    private final Context context;
    private String deviceName = "";
    /**
     * Read from the lock service's response characteristic; when non-null it wins over deviceName
     * in the result.
     */
    private String name = null;
    private final String fileData;
    private final String appFileName;
    private final String stackFileName;
    private final String keyHex;
    private final byte[] key;
    private final String dataDir;
    private final boolean gbl;

    public interface UpdateListener {

        /**
         * The codes do not follow declaration order: the bootloader stages carry 6 and 7 though
         * declared before the stack stages with 2 and 3, so use getCode rather than the ordinal.
         */
        public enum UpdateStage {
            CONNECTING(0),
            AUTHENTICATING(1),
            SENDING_BOOTLOADER_FILE(6),
            WRITING_BOOTLOADER_FILE(7),
            SENDING_STACK_FILE(2),
            WRITING_STACK_FILE(3),
            SENDING_APP_FILE(4),
            WRITING_APP_FILE(5);
            
            private final int code;

            UpdateStage(int code) {
                this.code = code;
            }

            public final int getCode() {
                return this.code;
            }
        }

        void onAppProgress(int progress, float speed);

        void onBootloaderProgress(int progress, float speed);

        void onNameRead(String name);

        void onStackProgress(int progress, float speed);

        void onStageChanged(UpdateStage updateStage);
    }

    enum FirmwareType {
        BOOTLOADER,
        STACK,
        APP
    }

    static {
        SENDING_STAGES = new HashMap<>();
        SENDING_STAGES.put(FirmwareType.BOOTLOADER, UpdateListener.UpdateStage.SENDING_BOOTLOADER_FILE);
        SENDING_STAGES.put(FirmwareType.STACK, UpdateListener.UpdateStage.SENDING_STACK_FILE);
        SENDING_STAGES.put(FirmwareType.APP, UpdateListener.UpdateStage.SENDING_APP_FILE);
        WRITING_STAGES = new HashMap<>();
        WRITING_STAGES.put(FirmwareType.BOOTLOADER, UpdateListener.UpdateStage.WRITING_BOOTLOADER_FILE);
        WRITING_STAGES.put(FirmwareType.STACK, UpdateListener.UpdateStage.WRITING_STACK_FILE);
        WRITING_STAGES.put(FirmwareType.APP, UpdateListener.UpdateStage.WRITING_APP_FILE);
    }

    /**
     * appFile must not be null, as its path, version and name are read here, while stackFile may
     * be, which leaves out the stack transfer.
     */
    FirmwareUpdater(Activity context, LockDevice cipher, String key, FirmwareInfo stackFile, FirmwareInfo appFile) throws NotificationSupport.TokenException {
        super(context, cipher, 8000L, 8000L);
        this.stackFileName = stackFile != null ? stackFile.getPath() : null;
        this.appFileName = appFile.getPath();
        // Arrays.copyOf pads a shorter key with zeros or cuts a longer one, so the key passed to
        // WriteIdCommand is always 32 bytes.
        this.key = Arrays.copyOf(NotificationSupport.getKey(context), 32);
        this.keyHex = key;
        // The app file's version string goes to WriteOtaKeyCommand, which compares it with the
        // lock's firmware revision.
        this.fileData = appFile.getVersion();
        this.context = context;
        this.dataDir = context.getApplicationInfo().dataDir;
        // Case-insensitive suffix check; a .gbl app file turns on the bootloader transfer and the
        // gbl branch of the version check.
        this.gbl = appFile.getName().toLowerCase().endsWith(".gbl");
    }

    private ArrayList<BleAction> buildBootloaderSteps(ScannedDevice scannedDevice, byte[] data, FileChunkSender2.ProgressListener progressListener) {
        return buildSteps(FirmwareType.BOOTLOADER, scannedDevice, null, data, progressListener);
    }

    private ArrayList<BleAction> buildFileSteps(FirmwareType type, ScannedDevice scannedDevice, String filePath, FileChunkSender2.ProgressListener progressListener) {
        return buildSteps(type, scannedDevice, filePath, null, progressListener);
    }

    /**
     * Each transfer runs over its own connection: connect, request an MTU of 512, send the
     * payload-zero command, stream the chunks, send the payload-three command, disconnect and
     * wait. With an MTU of 512 in effect, each chunk carries 508 bytes.
     */
    private ArrayList<BleAction> buildSteps(final FirmwareType firmwareType, ScannedDevice scannedDevice, String filePath, byte[] data, final FileChunkSender2.ProgressListener progressListener) {
        ArrayList<BleAction> actions = new ArrayList<>();
        actions.add(new ConnectTask(this.context, scannedDevice, 12000L, true));
        actions.add(new MtuRequestTask(scannedDevice, 512));
        actions.add(DeviceCommand.newPayloadZero(scannedDevice));
        FileChunkSender2 fileSender = filePath != null ? new FileChunkSender2(scannedDevice, filePath) : new FileChunkSender2(scannedDevice, data);
        // A one-element array lets the anonymous listener change a flag captured from this method;
        // it makes the block below run on the first progress call only, and only once a listener
        // is set.
        final boolean[] errorOccured = {false};
        fileSender.setProgressListener(new FileChunkSender2.ProgressListener() {
            @Override
            public void onProgress(int progress, float speed) {
                if (FirmwareUpdater.this.listener != null && !errorOccured[0]) {
                    // With a listener set, the fail state is recorded as soon as chunks start
                    // moving and is replaced only by the final command of the APP transfer, so a
                    // transfer cut off midway reports this error.
                    FirmwareUpdater.this.errorCode = LockResult.Status.COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN;
                    FirmwareUpdater.this.status = ActionTask.ActionOutcome.FAILED;
                    errorOccured[0] = true;
                    FirmwareUpdater.this.listener.onStageChanged(FirmwareUpdater.SENDING_STAGES.get(firmwareType));
                }
                if (progressListener != null) {
                    progressListener.onProgress(progress, speed);
                }
            }
        });
        actions.add(fileSender);
        DeviceCommand finalCommand = DeviceCommand.newPayloadThree(scannedDevice);
        finalCommand.setCallback(new DeviceCommand.CommandCallback() {
            @Override
            public void onFinished() {
                // Only the APP transfer's final command records success; the bootloader and stack
                // ones keep the failure, so success means the last transfer in the list has
                // finished.
                if (!firmwareType.equals(FirmwareType.APP)) {
                    FirmwareUpdater.this.errorCode = LockResult.Status.COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN;
                    FirmwareUpdater.this.status = ActionTask.ActionOutcome.FAILED;
                } else {
                    FirmwareUpdater.this.errorCode = LockResult.Status.SUCCESS;
                    FirmwareUpdater.this.status = ActionTask.ActionOutcome.COMPLETED;
                }
                if (FirmwareUpdater.this.listener != null) {
                    FirmwareUpdater.this.listener.onStageChanged(FirmwareUpdater.WRITING_STAGES.get(firmwareType));
                }
            }
        });
        actions.add(finalCommand);
        actions.add(new DisconnectTask(scannedDevice));
        actions.add(new WaitTask(scannedDevice, 40.0f, 8000L));
        return actions;
    }

    @Override
    protected List<BleAction> buildSteps(LockDevice cipher) {
        final ArrayList<BleAction> actions = new ArrayList<>();
        UpdateListener updateListener = this.listener;
        if (updateListener != null) {
            // Only a listener set before the actions are built sees CONNECTING; later callbacks
            // read the field each time they fire.
            updateListener.onStageChanged(UpdateListener.UpdateStage.CONNECTING);
        }
        // Characteristics read by both ReadAllTask instances: the firmware revision, the device
        // name and the lock service's response value.
        HashMap<UUID, List<UUID>> characteristicMap = new HashMap<>();
        ArrayList deviceInfoCharacteristics = new ArrayList();
        deviceInfoCharacteristics.add(LockDevice.FIRMWARE_REVISION_CHARACTERISTIC_UUID);
        characteristicMap.put(LockDevice.DEVICE_INFO_SERVICE_UUID, deviceInfoCharacteristics);
        ArrayList genericAccess = new ArrayList();
        genericAccess.add(LockDevice.DEVICE_NAME_CHARACTERISTIC_UUID);
        characteristicMap.put(LockDevice.GENERIC_ACCESS_SERVICE_UUID, genericAccess);
        ArrayList lsCharacteristics = new ArrayList();
        lsCharacteristics.add(LockDevice.RESPONSE_UUID);
        characteristicMap.put(LockDevice.SERVICE_UUID, lsCharacteristics);
        // In these modes the first connection, with its reads, id write and key write, is left out
        // and versionInfo gets a fixed text.
        if (cipher.isFduMode() || cipher.isAppLoader()) {
            this.versionInfo = "UNKNOWN (STACK)";
        } else {
            actions.add(new ConnectTask(this.context, cipher.getDevice(), 12000L, true));
            // Created before the read task so the read callback can mark it skipped; it is added
            // to the list only after the id write.
            final WriteOtaKeyCommand writeOtaCommand = new WriteOtaKeyCommand(cipher, HexUtils.hexToBytes(this.keyHex), this.fileData);
            ReadAllTask readInfoTask = new ReadAllTask(cipher.getDevice(), characteristicMap);
            readInfoTask.setListener(new ReadAllTask.ValueListener() {
                @Override
                public void onValueRead(UUID service, UUID characteristic, byte[] value) {
                    if (service.equals(LockDevice.DEVICE_INFO_SERVICE_UUID) && characteristic.equals(LockDevice.FIRMWARE_REVISION_CHARACTERISTIC_UUID)) {
                        FirmwareUpdater.this.versionInfo = HexUtils.toHexString(value);
                        // This one revision value is reported as "0510" in its place.
                        if (FirmwareUpdater.this.versionInfo.equals("8900")) {
                            FirmwareUpdater.this.versionInfo = "0510";
                        }
                        if (FirmwareUpdater.this.listener != null) {
                            FirmwareUpdater.this.listener.onStageChanged(UpdateListener.UpdateStage.AUTHENTICATING);
                        }
                        try {
                            int version = Integer.parseInt(FirmwareUpdater.this.versionInfo);
                            if (FirmwareUpdater.this.gbl) {
                                if (version >= MIN_VERSION) {
                                    // Skip the actions of the second connection (the bootloader transfer).
                                    boolean connected = false;
                                    // Walks the list counting ConnectTasks; connected turns false
                                    // at a DisconnectTask, so the next ConnectTask raises the
                                    // count. With connectCount == 2, everything from the second
                                    // ConnectTask through its DisconnectTask, WaitTask and the
                                    // DelayTask after it is skipped, and skipping stops when the
                                    // third ConnectTask raises the count to 3.
                                    int connectCount = 0;
                                    for (int index = 0; index < actions.size(); index++) {
                                        if (!connected) {
                                            if (actions.get(index) instanceof ConnectTask) {
                                                connectCount++;
                                                connected = true;
                                            }
                                        } else if (actions.get(index) instanceof DisconnectTask) {
                                            connected = false;
                                        }
                                        if (connectCount == 2) {
                                            actions.get(index).setSkipped(true);
                                        }
                                    }
                                }
                            } else if (version >= MIN_VERSION) {
                                // Skip the key write and every action from the second connection on.
                                writeOtaCommand.setSkipped(true);
                                boolean connected = false;
                                // Same walk, but with connectCount >= 2, so every action from the
                                // second ConnectTask to the end, the final reconnect included, is
                                // skipped and the run ends with INVALID_UPDATE_FORMAT.
                                int connectCount = 0;
                                for (int index = 0; index < actions.size(); index++) {
                                    if (!connected) {
                                        if (actions.get(index) instanceof ConnectTask) {
                                            connectCount++;
                                            connected = true;
                                        }
                                    } else if (actions.get(index) instanceof DisconnectTask) {
                                        connected = false;
                                    }
                                    if (connectCount >= 2) {
                                        actions.get(index).setSkipped(true);
                                    }
                                }
                                FirmwareUpdater.this.status = ActionTask.ActionOutcome.FAILED;
                                FirmwareUpdater.this.errorCode = LockResult.Status.INVALID_UPDATE_FORMAT;
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (service.equals(LockDevice.GENERIC_ACCESS_SERVICE_UUID) && characteristic.equals(LockDevice.DEVICE_NAME_CHARACTERISTIC_UUID)) {
                        try {
                            FirmwareUpdater.this.deviceName = new String(value, "ISO-8859-1").trim();
                            // An empty device name is not passed on, while the response-value name
                            // below is passed on even when empty.
                            if (FirmwareUpdater.this.listener != null && FirmwareUpdater.this.deviceName != null && FirmwareUpdater.this.deviceName.length() > 0) {
                                FirmwareUpdater.this.listener.onNameRead(FirmwareUpdater.this.deviceName);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            FirmwareUpdater.this.deviceName = "";
                        }
                    }
                    if (service.equals(LockDevice.SERVICE_UUID) && characteristic.equals(LockDevice.RESPONSE_UUID)) {
                        try {
                            FirmwareUpdater.this.name = new String(value, "ISO-8859-1").trim();
                            if (FirmwareUpdater.this.listener != null) {
                                FirmwareUpdater.this.listener.onNameRead(FirmwareUpdater.this.name);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            FirmwareUpdater.this.name = null;
                        }
                    }
                }
            });
            actions.add(readInfoTask);
            actions.add(new EnableNotificationsTask(cipher.getDevice()));
            actions.add(new WriteIdCommand(cipher, this.key));
            final DeviceCommand zeroCommand = DeviceCommand.newPayloadZero(cipher.getDevice());
            // Set enabled when built; the OTA key write's listener disables it once the key is
            // written, so it stays active only if that write does not happen, as when the version
            // check skips it.
            zeroCommand.setDisabled(false);
            writeOtaCommand.setWriteListener(new WriteCharacteristicTask.WriteListener() {
                @Override
                public void onWritten() {
                    zeroCommand.setDisabled(true);
                }
            });
            writeOtaCommand.setResultListener(new WriteOtaKeyCommand.KeyResultListener() {
                @Override
                public void onKeyResult(WriteOtaKeyCommand.KeyResultListener.KeyResult keyResult) {
                    // Any key result, SUCCESS included, sets FAILED, and SUCCESS maps to the
                    // generic FAILED code; only the APP transfer's final command later sets
                    // success.
                    FirmwareUpdater.this.status = ActionTask.ActionOutcome.FAILED;
                    if (keyResult == WriteOtaKeyCommand.KeyResultListener.KeyResult.INVALID_VERSION) {
                        FirmwareUpdater.this.errorCode = LockResult.Status.INVALID_VERSION_FILE;
                    } else if (keyResult == WriteOtaKeyCommand.KeyResultListener.KeyResult.AUTHENTICATION_FAILED) {
                        FirmwareUpdater.this.errorCode = LockResult.Status.AUTHENTICATION_FAILED;
                    } else {
                        FirmwareUpdater.this.errorCode = LockResult.Status.FAILED;
                    }
                }
            });
            actions.add(writeOtaCommand);
            actions.add(zeroCommand);
        }
        // In fdu or app-loader mode the list begins here with a disconnect and wait, since the
        // first connection was left out.
        actions.add(new DisconnectTask(cipher.getDevice()));
        actions.add(new WaitTask(cipher.getDevice(), 40.0f, 8000L));
        try {
            // The bootloader asset is sent only for a .gbl app file on a lock not in app-loader
            // mode; if it cannot be read, the error is printed and the transfer is left out.
            if (this.gbl && !cipher.isAppLoader()) {
                InputStream inputStream = this.context.getAssets().open("NewBootloaderSetter.ebl");
                byte[] data = new byte[inputStream.available()];
                inputStream.read(data);
                inputStream.close();
                actions.addAll(buildBootloaderSteps(cipher.getDevice(), data, new FileChunkSender2.ProgressListener() {
                    @Override
                    public void onProgress(int progress, float speed) {
                        if (FirmwareUpdater.this.listener != null) {
                            FirmwareUpdater.this.listener.onBootloaderProgress(progress, speed);
                        }
                    }
                }));
                actions.add(new DelayTask(cipher.getDevice(), 50.0f, 8000L));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.stackFileName != null) {
            actions.addAll(buildFileSteps(FirmwareType.STACK, cipher.getDevice(), this.stackFileName, new FileChunkSender2.ProgressListener() {
                @Override
                public void onProgress(int progress, float speed) {
                    if (FirmwareUpdater.this.listener != null) {
                        FirmwareUpdater.this.listener.onStackProgress(progress, speed);
                    }
                }
            }));
            actions.add(new DelayTask(cipher.getDevice(), 40.0f, 5000L));
        }
        actions.addAll(buildFileSteps(FirmwareType.APP, cipher.getDevice(), this.appFileName, new FileChunkSender2.ProgressListener() {
            @Override
            public void onProgress(int progress, float speed) {
                if (FirmwareUpdater.this.listener != null) {
                    FirmwareUpdater.this.listener.onAppProgress(progress, speed);
                }
            }
        }));
        actions.add(new DelayTask(cipher.getDevice(), 40.0f, 2000L));
        // Reconnects after the app transfer and reads the same characteristics again; the revision
        // read now goes to appVersion, leaving versionInfo as read before the update.
        actions.add(new ConnectTask(this.context, cipher.getDevice(), 12000L, true));
        ReadAllTask readInfoTask2 = new ReadAllTask(cipher.getDevice(), characteristicMap);
        readInfoTask2.setListener(new ReadAllTask.ValueListener() {
            @Override
            public void onValueRead(UUID service, UUID characteristic, byte[] value) {
                if (service.equals(LockDevice.DEVICE_INFO_SERVICE_UUID) && characteristic.equals(LockDevice.FIRMWARE_REVISION_CHARACTERISTIC_UUID)) {
                    FirmwareUpdater.this.appVersion = HexUtils.toHexString(value);
                }
                if (service.equals(LockDevice.GENERIC_ACCESS_SERVICE_UUID) && characteristic.equals(LockDevice.DEVICE_NAME_CHARACTERISTIC_UUID)) {
                    try {
                        // Unlike the first read, this one does not call onNameRead for the device
                        // name.
                        FirmwareUpdater.this.deviceName = new String(value, "ISO-8859-1").trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        FirmwareUpdater.this.deviceName = "";
                    }
                }
                if (service.equals(LockDevice.SERVICE_UUID) && characteristic.equals(LockDevice.RESPONSE_UUID)) {
                    try {
                        FirmwareUpdater.this.name = new String(value, "ISO-8859-1").trim();
                        if (FirmwareUpdater.this.listener != null) {
                            FirmwareUpdater.this.listener.onNameRead(FirmwareUpdater.this.name);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        FirmwareUpdater.this.name = null;
                    }
                }
            }
        });
        actions.add(readInfoTask2);
        actions.add(new DisconnectTask(cipher.getDevice()));
        return actions;
    }

    @Override
    public Object computeResult() {
        return buildResult();
    }

    /**
     * Must be called before createActions for the CONNECTING stage to be reported.
     */
    void setResultListener(UpdateListener firmwareUpdaterResult) {
        this.listener = firmwareUpdaterResult;
    }

    /**
     * The name from the response characteristic is used when non-null, else deviceName; errorCode
     * picks which LockResult constructor is used.
     */
    public LockResult buildResult() {
        LockResult result;
        if (this.errorCode == null) {
            result = new LockResult(this.status, this.name == null ? this.deviceName : this.name, this.versionInfo, this.appVersion);
        } else {
            result = new LockResult(this.status, this.errorCode, this.name == null ? this.deviceName : this.name, this.versionInfo, this.appVersion);
        }
        return result;
    }
}

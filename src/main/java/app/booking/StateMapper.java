/*
 * Translates the firmware updater's UpdateStage values into FirmwareFiles listener UpdateState
 * values through a lookup table filled once in the static initializer and only read afterwards.
 * Each of the eight mapped stages has a same-named state.
 */
package app.booking;

import java.util.HashMap;

abstract class StateMapper {
    private static final HashMap<FirmwareUpdater.UpdateListener.UpdateStage, FirmwareFiles.UpdateListener.UpdateState> STATE_MAP = new HashMap<>();

    static {
        STATE_MAP.put(FirmwareUpdater.UpdateListener.UpdateStage.CONNECTING, FirmwareFiles.UpdateListener.UpdateState.CONNECTING);
        STATE_MAP.put(FirmwareUpdater.UpdateListener.UpdateStage.AUTHENTICATING, FirmwareFiles.UpdateListener.UpdateState.AUTHENTICATING);
        STATE_MAP.put(FirmwareUpdater.UpdateListener.UpdateStage.SENDING_BOOTLOADER_FILE, FirmwareFiles.UpdateListener.UpdateState.SENDING_BOOTLOADER_FILE);
        STATE_MAP.put(FirmwareUpdater.UpdateListener.UpdateStage.WRITING_BOOTLOADER_FILE, FirmwareFiles.UpdateListener.UpdateState.WRITING_BOOTLOADER_FILE);
        STATE_MAP.put(FirmwareUpdater.UpdateListener.UpdateStage.SENDING_STACK_FILE, FirmwareFiles.UpdateListener.UpdateState.SENDING_STACK_FILE);
        STATE_MAP.put(FirmwareUpdater.UpdateListener.UpdateStage.WRITING_STACK_FILE, FirmwareFiles.UpdateListener.UpdateState.WRITING_STACK_FILE);
        STATE_MAP.put(FirmwareUpdater.UpdateListener.UpdateStage.SENDING_APP_FILE, FirmwareFiles.UpdateListener.UpdateState.SENDING_APP_FILE);
        STATE_MAP.put(FirmwareUpdater.UpdateListener.UpdateStage.WRITING_APP_FILE, FirmwareFiles.UpdateListener.UpdateState.WRITING_APP_FILE);
    }

    static FirmwareFiles.UpdateListener.UpdateState mapState(FirmwareUpdater.UpdateListener.UpdateStage stage) {
        // Any stage not in the table, including null, yields UNKNOWN_STATE instead of null; a new
        // UpdateStage constant needs its own put above, or it reports as unknown.
        if (STATE_MAP.containsKey(stage)) {
            return STATE_MAP.get(stage);
        }
        return FirmwareFiles.UpdateListener.UpdateState.UNKNOWN_STATE;
    }
}

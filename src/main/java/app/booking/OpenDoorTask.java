/*
 * Builds the BLE steps for one open and keeps the lock's answer. The steps share state through
 * listeners: the info read passes the firmware revision into the key command, and the key
 * command's answer lands in response, which computeResult turns into the task's result. The client
 * key is fixed when the task is built.
 */
package app.booking;

import android.app.Activity;

import app.bluetooth.action.BleAction;
import app.bluetooth.action.EnableNotificationsTask;
import app.bluetooth.action.ReadAllTask;
import encoding.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Opens a door: reads the lock's info and challenge, enables notifications, writes the client id,
 * sends the site's cross-script data when it has any, then writes the site key. The result is the
 * lock's answer, or a TIMED_OUT response when none came.
 */
final class OpenDoorTask extends StepBuilder {
    /**
     * Each ResponseCode maps to one of these; TIMED_OUT only comes from a response with no reply.
     */
    public enum Outcome {
        OPENED, FAILED, BUSY, TIMED_OUT
    }

    private final SiteCredentials credentials;
    private final byte[] clientKey;
    /**
     * Stays null until the key command reports an answer.
     */
    private SiteOpenResponse response = null;

    OpenDoorTask(Activity activity, LockDevice cipher, SiteCredentials credentials) throws NotificationSupport.TokenException {
        super(activity, cipher, 8000L, 8000L);
        this.credentials = credentials;
        // Throws TokenException when no token is stored, so no task can exist before the device is
        // registered.
        this.clientKey = NotificationSupport.getKey(activity);
    }

    @Override
    protected List<BleAction> buildSteps(LockDevice lockDevice) {
        // Maps each service to the characteristics read from it: the firmware revision, the device
        // name, and the lock's response and challenge.
        HashMap<UUID, List<UUID>> info = new HashMap<>();
        info.put(LockDevice.DEVICE_INFO_SERVICE_UUID, new ArrayList<>(Arrays.asList(LockDevice.FIRMWARE_REVISION_CHARACTERISTIC_UUID)));
        info.put(LockDevice.GENERIC_ACCESS_SERVICE_UUID, new ArrayList<>(Arrays.asList(LockDevice.DEVICE_NAME_CHARACTERISTIC_UUID)));
        info.put(LockDevice.SERVICE_UUID, new ArrayList<>(Arrays.asList(LockDevice.RESPONSE_UUID, LockDevice.CHALLENGE_UUID)));

        final WriteKeyCommand writeKeyCommand = new WriteKeyCommand(lockDevice, credentials);
        writeKeyCommand.setResponseListener(new WriteKeyCommand.ResponseListener() {
            @Override
            public void onResponse(SiteOpenResponse siteOpenResponse) {
                response = siteOpenResponse;
            }
        });
        ReadAllTask readInfoTask = new ReadAllTask(lockDevice.getDevice(), info);
        readInfoTask.setListener(new ReadAllTask.ValueListener() {
            @Override
            public void onValueRead(UUID service, UUID characteristic, byte[] value) {
                // The firmware revision decides how the lock's answer is read.
                if (characteristic.equals(LockDevice.FIRMWARE_REVISION_CHARACTERISTIC_UUID)) {
                    writeKeyCommand.setVersion(HexUtils.toHexString(value));
                }
            }
        });

        // readInfoTask comes first, ahead of writeKeyCommand, whose version it sets through the
        // listener.
        List<BleAction> actions = new ArrayList<>();
        actions.add(readInfoTask);
        actions.add(new EnableNotificationsTask(lockDevice.getDevice()));
        actions.add(new WriteIdCommand(lockDevice, clientKey));
        // Only a null data array skips the chunk step; an empty array still adds a sender.
        if (credentials.getData() != null) {
            actions.add(new FileChunkSender(lockDevice, credentials));
        }
        actions.add(writeKeyCommand);
        return actions;
    }

    @Override
    public Object computeResult() {
        // With no answer, parse(null) gives a response whose outcome is TIMED_OUT.
        return response != null ? response : SiteOpenResponse.parse(null);
    }
}

/*
 * Writes every descriptor of the selected characteristics and then subscribes to each one, in a
 * single walk over the device's map of services to characteristic wrappers. A null filter selects
 * every characteristic; otherwise a characteristic is handled only if its UUID is listed under its
 * own service UUID. Progress counts all characteristics, handled or skipped, so a full walk always
 * ends at 100.
 */
package app.bluetooth.action;

import app.bluetooth.GattCharacteristicWrapper;
import app.bluetooth.ScannedDevice;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class EnableNotificationsTask extends BleAction {

    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
    private static final long TIMEOUT_SECONDS = 4;
    private static final float WEIGHT = 20;

    /**
     * Service UUID to characteristic UUIDs; the three-argument constructor builds a one-entry map.
     */
    private final HashMap<UUID, List<UUID>> filter;
    private float progress;

    public EnableNotificationsTask(final ScannedDevice gatt) {
        super(gatt, WEIGHT);
        this.filter = null;
    }

    public EnableNotificationsTask(final ScannedDevice gatt, final HashMap<UUID, List<UUID>> filter) {
        super(gatt, WEIGHT);
        this.filter = filter;
    }

    public EnableNotificationsTask(final ScannedDevice gatt, final UUID service, final UUID characteristic) {
        super(gatt, WEIGHT);
        filter = new HashMap<UUID, List<UUID>>();
        final ArrayList<UUID> uuids = new ArrayList<UUID>();
        uuids.add(characteristic);
        filter.put(service, uuids);
    }

    /**
     * Keeps a running total out of WEIGHT and reports it as a rounded percentage. It is capped at
     * WEIGHT because float shares may sum just above it.
     */
    private void addProgress(final float p) {
        progress += p;
        if (progress > WEIGHT) progress = WEIGHT;
        reportProgress(Math.round((progress / WEIGHT) * 100f));
    }

    @Override
    public ActionResult perform() {
        // An empty map skips both loops, so there is no division and perform returns COMPLETED at
        // once.
        final int serviceNumber = device.getCharacteristics().size();
        progress = 0;
        for (final Map.Entry<UUID, HashMap<UUID, GattCharacteristicWrapper>> serviceHashMapEntry : device.getCharacteristics().entrySet()) {
            final UUID serviceUuid = serviceHashMapEntry.getKey();
            final HashMap<UUID, GattCharacteristicWrapper> characteristicHashMap = serviceHashMapEntry.getValue();
            final int characteristicNumber = characteristicHashMap.size();
            for (final Map.Entry<UUID, GattCharacteristicWrapper> characteristicEntry : characteristicHashMap.entrySet()) {
                final UUID characteristicUuid = characteristicEntry.getKey();
                final boolean enabled = filter == null || (filter.containsKey(serviceUuid) && filter.get(serviceUuid).contains(characteristicUuid));
                if (enabled) {
                    final GattCharacteristicWrapper characteristicWrapper = characteristicEntry.getValue();
                    // Set descriptors
                    for (BluetoothGattDescriptor descriptor :
                            characteristicWrapper.getCharacteristic().getDescriptors()) {
                        device.writeDescriptor(serviceUuid, characteristicWrapper, descriptor);
                    }
                    // Enable notifications
                    device.subscribe(serviceUuid, characteristicWrapper);
                }
                // Each service's share is WEIGHT divided by the service count, spread over its
                // characteristics. Example: one service with 5 characteristics adds 4 per step, so
                // each step reports 20, 40, 60, 80 and then 100.
                addProgress(WEIGHT / characteristicNumber / serviceNumber);
            }
        }
        return ActionResult.COMPLETED;
    }
}

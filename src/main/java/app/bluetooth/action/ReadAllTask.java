/*
 * Reads the selected characteristics of a device in one walk over its service map, writing each
 * characteristic's descriptors first. A read is issued only when the wrapper's flags have bit 0
 * set, and each value read goes to an optional ValueListener. The filter that selects
 * characteristics is also merged into the dependencies reported to the base class, so the queue
 * knows which characteristics this action needs.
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

public class ReadAllTask extends BleAction {

    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
    private static final long TIMEOUT_SECONDS = 4;
    private static final float READ_WEIGHT = 40;

    private final HashMap<UUID, List<UUID>> filter;
    /**
     * Optional; when it is null, values are read without being reported.
     */
    private ValueListener listener;
    private float progress;

    /**
     * Called once for each characteristic read, with its service UUID, its characteristic UUID and
     * its current value.
     */
    public interface ValueListener {
        void onValueRead(UUID service, UUID characteristicUuid, final byte[] value);
    }

    public ReadAllTask(final ScannedDevice gatt) {
        super(gatt, READ_WEIGHT);
        this.filter = null;
    }

    public ReadAllTask(final ScannedDevice gatt, final HashMap<UUID, List<UUID>> filter) {
        super(gatt, READ_WEIGHT);
        this.filter = filter;
    }

    public ReadAllTask(final ScannedDevice gatt, final UUID service, final UUID characteristic) {
        super(gatt, READ_WEIGHT);
        filter = new HashMap<UUID, List<UUID>>();
        final ArrayList<UUID> uuids = new ArrayList<UUID>();
        uuids.add(characteristic);
        filter.put(service, uuids);
    }

    /**
     * Reports progress as a rounded percentage of READ_WEIGHT, capped so float sums cannot go past
     * 100.
     */
    private void addProgress(final float p) {
        progress += p;
        if (progress > READ_WEIGHT) progress = READ_WEIGHT;
        reportProgress(Math.round((progress / READ_WEIGHT) * 100f));
    }

    @Override
    public ActionResult perform() {
        final int serviceNumber = device.getCharacteristics().size();
        progress = 0;
        for (final Map.Entry<UUID, HashMap<UUID, GattCharacteristicWrapper>> serviceHashMapEntry : device.getCharacteristics().entrySet()) {
            final UUID serviceUuid = serviceHashMapEntry.getKey();
            final HashMap<UUID, GattCharacteristicWrapper> characteristicHashMap = serviceHashMapEntry.getValue();
            final int characteristicNumber = characteristicHashMap.size();
            for (final Map.Entry<UUID, GattCharacteristicWrapper> characteristicEntry : characteristicHashMap.entrySet()) {
                final UUID characteristicUuid = characteristicEntry.getKey();
                final GattCharacteristicWrapper characteristicWrapper = characteristicEntry.getValue();
                // Null filter selects everything; otherwise the characteristic must be listed
                // under this exact service.
                final boolean enabled = filter == null || (filter.containsKey(serviceUuid) && filter.get(serviceUuid).contains(characteristicUuid));
                if (enabled) {
                    // Set descriptors
                    for (BluetoothGattDescriptor descriptor :
                            characteristicWrapper.getCharacteristic().getDescriptors()) {
                        device.writeDescriptor(serviceUuid, characteristicWrapper, descriptor);
                    }
                    // Read characteristics
                    if ((characteristicWrapper.getFlags() & 1) != 0) {
                        device.readCharacteristic(serviceUuid, characteristicWrapper);
                        if (listener != null) {
                            // Passes the characteristic's value as it stands once
                            // readCharacteristic has returned.
                            listener.onValueRead(serviceUuid, characteristicWrapper.getUuid(), characteristicWrapper.getCharacteristic().getValue());
                        }
                    }
                }
                // Example: one service with 8 characteristics adds 40 / 8 / 1 = 5 per step, so
                // each step raises the report by 12.5 before rounding.
                addProgress(READ_WEIGHT / characteristicNumber / serviceNumber);
            }
        }
        return ActionResult.COMPLETED;
    }

    /**
     * Must be set before perform for values to be reported; perform reads it at each readable
     * characteristic.
     */
    public void setListener(final ValueListener listener) {
        this.listener = listener;
    }

    @Override
    public HashMap<UUID, List<UUID>> getDependencies() {
        final HashMap<UUID, List<UUID>> dependencies = super.getDependencies();
        if (filter == null) return dependencies;
        for (final UUID service :
                filter.keySet()) {
            List<UUID> characteristics = new ArrayList<UUID>();
            if (dependencies.containsKey(service)) {
                characteristics = dependencies.get(service);
            }
            for (final UUID characteristic :
                    filter.get(service)) {
                if (!characteristics.contains(characteristic)) {
                    characteristics.add(characteristic);
                }
            }
            dependencies.put(service, characteristics);
        }
        return dependencies;
    }
}

/*
 * Wraps a BluetoothGattCharacteristic and tracks state learned from its descriptors.
 * applyDescriptor inspects a descriptor's UUID and value to update a permissions value and a
 * notify or indicate subscription state, and it keeps the client configuration descriptor so it
 * can be fetched later. The subscription state and permissions keep their initial values until a
 * matching descriptor is applied.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;
import java.util.UUID;

@SuppressWarnings("unused")
public class GattCharacteristicWrapper {
    protected static final UUID USER_DESCRIPTION_UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    protected static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothGattCharacteristic characteristic;
    /**
     * Starts as NOT_AVAILABLE and changes only through applyDescriptor or setSubscriptionState.
     */
    private CharacteristicType.AvailabilityStatus subscriptionState = CharacteristicType.AvailabilityStatus.NOT_AVAILABLE;
    private BluetoothGattDescriptor clientConfigDescriptor = null;
    /**
     * Starts as the characteristic's own permission bits and is replaced by the first byte of a
     * non-empty user description value.
     */
    private int permissions;

    GattCharacteristicWrapper(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
        this.permissions = characteristic.getPermissions();
    }

    CharacteristicType.AvailabilityStatus getSubscriptionState() {
        return subscriptionState;
    }

    void setSubscriptionState(CharacteristicType.AvailabilityStatus subscriptionState) {
        this.subscriptionState = subscriptionState;
    }

    void applyDescriptor(BluetoothGattDescriptor descriptor) {
        // Only the user description and client configuration descriptors are used; a descriptor
        // with any other UUID changes nothing.
        if (descriptor.getUuid().equals(USER_DESCRIPTION_UUID)) {
            // A label not read yet, or empty, has no first byte.
            if (descriptor.getValue() != null && descriptor.getValue().length > 0) {
                this.permissions = descriptor.getValue()[0];
            }
        } else if (descriptor.getUuid().equals(CLIENT_CONFIG_UUID)) {
            // Stored before the value checks, so the descriptor is kept whatever its value is.
            clientConfigDescriptor = descriptor;
            // A null or disable value counts as not subscribed. Any other value equal to neither
            // enable constant leaves the previous state unchanged.
            if (descriptor.getValue() == null
                    || Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                this.subscriptionState = CharacteristicType.AvailabilityStatus.NOT_SUBSCRIBED;
            } else if (Arrays.equals(descriptor.getValue(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                this.subscriptionState = CharacteristicType.AvailabilityStatus.SUBSCRIBED_TO_NOTIFY;
            } else if (Arrays.equals(descriptor.getValue(),
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                this.subscriptionState = CharacteristicType.AvailabilityStatus.SUBSCRIBED_TO_INDICATE;
            }
        }
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    int getProperties() {
        return characteristic.getProperties();
    }

    public int getFlags() {
        return 0xFF;
    }

    public BluetoothGattDescriptor getClientConfigDescriptor() {
        return clientConfigDescriptor;
    }

    public UUID getUuid() {
        return characteristic.getUuid();
    }
}

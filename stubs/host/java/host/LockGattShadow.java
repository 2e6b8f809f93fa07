package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Robolectric's GATT shadow, with the parts a connection to a LockStandIn needs that the shadow
 * leaves out: reads of characteristics and descriptors are answered, and the lock sees what is
 * written and when the connection ends. Registered in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class LockGattShadow extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        LockStandIn lock = LockStandIn.connectedTo(gatt);
        if (lock != null) {
            lock.beforeRead(characteristic);
        }
        return readIncomingCharacteristic(characteristic);
    }

    @Implementation
    protected boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        getGattCallback().onDescriptorRead(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean written = super.writeCharacteristic(characteristic);
        LockStandIn lock = LockStandIn.connectedTo(gatt);
        if (written && lock != null) {
            lock.onWrite(characteristic, value);
        }
        return written;
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        boolean written = super.writeDescriptor(descriptor);
        LockStandIn lock = LockStandIn.connectedTo(gatt);
        if (written && lock != null) {
            lock.onSubscriptionChanged(descriptor.getCharacteristic());
        }
        return written;
    }

    @Override
    @Implementation
    protected void disconnect() {
        super.disconnect();
        LockStandIn.onDisconnected(gatt);
    }
}

/*
 * Wraps one Android GATT connection as its callback. It tracks the connection state and fills a
 * map of service UUID to characteristic UUID to wrapper during discovery. Each platform callback
 * is routed to listeners kept in per-service, per-characteristic maps. The BluetoothGatt handle is
 * captured on the first services-discovered callback, and the characteristics map exists only
 * after discovery, so reads, writes and subscription changes must come after that point. A write
 * can block its caller on a semaphore that is released by the write-completion callback or by
 * disconnect.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import encoding.HexUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class CharacteristicType extends BluetoothGattCallback {
    /**
     * Label built from a counter shared by every instance, so the first connection created in the
     * process is BLEConnection[0] and the next is BLEConnection[1].
     */
    public final String name;
    private static final AtomicInteger CONNECTION_COUNTER = new AtomicInteger(0);

    private static final String TAG = "GattCallback";
    /**
     * UUID 0x2902 is the client characteristic configuration descriptor, which every subscription
     * change in this class writes; a characteristic without it cannot be subscribed here.
     */
    protected static final UUID DESCRIPTOR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Both enable flags ORed byte by byte: notification {0x01,0x00} and indication {0x02,0x00}
     * give {0x03,0x00}, asking for notify and indicate at once.
     */
    private static final byte[] ENABLE_VALUE = new byte[] {(byte) (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0] | BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0]), (byte) (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1] | BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[1])};

    private ValueChangedCallback characteristicListener;
    /**
     * Listener maps are keyed by service UUID, then by characteristic UUID, so each characteristic
     * holds one listener of each kind and setting another replaces it.
     */
    private final HashMap<UUID, HashMap<UUID, ReadCallback>> readListeners = new HashMap<>();
    private final HashMap<UUID, HashMap<UUID, DescriptorWriteCallback>> descriptorListeners = new HashMap<>();
    private final HashMap<UUID, HashMap<UUID, WriteListener>> writeListeners = new HashMap<>();

    private ConnectedCallback servicesListener = null;
    private RssiCallback mtuListener = null;
    private DisconnectedCallback disconnectListener = null;

    /**
     * Null until the first discovery callback that gets past the handle checks, and replaced by a
     * fresh map on each such callback; every read, write and subscribe method dereferences it, so
     * they must run only after discovery.
     */
    private HashMap<UUID, HashMap<UUID, GattCharacteristicWrapper>>  characteristics = null;

    /**
     * Service UUID mapped to the characteristic UUIDs that must be present; checked after the
     * first discovery for a handle, and a missing entry triggers a cache refresh plus rediscovery.
     */
    private HashMap<UUID, List<UUID>>  expectedServices;

    /**
     * Counts failed discovery callbacks since the last successful connect.
     */
    private int discoveryRetries = 0;

    private long connectTime;
    /**
     * 23 is the default BLE ATT MTU, kept until onMtuChanged reports a negotiated value.
     */
    private int mtu = 23;

    private boolean discoverOnConnect = false;

    /**
     * Set in onServicesDiscovered, not at connect, so methods that use it before discovery see
     * null.
     */
    private BluetoothGatt gatt = null;
    private ScannedDevice.WritePriority connectionPriority;

    public CharacteristicType() {
        this.name = "BLEConnection[" + CONNECTION_COUNTER.getAndIncrement() + "]";
    }

    /**
     * Shared by the changed and read callbacks: the per-characteristic read listener gets the
     * value first, then the single global value listener gets the service, characteristic and
     * value.
     */
    private void notifyCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (readListeners.containsKey(characteristic.getService().getUuid())) {
            HashMap<UUID, ReadCallback> value = readListeners.get(characteristic.getService().getUuid());
            if (value.containsKey(characteristic.getUuid())) {
                value.get(characteristic.getUuid()).onCharacteristicRead2(gatt, characteristic.getValue());
            }
        }
        if (characteristicListener != null) {
            characteristicListener.onCharacteristicChanged2(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
        }
    }

    /**
     * Tests the bit at the enum's ordinal, not its stored value, which works because each
     * constant's value is 1 << ordinal: WRITE has ordinal 3, so for 0x0A (READ|WRITE), 0x0A >> 3 &
     * 1 = 1. Reordering the enum changes the result.
     */
    private static boolean hasProperty(CharacteristicProperty prop, int propBits) {
        return (propBits >> prop.ordinal() & 1) != 0;
    }

    /**
     * Looks up a public no-argument method named refresh by reflection and returns its Boolean
     * result; any exception, including the method being absent, yields false.
     */
    private boolean refreshGatt(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            return refresh != null && (Boolean) refresh.invoke(gatt);
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Writes value to descriptor.
     * If value sent is DISABLE_NOTIFICATION_VALUE, then unsubscription from characteristic is done
     */
    private void writeDescriptorValue(UUID serviceUUID, UUID characteristicUuid, byte[] value) {
        // Unknown service or characteristic UUIDs are silently ignored, and nothing is written.
        if (characteristics.containsKey(serviceUUID)) {
            HashMap<UUID, GattCharacteristicWrapper> charMap = characteristics.get(serviceUUID);
            if (charMap != null && charMap.containsKey(characteristicUuid)) {
                BluetoothGattCharacteristic c = charMap.get(characteristicUuid).getCharacteristic();
                // The local notification flag is on for any value other than the disable value, so
                // both ENABLE_VALUE and the indication value turn it on.
                gatt.setCharacteristicNotification(c, !Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
                // The characteristic must carry the 0x2902 descriptor, because getDescriptor
                // returns null otherwise and setValue would then throw.
                BluetoothGattDescriptor descriptor = c.getDescriptor(DESCRIPTOR_CONFIG_UUID);
                descriptor.setValue(value);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Needs gatt captured by an earlier discovery callback. The refresh result is ignored and
     * discovery runs anyway, so the new result arrives again through onServicesDiscovered.
     */
    private void refreshServices() {
        if (gatt != null && gatt.getDevice() != null) {
            refreshGatt(gatt);
            gatt.discoverServices();
        }
    }

    int getMtu() {
        return mtu;
    }

    /**
     * Passes no timeout, so the caller blocks until the write completes or the link drops. Returns
     * the GATT status from the completion; 0 is returned only when a BleScanException is caught
     * and printed.
     */
    public final int writeCharacteristic(final UUID serviceUUID, final UUID characteristicUuid, byte[] value) throws BleException {
        int status = 0;
        try {
            status = writeCharacteristicWithTimeout(serviceUUID, characteristicUuid, value, null);
        } catch (BleScanException e) {
            e.printStackTrace();
        }
        return status;
    }

    final int writeCharacteristicWithTimeout(final UUID serviceUUID,
                                             final UUID characteristicUuid,
                                             final byte[] value, Integer timeout) throws BleException, BleScanException {
        // Blocks the caller until onCharacteristicWrite, or the end of the link, runs the write
        // listener installed below.
        // The thread that delivers that callback must not be the caller.
        final Semaphore semaphore = new Semaphore(0);
        boolean found = false;
        boolean serviceFound = false;
        // Stays -1 if the wait is interrupted, since then no completion has written it.
        final int[] status = {-1};

        if (characteristics.containsKey(serviceUUID)) {
            serviceFound = true;

            HashMap<UUID, GattCharacteristicWrapper> charMap = characteristics.get(serviceUUID);
            if (charMap != null && charMap.containsKey(characteristicUuid)) {

                found = true;
                BluetoothGattCharacteristic c = charMap.get(characteristicUuid).getCharacteristic();

                // WRITE wins when both properties are present, requesting an acknowledged write; a
                // characteristic with neither property keeps its current write type.
                if (hasProperty(CharacteristicProperty.WRITE, c.getProperties())) {
                    c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else if (hasProperty(CharacteristicProperty.WRITE_NO_RESPONSE, c.getProperties())) {
                    c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
                c.setValue(value);

                // Replaces any earlier write listener for this characteristic. The listener stays
                // registered after completion until the next write replaces it, and a disconnect
                // fires it with GATT_FAILURE.
                setWriteListener(serviceUUID, characteristicUuid, new WriteListener() {
                    @Override
                    public void onWriteComplete(BluetoothGatt gatt, int istatus) {
                        status[0] = istatus;
                        semaphore.release();
                    }
                });

                // The listener is registered before the write starts, so a fast completion is not
                // missed. A write that cannot start gets no completion, so it is not waited for.
                if (!gatt.writeCharacteristic(c)) {
                    throw new BleException("Writing characteristic " + serviceUUID + "/" + characteristicUuid + " could not start");
                }

                try {
                    if (timeout == null) {
                        semaphore.acquire();
                    } else {
                        // The timeout is in milliseconds; on expiry the method throws, so the
                        // status is never returned on this path.
                        if (!semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                            semaphore.release();
                            throw new BleScanException("Writing characteristic " + serviceUUID.toString() + "/" + characteristicUuid.toString() + " timeout");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Kept, so an action cancelled while writing stops instead of going on.
                    Thread.currentThread().interrupt();
                }
            }
        }

        // The error names whether the service or only the characteristic is missing on the device
        if (!serviceFound || !found) {
            if (!serviceFound) {
                throw new BleException("Service " + serviceUUID + " could not be found on device");
            } else {
                throw new BleException("Characteristic " + characteristicUuid + " could not be found on service " + serviceUUID);
            }

        }

        // GATT_SUCCESS (0) or the error status from onCharacteristicWrite, GATT_FAILURE after a
        // disconnect, or -1 after an interrupt.
        return status[0];
    }

    public void setCharacteristicChangeListener(ValueChangedCallback callback) {
        this.characteristicListener = callback;
    }

    /**
     * Sets the listener called once the services of the connection have been discovered
     */
    public final void setServicesDiscoveredListener(ConnectedCallback callback) {
        this.servicesListener = callback;
    }

    /**
     * Sets the listener called when the connection becomes disconnected
     */
    public final void setDisconnectListener(DisconnectedCallback callback) {
        this.disconnectListener = callback;
    }

    void setMtuListener(RssiCallback listener) {
        this.mtuListener = listener;
    }

    public void setConnectionPriority(ScannedDevice.WritePriority connectionPriority) {
        this.connectionPriority = connectionPriority;
    }

    /**
     * Called when notify/indicate availability changes
     */
    void notifyDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        AvailabilityStatus newStatus;
        BluetoothGattCharacteristic c = descriptor.getCharacteristic();
        // Runs only when a subscription listener is registered for the characteristic; otherwise
        // neither the wrapper state nor any callback is updated.
        if (descriptorListeners.containsKey(c.getService().getUuid())) {
            HashMap<UUID, DescriptorWriteCallback> value = descriptorListeners.get(c.getService().getUuid());
            if (value.containsKey(c.getUuid())) {
                DescriptorWriteCallback callback = value.get(c.getUuid());
                // Descriptor bytes map to a state: {0x01,0x00} is notify, {0x02,0x00} is indicate,
                // and a first byte of 0x03 is both. Null and any other value, including the
                // disable value {0x00,0x00}, stay NOT_SUBSCRIBED.
                newStatus = AvailabilityStatus.NOT_SUBSCRIBED;

                if (descriptor.getValue() == null) {
                    newStatus = AvailabilityStatus.NOT_SUBSCRIBED;
                } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    newStatus = AvailabilityStatus.SUBSCRIBED_TO_NOTIFY;
                } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    newStatus = AvailabilityStatus.SUBSCRIBED_TO_INDICATE;
                } else if (descriptor.getValue().length > 0 && descriptor.getValue()[0] == (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0] | BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0])) {
                    newStatus = AvailabilityStatus.SUBSCRIBED_TO_NOTIFY_AND_INDICATE;
                }

                // The wrapper keeps the state so it can be read later without another descriptor
                // read; this lookup also needs discovery to have run.
                if (characteristics.containsKey(c.getService().getUuid())) {
                    HashMap<UUID, GattCharacteristicWrapper> charMap = characteristics.get(c.getService().getUuid());
                    if (charMap.containsKey(c.getUuid())) {
                        charMap.get(c.getUuid()).setSubscriptionState(newStatus);
                    }
                }

                callback.onSubscriptionChanged(gatt, newStatus);
            }
        }
    }

    /**
     * Should be used for reading descriptor
     */
    void readDescriptor(BluetoothGattDescriptor descriptor) {
        // The result arrives through onDescriptorRead, which feeds notifyDescriptor the same way a
        // descriptor write does.
        this.gatt.readDescriptor(descriptor);
    }

    void setExpectedServices(HashMap<UUID, List<UUID>> services) {
        this.expectedServices = services;
    }

    /**
     * Unknown UUIDs and a missing handle are ignored; the value arrives later through
     * onCharacteristicRead, which passes it to the read listener and then the value listener.
     */
    public final void readCharacteristic(final UUID serviceUUID, final UUID characteristicUuid) {
        if (characteristics.containsKey(serviceUUID)) {
            HashMap<UUID, GattCharacteristicWrapper> charMap = characteristics.get(serviceUUID);
            if (charMap != null && charMap.containsKey(characteristicUuid)) {
                BluetoothGattCharacteristic c = charMap.get(characteristicUuid).getCharacteristic();
                if (this.gatt != null) {
                    gatt.readCharacteristic(c);
                }
            }
        }
    }

    /**
     * Adds listener for subscription change on the specified notified / indicated characteristic
     */
    public final void setDescriptorListener(UUID serviceUUID, UUID characteristicId, DescriptorWriteCallback value) {

        HashMap<UUID, DescriptorWriteCallback> list;

        // Creates the per-service map on first use, so later characteristics of the same service
        // share it.
        if (descriptorListeners.containsKey(serviceUUID)) {
            list = descriptorListeners.get(serviceUUID);
        } else {
            list = new HashMap<>();
            descriptorListeners.put(serviceUUID, list);
        }

        list.put(characteristicId, value);
    }

    /**
     * Adds listener for value change on the specified readable or notified / indicated characteristic
     */
    public final void setCharacteristicReadListener(UUID serviceUUID, UUID characteristicId, ReadCallback value) {
        HashMap<UUID, ReadCallback> list;

        if (readListeners.containsKey(serviceUUID)) {
            list = readListeners.get(serviceUUID);
        } else {
            list = new HashMap<>();
            readListeners.put(serviceUUID, list);
        }

        list.put(characteristicId, value);
    }

    /**
     * Adds listener for write completion on the specified characteristic
     */
    public final void setWriteListener(UUID serviceUUID, UUID characteristicId, WriteListener value) {

        // The null check after containsKey also covers a service key that is mapped to null.
        HashMap<UUID, WriteListener> list = null;

        if (writeListeners.containsKey(serviceUUID)) {
            list = writeListeners.get(serviceUUID);
        }

        if (list == null) {
            list = new HashMap<>();
            writeListeners.put(serviceUUID, list);
        }

        list.put(characteristicId, value);
    }

    /**
     * Turning on writes ENABLE_VALUE, requesting both modes; turning off writes the disable value
     * and clears the local notification flag.
     */
    void enableNotifyOrIndicate(UUID serviceUUID, UUID characteristicUuid, boolean turnOn) {
        writeDescriptorValue(serviceUUID, characteristicUuid, turnOn ? ENABLE_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    public void setDiscoverOnConnect(boolean discoverOnConnect) {
        this.discoverOnConnect = discoverOnConnect;
    }

    /**
     * Below Lollipop it short-circuits to false without touching gatt. Otherwise true only means
     * the request started; the negotiated size comes through onMtuChanged.
     */
    boolean requestMtu(int mtu) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && gatt.requestMtu(mtu);
    }

    /**
     * Returns the live map, not a copy; it is null before discovery and replaced by a new map on
     * each discovery callback.
     */
    public final HashMap<UUID, HashMap<UUID, GattCharacteristicWrapper>>getCharacteristics() {
        return characteristics;
    }

    /**
     * Removes listener for value change for the specified readable characteristic
     */
    void removeCharacteristicReadListener(UUID serviceUUID, UUID characteristicId, ReadCallback listener) {
        // Removes whatever listener is registered for the characteristic; the listener argument is
        // not compared.
        if (readListeners.containsKey(serviceUUID)) {
            HashMap<UUID, ReadCallback> list = readListeners.get(serviceUUID);
            if (list.containsKey(characteristicId)) {
                list.remove(characteristicId);
            }
        }
    }

    /**
     * Subscribes to one mode only; the resulting state is reported back through onDescriptorWrite.
     */
    void enableIndicate(UUID serviceUUID, UUID characteristicUuid, boolean turnOn) {
        writeDescriptorValue(serviceUUID, characteristicUuid, turnOn ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    void enableNotify(UUID serviceUUID, UUID characteristicUuid, boolean turnOn) {
        writeDescriptorValue(serviceUUID, characteristicUuid, turnOn ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /**
     * Only starts the disconnect; the handle is closed and listeners are told in
     * onConnectionStateChange once the disconnected state arrives.
     */
    void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // message is built but not logged
        new StringBuilder("onCharacteristicChanged ").append(characteristic.getUuid().toString()).append("=>")
                .append(HexUtils.toHexString(characteristic.getValue()));

        notifyCharacteristic(gatt, characteristic);
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // The status is not checked, so listeners also get the value after a failed read.
        notifyCharacteristic(gatt, characteristic);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // The read listener sees the written value before the write listener runs, so a writer
        // blocked in writeCharacteristicWithTimeout resumes only after it.
        if (readListeners.containsKey(characteristic.getService().getUuid())) {
            HashMap<UUID, ReadCallback> value = readListeners.get(characteristic.getService().getUuid());
            if (value.containsKey(characteristic.getUuid())) {
                value.get(characteristic.getUuid()).onCharacteristicRead2(gatt, characteristic.getValue());
            }
        }
        if (writeListeners.containsKey(characteristic.getService().getUuid())) {
            HashMap<UUID, WriteListener> value = writeListeners.get(characteristic.getService().getUuid());
            if (value.containsKey(characteristic.getUuid())) {
                value.get(characteristic.getUuid()).onWriteComplete(gatt, status);
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        new StringBuilder("STATUS ").append(status).append(" NEW STATE ").append(newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Any connected callback records the start time, including one with an error status,
            // which is then disconnected.
            connectTime = System.currentTimeMillis();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                    // connectionPriority must be set before a successful connect on Lollipop and
                    // later, since switching on a null enum throws. LOW maps to low power, MEDIUM
                    // to balanced, and anything else to high.
                    switch (connectionPriority) {
                        case LOW:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
                            break;
                        case MEDIUM:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
                            break;
                        default:
                            break;
                    }

                    gatt.requestConnectionPriority(priority);
                }
                gatt.discoverServices();
                // Gives each new connection a fresh budget of discovery retries.
                discoveryRetries = 0;
            } else {
                gatt.disconnect();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (connectTime > 0) {
                new StringBuilder().append("Disconnected").append(" conn time: '")
                        .append(System.currentTimeMillis() - connectTime).append("'ms");
            }

            // A write still waiting gets no completion once the link is gone, so it ends failed.
            for (HashMap<UUID, WriteListener> listeners : writeListeners.values()) {
                for (WriteListener listener : listeners.values()) {
                    listener.onWriteComplete(gatt, BluetoothGatt.GATT_FAILURE);
                }
            }

            // The handle is closed before onDisconnected runs, so the listener receives a gatt
            // that is already closed.
            gatt.close();

            if (disconnectListener != null) {
                disconnectListener.onDisconnected(gatt);
            }
        }
    }

    /**
     * Called when notify/indicate availability changes
     */
    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        notifyDescriptor(gatt, descriptor);
    }

    /**
     * Called when notify/indicate availability changes
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        notifyDescriptor(gatt, descriptor);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        // Stored whatever the status, so a failed negotiation also overwrites the value that
        // getMtu returns.
        this.mtu = mtu;
        if (this.mtuListener != null) {
            this.mtuListener.onMtuChanged2(gatt, mtu, status);
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // The first callback for a new handle only records it; with discoverOnConnect it then
        // clears the cache and rediscovers. Trace: connect, callback A (new gatt, refresh,
        // return), then callback B (same gatt, map built, expected-services check skipped).
        boolean discovered = this.gatt != gatt;

        if (discovered) {
            this.gatt = gatt;

            if (this.discoverOnConnect) {
                refreshServices();
                return;
            }
        }

        // Reset before the status check, so a failed pass leaves an empty map rather than the
        // previous one.
        this.characteristics = new HashMap<>();

        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Counter values 0 and 1 retry and 2 gives up. That makes two retries, then disconnect;
            // the disconnected state closes gatt and calls the listener.
            if (discoveryRetries++ < 2) {
                new StringBuilder("Could not discover services ERROR ").append(status).append(" launching request again");
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                gatt.discoverServices();
            } else {
                new StringBuilder("Could not discover services ERROR ").append(status).append(" disconnecting");
                gatt.disconnect();
            }

            return;
        }

        new StringBuilder("SERVICES DISCOVERED in ").append(System.currentTimeMillis() - connectTime).append("'ms");

        // Each service gets its own characteristic map; a UUID that appears twice keeps only its
        // last entry.
        for (BluetoothGattService service : gatt.getServices()) {

            HashMap<UUID, GattCharacteristicWrapper> charMap = new HashMap<>();

            new StringBuilder("SERVICE ").append(service.getUuid());

            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                new StringBuilder("\tCHARACTERISTIC ").append(ch.getUuid());
                charMap.put(ch.getUuid(), new GattCharacteristicWrapper(ch));
            }

            characteristics.put(service.getUuid(), charMap);
        }

        // Runs only on the first callback for a handle and only without discoverOnConnect. A
        // missing service or characteristic triggers one refresh and rediscovery; that callback
        // sees the same handle, skips this check and reports whatever was found.
        if (expectedServices != null && discovered && !this.discoverOnConnect) {
            Set<UUID> serviceUUIDs = expectedServices.keySet();

            for (UUID serviceId : serviceUUIDs) {
                if (!characteristics.containsKey(serviceId)) {
                    refreshServices();
                    return;
                }

                List<UUID> characteristicIds = expectedServices.get(serviceId);
                for (UUID characteristicId : characteristicIds) {
                    if (!characteristics.get(serviceId).containsKey(characteristicId)) {
                        refreshServices();

                        return;
                    }
                }
            }
        }

        // Reached only after a successful pass that needs no further rediscovery.
        if (servicesListener != null) {
            servicesListener.onServicesDiscovered2(gatt);
        }
    }

    /**
     * Declaration order must match bit position, because hasProperty shifts by ordinal; the stored
     * values mirror the platform PROPERTY_ bits, but hasProperty does not read them.
     */
    enum CharacteristicProperty {
        BROADCAST(0x01),
        READ(0x02),
        WRITE_NO_RESPONSE(0x04),
        WRITE(0x08),
        NOTIFY(0x10),
        INDICATE(0x20),
        SIGNED_WRITE(0x40),
        EXTENDED_PROPS(0x80);

        private final int value;

        CharacteristicProperty(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    /**
     * Subscription state decoded from the configuration descriptor and stored on each wrapper.
     */
    enum AvailabilityStatus {
        NOT_SUBSCRIBED, SUBSCRIBED_TO_NOTIFY, SUBSCRIBED_TO_INDICATE, SUBSCRIBED_TO_NOTIFY_AND_INDICATE, NOT_AVAILABLE
    }

    interface ReadCallback {
        void onCharacteristicRead2(BluetoothGatt gatt, byte[] value);
    }

    interface DescriptorWriteCallback {
        void onSubscriptionChanged(BluetoothGatt gatt, AvailabilityStatus newStatus);
    }

    /**
     * Carries each MTU change from onMtuChanged together with the platform status.
     */
    interface RssiCallback {
        void onMtuChanged2(BluetoothGatt gatt, int mtu, int status);
    }

    public interface ConnectedCallback {
        void onServicesDiscovered2(BluetoothGatt gatt);
    }

    /**
     * status is a GATT status code; a disconnect delivers GATT_FAILURE to every registered
     * listener.
     */
    interface WriteListener {
        void onWriteComplete(BluetoothGatt gatt, int status);
    }

    interface ValueChangedCallback {
        void onCharacteristicChanged2(UUID serviceId, UUID characteristicId, byte[] value);
    }

    interface DisconnectedCallback {
        void onDisconnected(BluetoothGatt gatt);
    }
}

/*
 * Wraps one BLE peripheral, found by scanning or looked up by MAC address, and keeps its last
 * RSSI, its raw advertisement bytes and its connection state. It drives a GATT connection through
 * a CharacteristicType client. connect builds a fresh client, hooks the client's value-change,
 * discovery, disconnect and MTU callbacks back into this object's listeners and state, and then
 * opens the link. Every method that reads, writes, subscribes or lists characteristics goes
 * through that client, so connect has to run before them. The blocking helpers register a callback
 * that releases a semaphore, start the GATT operation, then wait a bounded time. State moves to
 * CONNECTING on connect, to CONNECTED once services are discovered, and to DISCONNECTED from the
 * disconnect callback or disconnect().
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import app.bluetooth.action.ActionTask;
import app.bluetooth.action.ConnectTask2;
import app.bluetooth.action.ResultTask;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ScannedDevice implements Parcelable {
    public interface ConnectListener {
        void onConnected(BluetoothGatt gatt);
    }

    public interface StateListener {
        void onStateChanged(ConnectionState newState);
    }

    public enum ConnectionState {DISCONNECTED, READING_VALUES, CONNECTED, CONNECTING}
    public interface DisconnectListener {
        void onDisconnected(BluetoothGatt gatt);
    }
    public interface RssiListener {
        public void onRssiChanged(int rssi);
    }

    /**
     * Upper bound in milliseconds for the blocking read, descriptor, subscribe and unsubscribe
     * waits; disconnect waits 30000 of the same unit instead.
     */
    private static final long TIMEOUT_MS = 1500;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
    private final BluetoothDevice bluetoothDevice;
    private byte[] scanRecord;
    private int rssi;
    /**
     * Set to construction time by the scan constructor and later by setLastSeen; the MAC and
     * Parcel constructors leave it null.
     */
    private Date lastSeen;
    private CharacteristicType gattClient;
    private ConnectListener connectListener;
    private DisconnectListener disconnectListener;
    private RssiListener rssiListener;
    /**
     * Holds one converter per service and characteristic pair, and adding another for the same
     * pair replaces it. This map and rawValueListeners are only read or changed while holding that
     * map's own lock.
     */
    private final HashMap<UUID, HashMap<UUID, ValueConverter>> valueListeners = new HashMap<>();
    private final HashMap<UUID, HashMap<UUID, ValueConverter>> rawValueListeners = new HashMap<>();
    private StateListener stateListener;
    /**
     * Starts DISCONNECTED; connect, the client callbacks, markConnected and disconnect are what
     * move it.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Scan constructor: stamps lastSeen with the current time.
     */
    ScannedDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.lastSeen = new Date();
    }

    /**
     * Looks the device up through the system adapter by MAC address; with an empty scan record
     * getName returns "", and rssi starts at -128.
     */
    public ScannedDevice(Context context, String mac) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        this.bluetoothDevice = adapter.getRemoteDevice(mac);
        this.scanRecord = new byte[0];
        this.rssi = -128;
    }

    /**
     * Maps a dBm reading to a code: the distance below -39 dBm divided by 0.68, then floored. For
     * -80 dBm, -(-80 + 39) = 41 and 41 / 0.68 ≈ 60.3, giving 60; -39 gives 0.
     */
    public static int fromRssiCode(int rssi) {
        double absRssi = -1 * (rssi + 39);
        return (int) Math.floor(absRssi / 0.68d);
    }

    /**
     * Inverse of fromRssiCode: code 60 gives floor(-(39 + 40.8)) = floor(-79.8) = -80, recovering
     * the reading above; code 0 gives -39.
     */
    public static int toRssiCode(int rssi) {
        return (int) Math.floor(-1 * (39.0d + (rssi * 0.68d)));
    }

    /**
     * Reads in the order writeToParcel writes: device, rssi, scan record; lastSeen stays null and
     * state stays DISCONNECTED.
     */
    protected ScannedDevice(Parcel in) {
        this.bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.rssi = in.readInt();
        this.scanRecord = in.createByteArray();
    }

    /**
     * Returns the MTU held by the client; gattClient is only assigned in connect, so calling this
     * earlier throws NullPointerException.
     */
    public int getGattStatus() {
        return gattClient.getMtu();
    }

    /**
     * Delegates to the client and returns its result code; needs a prior connect.
     */
    public int writeCharacteristic(UUID service, UUID characteristic, byte[] data) throws BleException {
        return gattClient.writeCharacteristic(service, characteristic, data);
    }
    /**
     * Same as writeCharacteristic, but timeout is passed through to the client unchanged.
     */
    public int writeCharacteristicWithType(UUID service, UUID characteristic, byte[] data,int timeout) throws BleException, BleScanException {
        return this.gattClient.writeCharacteristicWithTimeout(service, characteristic, data,timeout);
    }

    /**
     * Starts the task against this device and hands it back so the caller keeps a reference to it.
     */
    public ConnectTask2 executeWith(ConnectTask2 task) {
        task.execute(this);
        return task;
    }
    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }
    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }
    public void setDisconnectListener(DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }
    public void setRssiListener(RssiListener rssiListener) {
        this.rssiListener = rssiListener;
    }

    public void copyRssiFrom(ScannedDevice device) {
        this.rssi = device.getRssi();
    }

    /**
     * Listeners are set before execute so the task has them from its first step.
     */
    public void runTaskWithListeners(
            ActionTask task,
            ActionTask.ResultListener resultListener,
            ActionTask.StepListener stepListener
    ) {
        task.setResultListener(resultListener);
        task.setStepListener(stepListener);
        task.execute(this);
    }
    /**
     * Same order as runTaskWithListeners, but with a typed result listener for a value-producing
     * task.
     */
    public void runValueTask(
            ResultTask task,
            ResultTask.TypedResultListener resultListener,
            ActionTask.StepListener stepListener
    ) {
        task.setResultListener(resultListener);
        task.setStepListener(stepListener);
        task.execute(this);
    }

    /**
     * Defaults: no discovery on connect, HIGH priority and no expected services.
     */
    public void connect(Context context) {
        connect(context, false);
    }

    public void connect(Context context, boolean autoConnect) {
        connect(context, autoConnect, WritePriority.HIGH);
    }
    public void connect(Context context, boolean autoConnect, WritePriority priority) {
        connect(context, autoConnect, priority, null);
    }
    public void connect(Context context, boolean autoConnect, HashMap<UUID, List<UUID>> services) {
        connect(context, autoConnect, WritePriority.HIGH, services);
    }

    /**
     * Order matters here. The state listener hears CONNECTING before the link opens, and every
     * callback is wired before connectGatt so none is missed. Each call builds a new client and
     * replaces gattClient.
     */
    private void connect(Context context, boolean autoConnect, WritePriority priority, HashMap<UUID, List<UUID>> services) {
        state = ConnectionState.CONNECTING;
        notifyStateListener();

        this.gattClient = new CharacteristicType();
        // autoConnect only sets discovery on the client; connectGatt below always receives false
        // for its own autoConnect argument.
        gattClient.setDiscoverOnConnect(autoConnect);
        gattClient.setExpectedServices(services);
        gattClient.setConnectionPriority(priority);
        gattClient.setCharacteristicChangeListener(new CharacteristicType.ValueChangedCallback() {
            @Override
            public void onCharacteristicChanged2(UUID service, UUID characteristic, byte[] value) {
                synchronized (valueListeners) {
                    if (valueListeners.containsKey(service)) {
                        HashMap<UUID, ValueConverter> serviceMap = valueListeners.get(service);
                        if (serviceMap.containsKey(characteristic)) {
                            ValueConverter listener = serviceMap.get(characteristic);
                            Object result = listener.decode(value);
                            if (result != null) {
                                listener.encode(result);
                            }
                        }
                    }
                }
                synchronized (rawValueListeners) {
                    if (rawValueListeners.containsKey(service)) {
                        HashMap<UUID, ValueConverter> serviceMap = rawValueListeners.get(service);
                        if (serviceMap.containsKey(characteristic)) {
                            ValueConverter listener = serviceMap.get(characteristic);
                            Object result = listener.decode(value);
                            if (result != null) {
                                listener.encode(result);
                            }
                        }
                    }
                }
            }
        });
        gattClient.setServicesDiscoveredListener(new CharacteristicType.ConnectedCallback() {
            @Override
            public void onServicesDiscovered2(BluetoothGatt gatt) {
                new StringBuilder("Connected ").append(gattClient);
                // The connect listener runs before markConnected, so during onConnected getState
                // still reports CONNECTING.
                if (null != connectListener) connectListener.onConnected(gatt);
                // markConnected throws IllegalStateException unless the state is CONNECTING, for
                // example after disconnect() has set DISCONNECTED. The exception is printed, and
                // notifyStateListener is then skipped.
                try {
                    markConnected();
                    notifyStateListener();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gattClient.setDisconnectListener(new CharacteristicType.DisconnectedCallback() {
            @Override
            public void onDisconnected(BluetoothGatt gatt) {
                // State is set first, so both listeners see DISCONNECTED through getState. The
                // disconnect listener field is read when the callback fires, which lets
                // disconnect() swap in its own.
                state = ConnectionState.DISCONNECTED;
                new StringBuilder("Disconnected ").append(gattClient);
                if (null != disconnectListener) disconnectListener.onDisconnected(gatt);
                notifyStateListener();
            }
        });
        gattClient.setMtuListener(new CharacteristicType.RssiCallback() {
            @Override
            public void onMtuChanged2(BluetoothGatt gatt, int mtu, int status) {
                // The MTU value reported by the client is what reaches onRssiChanged.
                if(null != rssiListener) rssiListener.onRssiChanged(mtu);
            }
        });
        // The link is opened on a new instance built from the adapter by address, carrying this
        // object's client, RSSI and scan record. The callbacks above still update this object
        // because they close over it.
        ScannedDevice copy = copyForConnect(context);
        copy.scanRecord = this.scanRecord;
        copy.gattClient = gattClient;
        // TRANSPORT_LE is requested only when BleManager is in debug mode and the API level is at
        // least 23, where that overload exists; otherwise the three-argument call leaves the
        // transport to the platform.
        if(BleManager.isDebugMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            copy.getBluetoothDevice().connectGatt(context, false, gattClient, BluetoothDevice.TRANSPORT_LE);
        }else {
            copy.getBluetoothDevice().connectGatt(context, false, gattClient);
        }
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Builds a fresh instance for the same address and copies over the client, RSSI and scan
     * record; lastSeen and the listeners are not copied.
     */
    private ScannedDevice copyForConnect(Context context) {
        ScannedDevice device = new ScannedDevice(
                context,
                getBluetoothDevice().getAddress()
        );
        device.gattClient = this.gattClient;
        device.rssi = this.rssi;
        device.scanRecord = this.scanRecord;
        return device;
    }

    /**
     * Blocks until the read callback fires or the timeout elapses.
     */
    public void readCharacteristic(UUID serviceId, GattCharacteristicWrapper characteristic) {
        // Starts with no permits, so tryAcquire blocks until the read callback releases one.
        final Semaphore semaphore = new Semaphore(0);

        CharacteristicType.ReadCallback readCallback = new CharacteristicType.ReadCallback() {
            @Override
            public void onCharacteristicRead2(BluetoothGatt gatt, byte[] value) {
                semaphore.release();
            }
        };

        // Registered before the read is issued, so a fast response cannot arrive with no listener
        // in place.
        gattClient.setCharacteristicReadListener(serviceId, characteristic.getUuid(), readCallback);
        gattClient.readCharacteristic(serviceId, characteristic.getUuid());
        try {
            // Waits at most 1500 ms. The method returns the same way whether the callback came or
            // not, and the value read is not passed back.
            semaphore.tryAcquire(TIMEOUT_MS, TIMEOUT_UNIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removes exactly this callback, so it does not outlive the call.
        gattClient.removeCharacteristicReadListener(serviceId, characteristic.getUuid(), readCallback);
    }

    /**
     * waits for a descriptor write callback to apply it to the characteristic;
     * blocks until the callback fires or the timeout elapses
     */
    public void writeDescriptor(UUID serviceId, GattCharacteristicWrapper characteristic, BluetoothGattDescriptor descriptor) {
        // The callback applies the descriptor to the wrapper and then releases the waiting thread.
        final Semaphore semaphore = new Semaphore(0);
        CharacteristicType.DescriptorWriteCallback descriptorWriteCallback = new CharacteristicType.DescriptorWriteCallback() {
            @Override
            public void onSubscriptionChanged(BluetoothGatt gatt, CharacteristicType.AvailabilityStatus status) {
                characteristic.applyDescriptor(descriptor);
                semaphore.release();
            }
        };
        // The listener is keyed by the UUID of the wrapped platform characteristic.
        gattClient.setDescriptorListener(serviceId, characteristic.getCharacteristic().getUuid(), descriptorWriteCallback);
        if (gattClient != null) {
            gattClient.readDescriptor(descriptor);
            try {
                semaphore.tryAcquire(TIMEOUT_MS, TIMEOUT_UNIT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers or replaces the converter for one service and characteristic pair; the change
     * callback set up in connect invokes it.
     */
    public void addValueListener(UUID serviceId, UUID characteristic, ValueConverter listener) {
        synchronized (valueListeners) {
            if (!valueListeners.containsKey(serviceId)) {
                valueListeners.put(serviceId, new HashMap<UUID, ValueConverter>());
            }
            HashMap<UUID, ValueConverter> serviceListeners = valueListeners.get(serviceId);
            if (serviceListeners.containsKey(characteristic)) {
                serviceListeners.remove(characteristic);
            }
            serviceListeners.put(characteristic, listener);
        }
    }

    /**
     * Registers the descriptor and read callbacks for the pair before enableIndicate, so the
     * resulting descriptor write reaches descriptorWriteCallback; notify is passed through as the
     * on/off flag.
     */
    protected void registerCallbacks(final UUID serviceUuid,
                                     final UUID characteristicUuid,
                                     boolean notify,
                                     final CharacteristicType.DescriptorWriteCallback descriptorWriteCallback,
                                     CharacteristicType.ReadCallback readCallback){
        gattClient.setDescriptorListener(serviceUuid, characteristicUuid, descriptorWriteCallback);
        gattClient.setCharacteristicReadListener(serviceUuid, characteristicUuid, readCallback);
        gattClient.enableIndicate(serviceUuid, characteristicUuid, notify);
    }

    /**
     * Two devices count as the same when their MAC address strings are equal.
     */
    boolean isSameDevice(BluetoothDevice device) {
        return this.bluetoothDevice.getAddress().equals(device.getAddress());
    }

    /**
     * Walks the advertisement as length-type-data structures and returns the first complete local
     * name (type 0x09), or "" when there is none or parsing fails. For example, bytes 5, 0x09,
     * 'a', 'b', 'c', 'd' give length 5, type 0x09 and the four data bytes "abcd".
     */
    public String getName() {
        try {
            int pointer = 0;
            // Stops once fewer than three bytes remain, since a structure needs a length, a type
            // and data.
            while (pointer < scanRecord.length - 2) {
                /**
                 * The first byte is an integer containing the length of the data (if there is any)
                 * of this advertising record, not including the length byte itself.
                 */
                byte dataLength = scanRecord[pointer++];
                if (dataLength == 0) {
                    // The rest of the record is just padding
                    break;
                }

                /**
                 * The second byte indicates the data type for the data passed in this advertising record
                 */
                byte type = scanRecord[pointer++];
                // The data is the length minus the type byte. A length byte above 127 reads as
                // negative, which makes copyOfRange throw, and the outer catch turns that into "".
                // A length running past the end is padded with zeros by copyOfRange.
                byte[] data = Arrays.copyOfRange(scanRecord, pointer, pointer + dataLength - 1);
                pointer += data.length;

                switch (type) {
                    // Complete local name
                    case 0x09:
                        String decodedName = "";
                        try {
                            // Decodes as ASCII; if that charset is unsupported, it falls back to
                            // the platform default.
                            decodedName = new String(data, "ASCII");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            decodedName = new String(data);
                        }
                        return decodedName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns at once, without waiting, when the wrapper reports NOT_AVAILABLE or has no client
     * configuration descriptor.
     */
    public void subscribe(UUID serviceUuid, GattCharacteristicWrapper characteristic) {
        final Semaphore semaphore = new Semaphore(0);
        final BluetoothGattDescriptor descriptor = characteristic.getClientConfigDescriptor();
        if (characteristic.getSubscriptionState() == CharacteristicType.AvailabilityStatus.NOT_AVAILABLE || descriptor == null) {
            return;
        }

        final CharacteristicType.DescriptorWriteCallback descriptorWriteCallback = new CharacteristicType.DescriptorWriteCallback() {
            @Override
            public void onSubscriptionChanged(BluetoothGatt gatt, CharacteristicType.AvailabilityStatus status) {
                characteristic.applyDescriptor(descriptor);
                new StringBuilder("SUBSCRIBE TO CHARACTERISTIC ")
                        .append(characteristic.getUuid().toString())
                        .append(" ").append(characteristic.getSubscriptionState());
                semaphore.release();
            }
        };

        // The listener is registered under the serviceUuid argument, while the enable call uses
        // the service UUID taken from the characteristic itself.
        gattClient.setDescriptorListener(serviceUuid, characteristic.getUuid(), descriptorWriteCallback);
        gattClient.enableNotifyOrIndicate(
                characteristic.getCharacteristic().getService().getUuid(),
                characteristic.getUuid(),
                true
        );
        // Waits up to 1500 ms for the descriptor callback, then returns whether or not it came.
        try {
            semaphore.tryAcquire(TIMEOUT_MS, TIMEOUT_UNIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace-or-add rule as addValueListener, but on the raw map, whose converters work on
     * byte arrays.
     */
    public void addRawListener(UUID serviceId, UUID characteristic, ValueConverter<byte[]> listener) {
        synchronized (rawValueListeners) {
            if (!rawValueListeners.containsKey(serviceId)) {
                rawValueListeners.put(serviceId, new HashMap<UUID, ValueConverter>());
            }
            HashMap<UUID, ValueConverter> serviceListeners = rawValueListeners.get(serviceId);
            if (serviceListeners.containsKey(characteristic)) {
                serviceListeners.remove(characteristic);
            }
            serviceListeners.put(characteristic, listener);
        }
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Mirror of subscribe: the same guards, then enableIndicate with false to turn updates off,
     * waiting up to 1500 ms for the descriptor callback.
     */
    public void unsubscribe(UUID serviceUuid, GattCharacteristicWrapper characteristic) {
        final Semaphore semaphore = new Semaphore(0);
        final BluetoothGattDescriptor descriptor = characteristic.getClientConfigDescriptor();
        if (characteristic.getSubscriptionState() == CharacteristicType.AvailabilityStatus.NOT_AVAILABLE || descriptor == null) {
            return;
        }

        final CharacteristicType.DescriptorWriteCallback descriptorWriteCallback = new CharacteristicType.DescriptorWriteCallback() {
            @Override
            public void onSubscriptionChanged(BluetoothGatt gatt, CharacteristicType.AvailabilityStatus status) {
                characteristic.applyDescriptor(descriptor);
                new StringBuilder("SUBSCRIBE TO CHARACTERISTIC ")
                        .append(characteristic.getUuid().toString())
                        .append(" ").append(characteristic.getSubscriptionState());
                semaphore.release();
            }
        };

        gattClient.setDescriptorListener(serviceUuid, characteristic.getUuid(), descriptorWriteCallback);
        gattClient.enableIndicate(
                characteristic.getCharacteristic().getService().getUuid(),
                characteristic.getUuid(),
                false
        );
        try {
            semaphore.tryAcquire(TIMEOUT_MS, TIMEOUT_UNIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Returns true only because the request was sent on API 21 or later; the client's MTU callback
     * wired in connect reports the outcome.
     */
    public boolean requestMtu(int mtu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gattClient.requestMtu(mtu);
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Averages with the previous value using integer division, which truncates toward zero: -60
     * and -71 give -131 / 2 = -65.
     */
    void smoothRssi(int newRssi) {
        this.rssi = (this.rssi + newRssi) / 2;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public String toString() {
        return "ScannedDevice{" +
                "rssi=" + rssi +
                ", bluetoothDevice=" + bluetoothDevice +
                '}';
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * Does nothing without a listener; connect and its client callbacks call this after changing
     * state.
     */
    void notifyStateListener() {
        if(stateListener != null){
            stateListener.onStateChanged(state);
        }
    }

    /**
     * Blocks for at most 30000 ms until the disconnect callback fires, then sets DISCONNECTED in
     * finally whatever happened.
     */
    public void disconnect() {
        final Semaphore sem = new Semaphore(0);
        final boolean[] disconnectDone = {false};
        try {
            // The wrapper chains to the listener set before this call. connect's disconnect
            // callback reads the field when it fires, so the callback reaches this wrapper.
            final DisconnectListener previous = disconnectListener;
            setDisconnectListener(new DisconnectListener() {
                @Override
                public void onDisconnected(BluetoothGatt gatt) {
                    disconnectDone[0] = true;
                    sem.release();
                    state = ConnectionState.DISCONNECTED;
                    if(previous != null) previous.onDisconnected(gatt);
                }
            });
            // Nothing is sent when the state is already DISCONNECTED or no client exists; the
            // state is still set in finally.
            if (state != ConnectionState.DISCONNECTED) {
                if (gattClient != null) {
                    gattClient.disconnect();
                    // The flag skips the wait if the callback already ran inside
                    // gattClient.disconnect(); the released permit would also make tryAcquire
                    // return at once.
                    if (!disconnectDone[0]) {
                        sem.tryAcquire(30000, TIMEOUT_UNIT);
                    }
                }
            }
        } catch (InterruptedException e) {
            // The caller was asked to stop; it keeps its interrupt status.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            state = ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Returns the client's map, keyed by service and then by characteristic UUID; needs a prior
     * connect.
     */
    public HashMap<UUID, HashMap<UUID, GattCharacteristicWrapper>> getCharacteristics() {
        return gattClient.getCharacteristics();
    }

    /**
     * Legal only from CONNECTING; any other state throws IllegalStateException, which the
     * discovery callback in connect catches.
     */
    public void markConnected() {
        if(state != ConnectionState.CONNECTING) {
            throw new IllegalStateException("Ths device is not awaiting connection completion Current STATE:" + state);
        }
        state = ConnectionState.CONNECTED;
    }

    public boolean isConnected() {
        return (state == ConnectionState.CONNECTED);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor; lastSeen, state and listeners are not
        // written.
        dest.writeParcelable(this.bluetoothDevice, flags);
        dest.writeInt(this.rssi);
        dest.writeByteArray(this.scanRecord);
    }

    public static final Creator<ScannedDevice> CREATOR = new Creator<ScannedDevice>() {
        @Override
        public ScannedDevice createFromParcel(Parcel in) {
            return new ScannedDevice(in);
        }

        @Override
        public ScannedDevice[] newArray(int size) {
            return new ScannedDevice[size];
        }
    };

    /**
     * Passed to the client's setConnectionPriority during connect; HIGH unless the caller picks
     * another.
     */
    public enum WritePriority {
        HIGH,
        MEDIUM,
        LOW
    }
}

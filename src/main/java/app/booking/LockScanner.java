/*
 * Runs the BLE scans that discover locks, keeps them in two lists matched by address, and starts
 * one open or firmware attempt at a time on the strongest recently seen lock. Locks from the
 * filtered scan live in nearbyDevices, locks from the two raw marker scans live in
 * connectedDevices, and registerDevice moves a lock between them. A scan-finished pass drops stale
 * or weak entries from nearbyDevices and reports losses and counts. connectInternal and
 * connectByName stop scanning, pick a lock through findClosest, and hold the connecting flag until
 * a result arrives.
 */
package app.booking;

import android.app.Activity;

import app.bluetooth.BleManager;
import app.bluetooth.ScannedDevice;
import app.bluetooth.action.ActionTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans for locks and connects to the closest one.
 */
final class LockScanner {
    /**
     * Threshold for reporting and keeping nearby locks: one at -79 is dropped on the next finished
     * pass, one at -78 stays but is not reported as found, and one at -77 is reported.
     */
    private static final int MIN_RSSI = -78;
    /**
     * Milliseconds since lastSeen after which findClosest ignores a lock and the finished pass
     * removes it.
     */
    static final long STALE_MS = 2000;

    /**
     * Total duration of connect attempts; it is added to every nearby lastSeen once an open
     * callback runs, then reset to zero.
     */
    private long totalConnectTime = 0;
    private final ArrayList<LockDevice> nearbyDevices = new ArrayList<>();
    private final ArrayList<LockDevice> connectedDevices = new ArrayList<>();
    private final HashMap<String, ArrayList<LockDevice>> devicesByAddress = new HashMap<>();
    /**
     * Blocks overlapping attempts. It is set before scanning stops and cleared by
     * notifyConnectResult or by the result and no-lock paths of connectByName.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private CountListener countListener;
    private DeviceListener deviceListener;
    private BleManager scanner;
    private Activity activity;

    /**
     * Callback for device count changes
     */
    interface CountListener {
        void onCountChanged(int count);
    }

    /**
     * Callback for device discovery
     */
    interface DeviceListener {
        void onDeviceFound(DeviceInfo deviceInfo);
        void onDeviceLost(DeviceInfo deviceInfo);
    }

    /**
     * Callback for connection result
     */
    interface ConnectCallback {
        void onConnectResult(String deviceName, DoorController.OpenStatus status, SiteOpenResponse.ResponseCode responseCode);
    }

    LockScanner(Activity activity) {
        this.scanner = new BleManager(activity);
        this.scanner.setScanTimings(4000L, 100L);
        this.activity = activity;
    }

    /**
     * Set callback for device count updates
     */
    final void setCountListener(CountListener listener) {
        this.countListener = listener;
    }

    /**
     * Set callback for device discovery notifications
     */
    final void setDeviceListener(DeviceListener listener) {
        this.deviceListener = listener;
    }

    /**
     * Connect to closest device with default minimum RSSI
     * @param credentials Site credentials for authentication
     * @param callback Connection result callback
     * @throws NotificationSupport.TokenException if connection fails
     */
    final void connect(SiteCredentials credentials, ConnectCallback callback) throws NotificationSupport.TokenException {
        connectInternal(credentials, callback, MIN_RSSI, null);
    }

    /**
     * Connect to closest device with custom minimum RSSI
     * @param credentials Site credentials for authentication
     * @param callback Connection result callback
     * @param minRssi Minimum RSSI threshold
     * @throws NotificationSupport.TokenException if connection fails
     */
    final void connectWithRssi(SiteCredentials credentials, ConnectCallback callback, int minRssi) throws NotificationSupport.TokenException {
        connectInternal(credentials, callback, minRssi, null);
    }

    /** Connect to the closest device without a minimum RSSI. */
    final void connectNearest(SiteCredentials credentials, ConnectCallback callback, DeviceInfo deviceInfo) throws NotificationSupport.TokenException {
        connectInternal(credentials, callback, null, deviceInfo);
    }

    /**
     * Connects to the closest device whose RSSI is above minRssi, or to the closest one when minRssi is null.
     */
    final void connectInternal(SiteCredentials credentials, ConnectCallback callback, Integer minRssi, DeviceInfo deviceInfo) throws NotificationSupport.TokenException {
        // A second call while an attempt is running fails at once rather than waiting.
        if(connecting.get()) throw new IllegalStateException("Connection process launched already");

        final long attemptStart = new Date().getTime();

        connecting.set(true);
        // Scanning stops before a lock is chosen, so findClosest works only on what has been
        // collected so far.
        stopScanning();

        // A null minRssi accepts every recently seen lock; because presenceCheck is false, only
        // nearbyDevices is searched.
        final LockDevice lock = findClosest(minRssi, false);

        // With no candidate, the callback gets NO_DOORS_IN_RANGE and the flag clears; the
        // attempt's duration stays in totalConnectTime until a later open callback applies it.
        if (lock == null) {
            notifyConnectResult(callback, DoorController.OpenStatus.NO_DOORS_IN_RANGE, null, SiteOpenResponse.ResponseCode.UNKNOWN_RESPONSE);
            totalConnectTime += new Date().getTime() - attemptStart;
            return;
        }

        ConnectCallback javaCallback = new ConnectCallback() {
            @Override
            public void onConnectResult(String deviceName, DoorController.OpenStatus status, SiteOpenResponse.ResponseCode responseCode) {
                if (status == DoorController.OpenStatus.COMPLETED) {
                    notifyConnectResult(callback, status, deviceName, responseCode);
                    totalConnectTime += new Date().getTime() - attemptStart;
                } else {
                    notifyConnectResult(callback, status, deviceName, responseCode);
                    totalConnectTime += new Date().getTime() - attemptStart;
                }

                // Moving each lastSeen forward by the time spent connecting keeps locks from
                // leaving the STALE_MS window only because scanning was stopped. Example: a lock
                // seen 1500 ms before a 3000 ms attempt is still 1500 ms old afterward.
                synchronized (nearbyDevices) {
                    for (int i = 0; i < nearbyDevices.size(); i++) {
                        long lastSeen = nearbyDevices.get(i).getLastSeen().getTime();
                        nearbyDevices.get(i).setLastSeen(new Date(lastSeen + totalConnectTime));
                    }
                    totalConnectTime = 0;
                }
            }
        };

        // A token error clears the flag through notifyConnectResult with no callback, and is then
        // rethrown as a new exception that carries only the message.
        try {
            connectDevice(lock, credentials, javaCallback);
        } catch (NotificationSupport.TokenException e) {
            e.printStackTrace();
            notifyConnectResult(null, null, null, SiteOpenResponse.ResponseCode.UNKNOWN_RESPONSE);
            throw new NotificationSupport.TokenException(e.getMessage());
        }
    }


    /**
     * Firmware path: it prefers a marker-scan lock stronger than -70, and otherwise falls back to
     * nearbyDevices with the same limit.
     */
    final void connectByName(final String name, FirmwareInfo stackFile, FirmwareInfo appFile, final FirmwareFiles.UpdateListener updateListener, final FirmwareFiles.StateCallback stateCallback) throws NotificationSupport.TokenException {
        if(connecting.get()) throw new IllegalStateException("Connection process launched already");

        final long connectionCallTime = new Date().getTime();

        connecting.set(true);
        stopScanning();

        LockDevice lock = findClosest(-70, true);

        if(lock != null) try {
            lock.sendCommand(activity, name, stackFile, appFile, updateListener, new FirmwareFiles.StateCallback() {
                @Override
                public void onResult(ActionTask.ActionOutcome result, LockResult lockResult) {
                    // The flag clears before the caller sees the result, so the caller may start a
                    // new attempt from inside its callback.
                    connecting.set(false);
                    stateCallback.onResult(result, lockResult);
                }
            });
        } catch (NotificationSupport.TokenException e) {
            e.printStackTrace();
            notifyConnectResult(null, null, null, SiteOpenResponse.ResponseCode.UNKNOWN_RESPONSE);
            throw new NotificationSupport.TokenException(e.getMessage());
        } else {
            // With no lock, the flag clears and the caller gets TIMED_OUT with a null LockResult.
            connecting.set(false);
            stateCallback.onResult(ActionTask.ActionOutcome.TIMED_OUT, null);
            totalConnectTime += new Date().getTime() - connectionCallTime;
        }
    }


    private void connectDevice(final LockDevice lock, final SiteCredentials credentials, final ConnectCallback callback) throws NotificationSupport.TokenException {
        final AtomicBoolean done = new AtomicBoolean(false);

        // Turns the lock's reply into an OpenStatus: OPENED becomes COMPLETED and FAILED becomes
        // FAILED, while BUSY becomes INCOMPLETE with the lock's code; any other reply, or an
        // action that did not complete, gives INCOMPLETE with UNKNOWN_RESPONSE.
        lock.connect(activity, credentials, new MessageHandler() {
            @Override
            public void handle(ActionTask.ActionOutcome outcome, OpenDoorTask.Outcome responseType, SiteOpenResponse.ResponseCode code) {
                if (outcome == ActionTask.ActionOutcome.COMPLETED) {
                    switch (responseType) {
                        case OPENED:
                            callback.onConnectResult(lock.getDisplayName(), DoorController.OpenStatus.COMPLETED, code);
                            break;
                        case FAILED:
                            callback.onConnectResult(lock.getDisplayName(), DoorController.OpenStatus.FAILED, code);
                            break;
                        case BUSY:
                            callback.onConnectResult(lock.getDisplayName(), DoorController.OpenStatus.INCOMPLETE, code);
                            break;
                        default:
                            callback.onConnectResult(lock.getDisplayName(), DoorController.OpenStatus.INCOMPLETE, SiteOpenResponse.ResponseCode.UNKNOWN_RESPONSE);
                            break;
                    }
                } else {
                    callback.onConnectResult(lock.getDisplayName(), DoorController.OpenStatus.INCOMPLETE, SiteOpenResponse.ResponseCode.UNKNOWN_RESPONSE);
                }

                done.set(true);
            }
        });
    }

    /**
     * Clears connecting after the optional callback; the open path depends on this to allow the
     * next attempt.
     */
    private void notifyConnectResult(ConnectCallback callback, DoorController.OpenStatus status, String deviceName, SiteOpenResponse.ResponseCode responseCode) {
        if (callback != null) {
            callback.onConnectResult(deviceName, status, responseCode);
        }
        connecting.set(false);
    }

    /**
     * usePresence true means the sighting came from a marker scan, so the lock is removed from
     * nearbyDevices and kept in connectedDevices; false does the reverse. Entries are matched by
     * Bluetooth address.
     */
    private LockDevice registerDevice(ScannedDevice device, boolean usePresence) {
        LockDevice nearbyHostDevice;
        LockDevice presenceHostDevice = null;
        boolean shouldUpdateCount = false;
        int nearbyCount = 0;
        synchronized (nearbyDevices) {

            nearbyHostDevice = null;
            for (LockDevice lock : nearbyDevices) {
                if (lock.getDevice().getBluetoothDevice().getAddress().equals(device.getBluetoothDevice().getAddress())) {
                    nearbyHostDevice = lock;
                }
            }

            if (nearbyHostDevice == null) {
                // A lock missing from a list gets a new LockDevice, which is added only when this
                // sighting belongs to that list and is otherwise discarded.
                nearbyHostDevice = new LockDevice(device);
                if(!usePresence) {
                    nearbyDevices.add(nearbyHostDevice);
                    shouldUpdateCount = true;
                }
            } else {
                // An existing entry is refreshed in place, which resets its lastSeen and registers
                // its converters again.
                nearbyHostDevice.updateDevice(device);
                if(usePresence) {
                    nearbyDevices.remove(nearbyHostDevice);
                    shouldUpdateCount = true;
                }
            }

            nearbyCount = nearbyDevices.size();
        }

        synchronized (connectedDevices) {

            for (LockDevice lock : connectedDevices) {
                if (lock.getDevice().getBluetoothDevice().getAddress().equals(device.getBluetoothDevice().getAddress())) {
                    presenceHostDevice = lock;
                }
            }

            if (presenceHostDevice == null) {
                presenceHostDevice = new LockDevice(device);
                if(usePresence) {
                    connectedDevices.add(presenceHostDevice);
                    shouldUpdateCount = true;
                }
            } else {
                presenceHostDevice.updateDevice(device);
                if(!usePresence) {
                    connectedDevices.remove(presenceHostDevice);
                    shouldUpdateCount = true;
                }
            }
        }

        // The count reported is always the nearbyDevices size taken inside its lock, even when
        // only connectedDevices changed.
        if(shouldUpdateCount && countListener != null) {
            countListener.onCountChanged(nearbyCount);
        }

        // Returns the entry from the list this sighting belongs to.
        return usePresence ? presenceHostDevice : nearbyHostDevice;
    }

    /**
     * Returns the strongest lock seen within STALE_MS whose RSSI is strictly above minRssi; with
     * -78, a lock at -78 is skipped, as is one last seen 2001 ms ago. With presenceCheck, a
     * marker-scan lock wins whenever any qualifies.
     */
    final LockDevice findClosest(Integer minRssi, boolean presenceCheck) {
        ArrayList<LockDevice> devices = new ArrayList<>();
        long currentTime = new Date().getTime();

        if(presenceCheck) {
            synchronized (connectedDevices) {
                for(int i=0; i<connectedDevices.size(); i++) {
                    long lastSeen = connectedDevices.get(i).getLastSeen().getTime();
                    if(currentTime - lastSeen <= STALE_MS && (minRssi == null || connectedDevices.get(i).getRssi() > minRssi)) {
                        devices.add(connectedDevices.get(i));
                    }
                }

                if(connectedDevices.size() > 0) {
                    // As a side effect, the shared list is also reordered strongest-first.
                    Collections.sort(connectedDevices, new RssiComparator());
                }

            }

            if(devices.size() > 0) {
                Collections.sort(devices, new RssiComparator());
                return devices.get(0);
            }


        }


        // This local list shadows the field, so the shared list below has to be reached through
        // this.
        ArrayList<LockDevice> nearbyDevices = new ArrayList<>();

        synchronized (this.nearbyDevices) {

            for(int i=0; i<this.nearbyDevices.size(); i++) {
                long lastSeen = this.nearbyDevices.get(i).getLastSeen().getTime();
                if(currentTime - lastSeen <= STALE_MS && (minRssi == null || this.nearbyDevices.get(i).getRssi() > minRssi)) {
                    nearbyDevices.add(this.nearbyDevices.get(i));
                }
            }

            if(this.nearbyDevices.size() > 0) {
                Collections.sort(this.nearbyDevices, new RssiComparator());
            }
        }

        if(nearbyDevices.size() > 0) {
            Collections.sort(nearbyDevices, new RssiComparator());
        }

        return nearbyDevices.size() > 0 ? nearbyDevices.get(0) : null;
    }

    /**
     * Clears both lists, then starts three scans: the filtered one feeding nearbyDevices and two
     * raw marker scans feeding connectedDevices.
     */
    final void setupScanning() {
        synchronized (nearbyDevices) {
            nearbyDevices.clear();
        }
        synchronized (connectedDevices) {
            connectedDevices.clear();
        }

        // Runs at scan end and after each filtered sighting. Removals are collected first, then
        // applied, and listeners are called outside the lock.
        BleManager.ScanFinishedCallback finishCallback = new BleManager.ScanFinishedCallback() {
            @Override
            public void onFinished() {
                Date now = new Date();
                ArrayList<LockDevice> toRemove = new ArrayList<>();
                boolean changed = false;
                int count = 0;
                synchronized (nearbyDevices) {
                    // 1️⃣ Collect devices that are stale OR too weak
                    for (Iterator<LockDevice> it = nearbyDevices.iterator(); it.hasNext();) {
                        LockDevice device = it.next();
                        // Removes a lock older than STALE_MS or weaker than MIN_RSSI; a null
                        // lastSeen only skips the age test.
                        if ((device.getLastSeen() != null &&
                                (now.getTime() - device.getLastSeen().getTime()) > STALE_MS)
                                || device.getRssi() < MIN_RSSI) {

                            toRemove.add(device);
                            device.getRssi();
                            changed = true;
                        }
                    }

                    // 2️⃣ Actually remove them safely
                    for (LockDevice device : toRemove) {
                        nearbyDevices.remove(device);
                    }

                    count = nearbyDevices.size();
                }



                // 3️⃣ Trigger callbacks outside the loop
                if (changed) {
                    // Each lost lock is reported as a DeviceInfo built after it has left the list.
                    if(deviceListener != null) for(LockDevice lostLock : toRemove) {
                        deviceListener.onDeviceLost(new DeviceInfo(lostLock));
                    }
                    if (countListener != null) {
                        countListener.onCountChanged(count);
                    }
                }
            }
        };


        // Sightings that match keyData at the given offset register as nearby locks.
        scanner.startFilteredScanWithCallback(LockDevice.keyData, LockDevice.SEED_OFFSET, LockDevice.KEY_PADDING, new BleManager.ScanListener() {

            @Override
            public void onScanComplete() {

            }

            @Override
            public void onDeviceFound(ScannedDevice scannedDevice) {
                LockDevice registered = registerDevice(scannedDevice, false);

                if(deviceListener != null) {
                    // The check uses the RSSI of the registered LockDevice, while the DeviceInfo
                    // sent out takes its address, name and RSSI from the scan result itself.
                    if(registered.getRssi() > MIN_RSSI) {
                        deviceListener.onDeviceFound(new DeviceInfo(scannedDevice.getBluetoothDevice().getAddress(), scannedDevice.getName(), scannedDevice.getRssi()));
                    }

                    // Pruning also runs after every sighting, but only while a device listener is
                    // set.
                    finishCallback.onFinished();
                }
            }
        }, true, finishCallback);

        // Devices advertising either marker register with usePresence true, which moves them to
        // connectedDevices.
        scanner.startRawScanDuplicates(LockDevice.fduModeKey, new BleManager.ScanListener() {
            @Override
            public void onScanComplete() {

            }

            @Override
            public void onDeviceFound(ScannedDevice scannedDevice) {
                registerDevice(scannedDevice, true);
            }
        }, true);

        scanner.startRawScanDuplicates(LockDevice.appLoaderKey, new BleManager.ScanListener() {
            @Override
            public void onScanComplete() {

            }

            @Override
            public void onDeviceFound(ScannedDevice scannedDevice) {
                registerDevice(scannedDevice, true);
            }
        }, true);
    }

    class RssiComparator implements Comparator<LockDevice> {
        private RssiComparator() {}

        @Override
        public int compare(LockDevice a, LockDevice b) {
            // Sorts in descending order: a at -60 and b at -70 gives -10, so a comes first.
            return b.getRssi() - a.getRssi(); // descending
        }
    }

    public final void stopScanning() {
        scanner.stopScan();
    }

    /**
     * Same as stopScanning; the lists are kept until startScanning clears them.
     */
    public final void pauseScanning() {
        stopScanning();
    }

    public final void startScanning() {
        // Restarting always clears both lists, so locks must be seen again before a connect can
        // find them.
        setupScanning();
    }

    public final boolean isScanning() {
        return scanner.checkBluetoothStatus();
    }

    /**
     * Identity comparison: true only for the same Activity instance that was passed to the
     * constructor.
     */
    final boolean isForActivity(Activity activity) {
        return this.activity == activity;
    }
}

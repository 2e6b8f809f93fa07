/*
 * Starts and stops Bluetooth LE scans whose results are filtered per listener, on top of the
 * shared ScanManager singleton. Each start call registers a filter-to-listener pair and builds a
 * ScanHandler suited to the API level. That handler's onDeviceFound merges each sighting into a
 * devices map keyed by address, then forwards the merged record to every listener whose filter
 * accepts the scan record. The handler is passed to ScanManager, which creates a scan thread only
 * if none is running. Listeners and device records outlive individual scans within one instance,
 * and the timings from setScanTimings are static, so they apply to every scan thread.
 */
package app.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class BleManager {
    /**
     * Request code passed to requestPermissions for coarse location; the Activity gets it back in
     * its permission-result callback, which lets it tell this request apart from others.
     */
    public static final int REQUEST_CODE = 1;

    /**
     * A process-wide flag shared by every instance; it is written through setDebugMode and read
     * within the package through isDebugMode.
     */
    private static boolean debugMode = false;

    private final Context context;
    /**
     * Maps each filter to its listener; access is guarded by synchronizing on the map itself,
     * because scan callbacks iterate it while start calls modify it.
     */
    private final HashMap<UuidFilter, ScanListener> listeners = new HashMap<>();
    /**
     * Holds the latest merged record for each device address; this class adds and replaces entries
     * but never removes them, so records persist across scans of this instance.
     */
    private final HashMap<String, ScannedDevice> devices = new HashMap<>();

    private final BluetoothManager bluetoothManager;
    private final BluetoothAdapter bluetoothAdapter;

    public BleManager(Context context) {
        this.context = context;
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
    }

    private void startScan(final UuidFilter filter, final ScanListener listener) {
        startScanInternal(filter, listener, true, null);
    }

    /**
     * Shared path for every public start method. The duplicates flag decides whether a fresh
     * sighting replaces the stored record for its address. If callback is non-null, it runs each
     * time the scan thread finishes a scan period, not only when scanning ends.
     */
    private void startScanInternal(final UuidFilter filter, final ScanListener listener, final boolean duplicates, final ScanFinishedCallback callback) {
        // Only an Activity can show the enable-Bluetooth request and the permission dialog. The
        // boolean result is ignored, so the scan still starts when Bluetooth is off or permission
        // is missing.
        if (context instanceof Activity) {
            checkBluetoothStatus((Activity) context);
        }
        // An existing key for which matches returns true is removed first (only the first such
        // key), so starting the same filter again swaps in the new listener instead of adding a
        // second one.
        synchronized (listeners) {
            UuidFilter fToRemove = null;
            for (UuidFilter f : listeners.keySet()) {
                if (f.matches(filter)) {
                    fToRemove = f;
                    break;
                }
            }
            if (fToRemove != null) {
                listeners.remove(fToRemove);
            }
            listeners.put(filter, listener);
        }
        // getInstance returns null until ScanManager.init has run once; after that the same
        // manager is reused and only its handler is swapped.
        ScanManager scanManager = ScanManager.getInstance();

        final ScanHandler handler;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            handler = new LollipopScanCallback() {
                @Override
                public void onDeviceFound(ScannedDevice device) {
                    // With duplicates false, the first record for an address is kept and later
                    // sightings only feed its RSSI and timestamp; with true, each sighting
                    // replaces the record. Example: address A is seen at -70 and then at -60 with
                    // duplicates false, so the first object stays and receives -60 through
                    // smoothRssi.
                    if (duplicates || !devices.containsKey(device.getBluetoothDevice().getAddress())) {
                        devices.put(device.getBluetoothDevice().getAddress(), device);
                    }
                    ScannedDevice d = devices.get(device.getBluetoothDevice().getAddress());
                    d.smoothRssi(device.getRssi());
                    d.setLastSeen(new Date());

                    // The filter is tested against the incoming sighting's scan record, but
                    // listeners receive the stored record d, which may be an older object for the
                    // same address.
                    synchronized (listeners) {
                        for (Map.Entry<UuidFilter, ScanListener> entry : listeners.entrySet()) {
                            UuidFilter f = entry.getKey();
                            ScanListener l = entry.getValue();
                            if (f.containsPattern(device.getScanRecord())) {
                                l.onDeviceFound(d);
                            }
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    listener.onScanComplete();
                }
            };
        } else {
            handler = new LegacyScanCallback() {

                @Override
                public void onDeviceFound(ScannedDevice device) {
                    if (duplicates || !devices.containsKey(device.getBluetoothDevice().getAddress())) {
                        devices.put(device.getBluetoothDevice().getAddress(), device);
                    }
                    ScannedDevice d = devices.get(device.getBluetoothDevice().getAddress());
                    d.smoothRssi(device.getRssi());
                    d.setLastSeen(new Date());

                    synchronized (listeners) {
                        for (Map.Entry<UuidFilter, ScanListener> entry : listeners.entrySet()) {
                            UuidFilter f = entry.getKey();
                            ScanListener l = entry.getValue();
                            if (f.containsPattern(device.getScanRecord())) {
                                l.onDeviceFound(d);
                            }
                        }
                    }
                }
            };
        }
        // The first start creates the singleton with this handler. Later starts replace the
        // handler, and a running thread adopts it from its next period because the thread keeps
        // only its newest handler.
        if (scanManager == null) {
            scanManager = ScanManager.init(bluetoothManager, handler);
        } else {
            scanManager.setHandler(handler);
        }

        // With a null callback, the stop listener set by an earlier call stays on the manager. The
        // manager copies its stop listener into a thread only when startScan creates a new thread,
        // so a listener set while a thread runs takes effect with the next thread.
        if (callback != null) {
            scanManager.setStopListener(new ScanThread.ThreadStopListener() {
                @Override
                public void onStopped() {
                    callback.onFinished();
                }
            });
        }

        // Does nothing while a scan thread is running and not interrupted, so repeated starts
        // share one thread.
        scanManager.startScan();
    }

    public interface ScanListener {
        void onDeviceFound(ScannedDevice sd);

        void onScanComplete();
    }

    public interface ScanFinishedCallback {
        void onFinished();
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Returns true only when Bluetooth is on and, from API level M onward, coarse location is
     * granted. A false result does not wait for the user: the enable request or the dialog has
     * only been launched, so the caller has to check again later.
     */
    public static boolean checkBluetoothStatus(final Activity context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            // request user to enable bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Explains the need for location first. The permission request is issued only when the
            // dialog is dismissed, by any means, since the OK button has no handler of its own and
            // just dismisses the dialog.
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            final Resources res = context.getResources();
            builder.setTitle(res.getString(AppResources.StringRes.request_location_title));
            builder.setMessage(res.getString(AppResources.StringRes.request_location_content));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    // requestPermissions exists only from API level M; the enclosing branch
                    // already guarantees that level here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        context.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
                    }
                }

            });
            // The dialog must be shown on the UI thread; runOnUiThread posts the call when invoked
            // from another thread and runs it at once on the UI thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Sets the static ScanThread timings in milliseconds. Every scan thread reads them at each
     * wait, so a running scan picks up new values at its next period. Example: (3000, 2000) scans
     * for 3 s and then pauses for 2 s. A period of 0 is accepted.
     */
    public void setScanTimings(long period, long sleep) {
        if (period < 0) {
            throw new IllegalArgumentException("Scan period cannot be negative");
        }
        if (sleep < 0) {
            throw new IllegalArgumentException("Scan sleep cannot be negative");
        }
        // Any sleep below 50 ms is rejected, which already covers the negative case checked above.
        if (sleep < 50) {
            throw new IllegalArgumentException("Scan sleep cannot be lower than 50ms");
        }
        ScanThread.scanPeriod = period;
        ScanThread.scanSleep = sleep;
    }

    /**
     * The filter bytes, offset and length go unchanged to ManufacturerFilter; duplicates are
     * allowed and no finish callback is set.
     */
    public void startFilteredScan(byte[] filter, byte maskOffset, byte maskLength, ScanListener listener) {
        startScan(new ManufacturerFilter(filter, maskOffset, maskLength), listener);
    }

    public void startFilteredScanDuplicates(byte[] filter, byte maskOffset, byte maskLength, ScanListener listener, boolean allowDuplicates) {
        startScanInternal(new ManufacturerFilter(filter, maskOffset, maskLength), listener, allowDuplicates, null);
    }

    public void startFilteredScanWithCallback(byte[] filter, byte maskOffset, byte maskLength, ScanListener listener, boolean allowDuplicates, ScanFinishedCallback scanFinishedCallback) {
        startScanInternal(new ManufacturerFilter(filter, maskOffset, maskLength), listener, allowDuplicates, scanFinishedCallback);
    }

    /**
     * Raw variant: the ManufacturerFilter is built from the bytes alone, duplicates are allowed
     * and no finish callback is set.
     */
    public void startRawScan(byte[] toScan, ScanListener listener) {
        startScan(new ManufacturerFilter(toScan), listener);
    }

    @SuppressWarnings("unused")
    public void startRawScanDuplicates(byte[] toScan, ScanListener listener, boolean allowDuplicates) {
        startScanInternal(new ManufacturerFilter(toScan), listener, allowDuplicates, null);
    }

    /**
     * Blocks the caller until the scan thread ends, via ScanManager's interrupt and join. No
     * onScanComplete is sent, and listeners and stored devices are kept, so a later start reuses
     * them.
     */
    public void stopScan() {
        ScanManager scanManager = ScanManager.getInstance();
        if (scanManager != null) {
            scanManager.stopScan();
        }
    }

    /**
     * Same as startFilteredScan, but it matches service data through ServiceDataFilter.
     */
    public void startServiceDataScan(byte[] toScan, byte maskOffset, byte maskLength, ScanListener listener) {
        startScan(new ServiceDataFilter(toScan, maskOffset, maskLength), listener);
    }

    /**
     * This instance form requires the constructor's context to be an Activity and throws
     * IllegalStateException otherwise.
     */
    public boolean checkBluetoothStatus() {
        if (!(context instanceof Activity)) {
            throw new IllegalStateException(
                    "This function is not available with current context. Use BLEManager.checkBluetoothStatusAndAsk with an Activity as parameter.");
        }
        return checkBluetoothStatus((Activity) context);
    }
}

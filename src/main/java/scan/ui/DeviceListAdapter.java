/*
 * Backs an Android list of scanned Bluetooth devices, one row per device address, showing a
 * display name or the address together with the latest RSSI. Scan results go through addOrUpdate,
 * which either refreshes the RSSI of the device already held for that address or appends a new
 * one. Every change calls notifyDataSetChanged, so the list redraws through getView. An optional
 * name map replaces addresses with names.
 */
package scan.ui;

import app.bluetooth.AppResources;
import app.bluetooth.ScannedDevice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListAdapter extends BaseAdapter {

    /**
     * Kept in first-seen order; positions in this list are the adapter's row positions and item
     * ids.
     */
    private final ArrayList<ScannedDevice> devices;
    private Context context;
    private HashMap<String, String> nameByAddress = null;

    public DeviceListAdapter(Context context) {
        this.context = context;
        devices = new ArrayList<>();
    }

    /**
     * Linear search by address string, so two different objects with the same address count as one
     * device.
     */
    private ScannedDevice findDevice(final ScannedDevice scannedDevice) {
        for (ScannedDevice d : devices) {
            if (d.getBluetoothDevice().getAddress().equals(scannedDevice.getBluetoothDevice().getAddress())) {
                return d;
            }

        }
        return null;
    }

    public ScannedDevice getDevice(final int pos) {
        return devices.get(pos);
    }

    public void addOrUpdate(final ScannedDevice scannedDevice) {
        final ScannedDevice device = findDevice(scannedDevice);
        if (device != null) {
            // Only the RSSI is copied, and the held object stays in the list, so its row position
            // does not change.
            device.setRssi(scannedDevice.getRssi());
        } else {
            devices.add(scannedDevice);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Passing null makes rows show plain addresses again.
     */
    public void setNameByAddress(HashMap<String, String> nameByAddress) {
        this.nameByAddress = nameByAddress;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return getDevice(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int pos, View view, final ViewGroup viewGroup) {
        final ScannedDevice device = getDevice(pos);

        // Create view if it's null
        if (view == null) {
            // A row is inflated only when no recycled view is passed in; attachToRoot is false
            // because the list attaches the row itself.
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(AppResources.LayoutRes.scanned_device_row, viewGroup, false);
        }

        // Update views
        final TextView macText = view.findViewById(AppResources.IdRes.macText);
        // An address that is missing from the map falls back to the address itself.
        if (nameByAddress != null) {
            final String address = device.getBluetoothDevice().getAddress();
            if (nameByAddress.containsKey(address)) {
                macText.setText(nameByAddress.get(address));
            } else {
                macText.setText(address);
            }
        } else {
            macText.setText(device.getBluetoothDevice().getAddress());
        }
        final TextView rssiText = view.findViewById(AppResources.IdRes.rssiText);
        // Concatenating with an empty string turns the int into text, because setText with an int
        // argument would treat it as a resource id.
        rssiText.setText(device.getRssi() + "");

        return view;
    }
}

/*
 * Checks that DeviceListAdapter keeps one row per device address and updates it in place. Each row
 * shows either the address or a name from a map set later, together with the latest RSSI. Setting
 * the names notifies registered observers once, so rows on screen are redrawn.
 */
package scan.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.bluetooth.AppResources;
import app.bluetooth.ScannedDevice;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowAddressOrKnownNameAndRssi() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceListAdapter adapter = new DeviceListAdapter(app);
        ScannedDevice device = new ScannedDevice(app, "00:11:22:33:44:55");
        device.setRssi(-61);
        adapter.addOrUpdate(device);
        ScannedDevice again = new ScannedDevice(app, "00:11:22:33:44:55");
        again.setRssi(-70);
        // A second device with the same address replaces the first entry, so the count stays 1 and
        // the row shows -70.
        adapter.addOrUpdate(again);

        assertEquals(1, adapter.getCount());
        // With null as the recycled view, the adapter must build a new row.
        View row = adapter.getView(0, null, new FrameLayout(app));
        assertEquals("00:11:22:33:44:55", text(row, AppResources.IdRes.macText));
        assertEquals("-70", text(row, AppResources.IdRes.rssiText));

        HashMap<String, String> names = new HashMap<>();
        names.put("00:11:22:33:44:55", "Front door");
        // A one-element array lets the anonymous observer count changes from inside its method.
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        adapter.setNameByAddress(names);
        // Rows on screen are redrawn with the new names.
        assertEquals(1, changes[0]);
        View named = adapter.getView(0, null, new FrameLayout(app));
        assertEquals("Front door", text(named, AppResources.IdRes.macText));

        // A device the map doesn't name shows its address, also in a row recycled from a named one.
        adapter.addOrUpdate(new ScannedDevice(app, "00:11:22:33:44:66"));
        // The named row is passed in for reuse, so the address must overwrite the name text it
        // still holds.
        assertEquals("00:11:22:33:44:66", text(adapter.getView(1, named, new FrameLayout(app)), AppResources.IdRes.macText));
    }
}

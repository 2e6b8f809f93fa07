/*
 * Connects, reads all values and enables notifications. The list begins with ConnectTask, so
 * ActionTask appends no DisconnectTask and the device stays connected after a successful run.
 */
package app.bluetooth.action;

import app.bluetooth.ScannedDevice;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConnectTask2 extends ActionTask {
    private final Context context;

    public ConnectTask2(Activity context) {
        super(context);
        this.context = context;
    }

    @Override
    public List<BleAction> createActions(ScannedDevice device) {
        List<BleAction> actions = new ArrayList<>();
        actions.add(new ConnectTask(context, device));
        actions.add(new ReadAllTask(device));
        actions.add(new EnableNotificationsTask(device));
        return actions;
    }
}

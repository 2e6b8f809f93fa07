/*
 * Runs a single DisconnectTask. On a disconnected device ActionTask first prepends a ConnectTask
 * and appends a second DisconnectTask, because the list does not begin with ConnectTask.
 */
package app.bluetooth.action;

import app.bluetooth.ScannedDevice;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SingleActionTask extends ActionTask {
    private final Context context;

    public SingleActionTask(Activity context) {
        super(context);
        this.context = context;
    }

    @Override
    public List<BleAction> createActions(ScannedDevice device) {
        List<BleAction> actions = new ArrayList<>();
        actions.add(new DisconnectTask(device));
        return actions;
    }
}

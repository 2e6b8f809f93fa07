/*
 * Runs a subclass-built list of Bluetooth actions in order on AsyncTask's background thread and
 * reports progress and outcome back on the UI thread. doInBackground calls runActions, which gets
 * the list from createActions and wraps it with a ConnectTask and DisconnectTask when the device
 * starts disconnected. It then submits each action to an executor and waits for it before moving
 * on. Each action's reported progress is weighted into one percentage that onProgressUpdate passes
 * to the StepListener. The final ActionOutcome goes through onPostExecute and onResult to the
 * ResultListener.
 */
package app.bluetooth.action;

import app.bluetooth.BleManager;
import app.bluetooth.ScannedDevice;
import app.bluetooth.action.BleAction.ActionResult;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * The class manages a set of {@link BleAction}s and runs them one after the other. If the
 * bluetooth device passed is disconnected and no {@link ConnectTask} is first on the list
 * provided, a {@link ConnectTask} is added at the start and a {@link DisconnectTask} at the end.
 * If a {@link ConnectTask} has been added manually these actions are not added.
 * </p>
 */
@SuppressWarnings("ALL")
public abstract class ActionTask extends AsyncTask<ScannedDevice, Integer, ActionTask.ActionOutcome> {
    private static final int MAX_PROGRESS = 100;
    private final Context context;
    /**
     * Passed to the added ConnectTask; null selects the two-argument ConnectTask constructor.
     */
    private final Long timeoutMs;
    /**
     * Passed to the added DisconnectTask; null selects the one-argument DisconnectTask
     * constructor.
     */
    private final Long extraTimeoutMs;
    /**
     * Sum of each action's reported progress (0 to 100) times its weight; reset to 0 at the start
     * of runActions.
     */
    private float progressSoFar;
    /**
     * Sum of all action weights, including any added connect and disconnect, so progressSoFar
     * divided by it gives a 0 to 100 weighted average.
     */
    private float totalWeight;
    private ResultListener resultListener;
    private StepListener stepListener;
    private int currentStep;


    public ActionTask(Activity context, Long timeoutMs, Long extraTimeoutMs) {
        this.context = context;
        this.timeoutMs = timeoutMs;
        this.extraTimeoutMs = extraTimeoutMs;
    }

    /**
     * The only constructor taking a plain Context; with a non-Activity context runActions skips
     * the Bluetooth status check, and no extra disconnect timeout is set.
     */
    public ActionTask(Context context, Long timeoutMs) {
        this.context = context;
        this.timeoutMs = timeoutMs;
        this.extraTimeoutMs = null;
    }

    public ActionTask(Activity context) {
        this.context = context;
        this.timeoutMs = null;
        this.extraTimeoutMs = null;
    }

    /**
     * Called once per run with the first device. The returned list must be mutable, because
     * runActions may insert a ConnectTask at its head and append a DisconnectTask.
     */
    public abstract List<BleAction> createActions(ScannedDevice device);

    private void computeTotalWeight(List<BleAction> actions) {
        float weight = 0;
        for (BleAction action : actions) {
            weight += action.getProgressWeight();

        }
        this.totalWeight = weight;
    }

    @SuppressWarnings("WeakerAccess")
    protected final ActionOutcome runActions(ScannedDevice... devices) {


        ScannedDevice selectedDevice = null;

        if (context instanceof Activity) {
            BleManager.checkBluetoothStatus((Activity) context);
        }



        boolean notifyDisconnect = false;
        currentStep = 0;

        progressSoFar = 0;

        // Only the first device is used; an empty array throws ArrayIndexOutOfBoundsException.
        selectedDevice = devices[0];
        List<BleAction> actions = createActions(selectedDevice);

        if (selectedDevice.getState() == ScannedDevice.ConnectionState.DISCONNECTED) {
            // A list that already starts with ConnectTask gets nothing added, so no DisconnectTask
            // is appended and the device stays as the actions leave it.
            if (actions.size() == 0 || !(actions.get(0) instanceof ConnectTask)) {

                ConnectTask task;

                // Merged service-to-characteristics map built from every action's getDependencies,
                // handed to the added ConnectTask through storeAndLogServices.
                HashMap<UUID, List<UUID>> dependencies = new HashMap<>();

                // Dependencies are grouped by service; a later action's list for the same service
                // replaces an earlier one in dependencies.
                for (BleAction action : actions) {
                    HashMap<UUID, List<UUID>> dep = action.getDependencies();
                    for (UUID key : dep.keySet()) {
                        List<UUID> values = dep.get(key);
                        for (UUID val : values) {
                            if (!dep.get(key).contains(val)) {
                                dep.get(key).add(val);
                            }
                        }

                        dependencies.put(key, values);
                    }
                }
                if (timeoutMs == null) {
                    task = new ConnectTask(context, selectedDevice);
                } else {
                    task = new ConnectTask(context, selectedDevice, timeoutMs);
                }

                task.storeAndLogServices(dependencies);

                actions.add(0, task);
                if (extraTimeoutMs == null) {
                    actions.add(new DisconnectTask(selectedDevice));
                } else {
                    actions.add(new DisconnectTask(selectedDevice, extraTimeoutMs));
                }

                // Marks that this run opened the connection, so any failing result below
                // disconnects the device.
                notifyDisconnect = true;
            }
        }


        // Computed after the connect and disconnect actions are added, so their weights count
        // toward the percentage.
        computeTotalWeight(actions);

        // Each action is awaited, or timed out, before the next is submitted, so actions run one
        // after another.
        int nThreads = 4;
        ExecutorService executor = Executors.newFixedThreadPool(nThreads);
        int i = 0;
        // Stays FAILED if the list is empty; each action that succeeds sets it to COMPLETED.
        ActionOutcome outcome = ActionOutcome.FAILED;
        for (final BleAction action : actions) {
            // Per-action array so the listener remembers this action's last report and adds only
            // the difference. Example: weight 2 with reports 40 then 70 adds 80 and then 60 to
            // progressSoFar.
            final float[] lastProgress = {0};
            String actionName = "Task[" + getClass().getName() + "] Action[" + i + "] " + action.getClass().getName();
            if (!action.isSkipped()) {
                // While the device is disconnected, only connect, disconnect, delay and
                // wait actions may run; any other action stops the task with
                // DISCONNECTED. Skipped actions are not checked.
                if (selectedDevice.getState() == ScannedDevice.ConnectionState.DISCONNECTED
                        && !(action instanceof ConnectTask)
                        && !(action instanceof DisconnectTask)
                        && !(action instanceof DelayTask)
                        && !(action instanceof WaitTask)) {
                    String msg = String.format(Locale.US, "%s WAS INTERRUPTED"
                            , action.getClass().getName());
                    executor.shutdown();
                    // Returns without calling disconnect, because the device already reports
                    // DISCONNECTED.
                    return ActionOutcome.DISCONNECTED;
                }
            }
            i++;

            action.setProgressListener(new BleAction.ProgressListener() {
                @Override
                public void onProgress(float progress) {
                    progressSoFar += (progress - lastProgress[0]) * action.getProgressWeight();
                    lastProgress[0] = progress;
                    // Example: weights 1 and 3 give totalWeight 4; when the first action reports
                    // 100, progressSoFar is 100 and 25 is published.
                    int percentage = Math.round(progressSoFar / totalWeight);
                    publishProgress(percentage);
                }
            });
            Future<ActionResult> future = executor.submit(action);
            try {
                ActionResult result;
                // On TimeoutException the action is cancelled, which interrupts its thread.
                if (action.getTimeoutMs() != Integer.MAX_VALUE) {
                    try {
                        result = future.get(action.getTimeoutMs(), TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        future.cancel(true);
                        result = ActionResult.TIMED_OUT;
                        e.printStackTrace();
                    }
                } else {
                    // A getTimeout of Integer.MAX_VALUE, as in MultiStepAction, makes this wait
                    // with no time limit.
                    result = future.get();
                }

                // PARTIAL_RESULT counts as success here, just like COMPLETED; every other result
                // ends the run.
                if (!(result == ActionResult.COMPLETED || result == ActionResult.PARTIAL_RESULT)) {

                    String msg = String.format(Locale.US, "%s-%s",
                            action.getClass(),
                            result);
                    // This condition maps every result other than TIMED_OUT to FAILED, including
                    // SEND_NEXT_CMD and FAILED_NOT_DISCONNECT.
                    if (result == ActionResult.FAILED
                            || result != ActionResult.TIMED_OUT) {
                        outcome = ActionOutcome.FAILED;
                    } else {
                        outcome = ActionOutcome.TIMED_OUT;
                    }
                    // A plain FAILED disconnects even a connection this run did not open. Other
                    // failures disconnect only when this run added the ConnectTask.
                    if (notifyDisconnect || result == ActionResult.FAILED) {
                        selectedDevice.disconnect();
                    }
                    executor.shutdown();
                    return outcome;
                }
                outcome = ActionOutcome.COMPLETED;
            } catch (InterruptedException | ExecutionException e) {
                // An action that threw, or an interrupted wait, fails the task like FAILED does.
                e.printStackTrace();
                selectedDevice.disconnect();
                executor.shutdown();
                return ActionOutcome.FAILED;
            }


        }
        executor.shutdown();
        // Publishes 100 even when the weighted sum fell short, for example when skipped actions
        // reported no progress. The early-return paths never publish it.
        publishProgress(MAX_PROGRESS);
        return outcome;

    }

    /**
     * Runs on the UI thread through onPostExecute. ResultTask overrides it and calls super, so the
     * ResultListener is still notified.
     */
    protected void onResult(ActionOutcome outcome) {
        super.onPostExecute(outcome);
        if (resultListener != null) {
            resultListener.onResult(outcome);
        }
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setStepListener(StepListener stepListener) {
        this.stepListener = stepListener;
    }

    /**
     * Runs on the UI thread through onProgressUpdate. Values above MAX_PROGRESS and repeats of the
     * previous step are dropped, so a percentage never reaches onStep twice in a row.
     */
    protected final void onStepProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (stepListener != null && values[0] <= MAX_PROGRESS) {
            if (stepListener.lastStep != values[0]) {
                stepListener.lastStep = values[0];
                stepListener.onStep(values[0]);
            }
        }
    }

    public enum ActionOutcome {COMPLETED, TIMED_OUT, FAILED, DISCONNECTED}

    public interface ResultListener {
        void onResult(ActionOutcome outcome);
    }

    /**
     * Abstract class so it can hold lastStep, which onStepProgress reads and updates.
     */
    public abstract static class StepListener {
        /**
         * Starts at -1 so that the first published value, even 0, is delivered.
         */
        int lastStep = -1;

        public abstract void onStep(int step);
    }

    @Override
    protected ActionOutcome doInBackground(ScannedDevice... scannedDevices) {
        return runActions(scannedDevices);
    }

    @Override
    protected void onPostExecute(ActionOutcome actionOutcome) {
        onResult(actionOutcome);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onStepProgress(values);
    }
}

/*
 * Runs a request/response exchange. It writes a value to one characteristic and hands each reply
 * from a notifying characteristic to handleResponse, whose result decides whether to write again,
 * keep waiting or finish. perform registers the listener, then loops writing and waiting on a
 * semaphore that the listener releases. Progress builds up from the prepare, write, delay and
 * verify weights. The notify characteristic is added to the dependencies that ActionTask hands to
 * its added ConnectTask.
 */
package app.bluetooth.action;

import app.bluetooth.BleException;
import app.bluetooth.ScannedDevice;
import app.bluetooth.ValueConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Generic bluetooth action that writes a value and waits for the responses of a notifying
 * characteristic, which are processed by {@link #handleResponse(byte[])}. If no response arrives
 * in time the device is disconnected and the action times out (after 10 seconds unless
 * {@link #setTimeout(long)} is used).
 * </p>
 * The responses that are supported:
 * <ul>
 * <li>A partial result, the action keeps waiting
 * ({@link BleAction.ActionResult#PARTIAL_RESULT}).</li>
 * <li>A new write is requested ({@link BleAction.ActionResult#SEND_NEXT_CMD}).</li>
 * <li>Any other result finishes the action ({@link BleAction.ActionResult#COMPLETED}).</li>
 * </ul>
 */
public abstract class NotifyingAction extends WriteCharacteristicTask {
    private static final long pollIntervalMs = 2;
    private static final TimeUnit defaultTimeUnit = TimeUnit.SECONDS;

    /**
     * A value of zero or less means wait 10 seconds; a positive value is counted in timeoutUnit.
     */
    private long timeoutAmount = -1;
    /**
     * Stays milliseconds unless the two-argument setTimeout changes it; setTimeout(long) keeps
     * whatever unit is current.
     */
    private TimeUnit timeoutUnit = TimeUnit.MILLISECONDS;

    final UUID notifyCharacteristicUuid;
    final UUID notifyServiceUuid;

    private double accumulated = 0;

    public NotifyingAction(ScannedDevice device, UUID notifyServiceUuid,
                           UUID notifyCharacteristicUuid) {
        super(device, notifyServiceUuid, notifyCharacteristicUuid);
        this.notifyServiceUuid = notifyServiceUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;
    }

    public NotifyingAction(ScannedDevice device, float weight,
                            UUID notifyServiceUuid, UUID notifyCharacteristicUuid) {
        super(device, weight, notifyServiceUuid, notifyCharacteristicUuid);
        this.notifyServiceUuid = notifyServiceUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;
    }


    public NotifyingAction(ScannedDevice device, UUID serviceUuid,
                           UUID characteristicUuid, UUID notifyServiceUuid,
                           UUID notifyCharacteristicUuid) {
        super(device, serviceUuid, characteristicUuid);
        this.notifyServiceUuid = notifyServiceUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;
    }

    public NotifyingAction(ScannedDevice device, float weight,
                           UUID serviceUuid, UUID characteristicUuid,
                           UUID notifyServiceUuid,
                           UUID notifyCharacteristicUuid) {
        super(device, weight, serviceUuid, characteristicUuid);
        this.notifyServiceUuid = notifyServiceUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;
    }

    public abstract ActionResult handleResponse(byte[] data);

    @Override
    public ActionResult perform() {
        // Starts with no permits, so tryAcquire blocks until the listener releases a permit for a
        // non-null response.
        final Semaphore sema = new Semaphore(0);
        // One-element array so the anonymous listener can hand its result to the wait loop; the
        // initial SEND_NEXT_CMD makes the first pass write.
        final ActionResult[] result = {ActionResult.SEND_NEXT_CMD};
        onBeforeWrite();
        addProgress(getPrepareWeight());

        device.addRawListener(notifyServiceUuid, notifyCharacteristicUuid, new ValueConverter<byte[]>() {
            @Override
            public void encode(byte[] data) {
                result[0] = handleResponse(data);
                addProgress(getDelayWeight());
                // A null result releases nothing, so the loop waits on until another response or
                // the timeout arrives.
                if (result[0] != null) {
                    sema.release();
                }
            }

            @Override
            public byte[] decode(byte[] input) {
                return input;
            }
        });

        addProgress(getWriteWeight());
        try {
            while (result[0] == ActionResult.PARTIAL_RESULT
                    || result[0] == ActionResult.SEND_NEXT_CMD) {
                if (result[0] == ActionResult.SEND_NEXT_CMD) {
                    byte[] value = getValue();
                    try {
                        device.writeCharacteristic(serviceUuid, characteristicUuid, value);
                        onAfterWrite();
                    } catch (BleException e) {
                        notifyError(e);
                        return checkPrecondition();
                    }
                }
                // Example: after setTimeout(500) each response is awaited for 500 ms;
                // setTimeout(0) passes validation but falls back to 10 seconds.
                long timeout = 10;
                TimeUnit timeoutUnit = defaultTimeUnit;
                if (timeoutAmount > 0) {
                    timeout = timeoutAmount;
                    timeoutUnit = this.timeoutUnit;
                }
                boolean acquired = false;
                while (!acquired) {
                    // The timeout applies to each response, not to the whole exchange;
                    // ActionTask's own wait on the future still limits the total time.
                    if (sema.tryAcquire(timeout, timeoutUnit)) {
                        // Partial results keep waiting for the next response
                        if (result[0] == ActionResult.PARTIAL_RESULT) {
                            continue;
                        }
                        // Any result other than PARTIAL_RESULT and SEND_NEXT_CMD becomes
                        // COMPLETED, even FAILED or TIMED_OUT from handleResponse. SEND_NEXT_CMD
                        // leaves the inner loop, so the outer loop writes again.
                        if (result[0] != ActionResult.SEND_NEXT_CMD) {
                            result[0] = ActionResult.COMPLETED;
                            addProgress(getVerifyWeight());
                        }
                    } else {
                        // Timed out waiting
                        device.disconnect();
                        // TIMED_OUT ends the outer loop, and ActionTask maps it to
                        // ActionOutcome.TIMED_OUT.
                        result[0] = ActionResult.TIMED_OUT;
                    }
                    acquired = true;
                }
            }
        } catch (
                InterruptedException e) {
            // An interrupt, such as ActionTask's future.cancel(true) after its timeout, ends the
            // action with FAILED.
            e.printStackTrace();
            result[0] = ActionResult.FAILED;
        }
        return result[0];
    }

    /**
     * Turns the accumulated weight into a percentage of getTotalWeight. Example: with total weight
     * 10, a prepare weight of 2 reports 20, and then a write weight of 3 reports 50.
     */
    void addProgress(double dProgress) {
        accumulated += dProgress;
        int progress = (int) Math.round(accumulated / getTotalWeight() * 100.0);
        reportProgress(progress);

    }

    /**
     * Set the number of milliseconds to wait for bluetoothActions to complete.
     * 
     * @param milliseconds The number of milliseconds to wait for timeout.
     */
    @SuppressWarnings("WeakerAccess")
    protected void setTimeout(long milliseconds) {
        // Must be called before the action runs. A negative value throws IllegalArgumentException,
        // and a call after runAction has set started throws IllegalStateException.
        if (milliseconds < 0) {
            throw new
                    IllegalArgumentException("The amount of milliseconds to timeout bluetoothActions has to be more than 0. Received "
                    + milliseconds);
        }

        if (started) {
            throw new IllegalStateException("The bluetooth activity has started already, the timeout cannot be changed at this state");
        }

        timeoutAmount = milliseconds;
    }

    /**
     * @param timeout       The timeout value for this active wait
     * @param timeoutUnit   The unit for the timeout value
     */
    protected void setTimeout(long timeout, TimeUnit timeoutUnit) {
        // Same checks as setTimeout(long), but it stores the amount and the unit together.
        if (timeout < 0) {
            throw new 
                    IllegalArgumentException("The amount of milliseconds to timeout bluetoothActions has to be more than 0. Received "
                    + timeout);
        }

        if (started) {
            throw new IllegalStateException("The bluetooth activity has started already, the timeout cannot be changed at this state");
        }

        this.timeoutAmount = timeout;
        this.timeoutUnit = timeoutUnit;
    }

    @Override
    public HashMap<UUID, List<UUID>> getDependencies() {
        // Adds the notify characteristic under the notify service in the map from
        // WriteCharacteristicTask, without duplicates. Example: if that map already lists A for
        // the service, the result lists A and then the notify characteristic.
        HashMap<UUID, List<UUID>> map = super.getDependencies();
        List<UUID> notifiers = new ArrayList<>();
        if (map.containsKey(this.notifyServiceUuid)) {
            notifiers = map.get(this.notifyServiceUuid);
        }
        if (!notifiers.contains(this.notifyCharacteristicUuid)) {
            notifiers.add(this.notifyCharacteristicUuid);
        }
        map.put(notifyServiceUuid, notifiers);
        return map;
    }
}

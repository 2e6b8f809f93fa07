/*
 * Base for one Bluetooth step that ActionTask submits as a Callable. call delegates to runAction,
 * which marks the action started and runs the subclass's perform unless the action is skipped.
 * Progress goes through reportProgress to the listener that ActionTask installs. The timeout
 * captured at construction tells ActionTask how long to wait for the result.
 */
package app.bluetooth.action;

import app.bluetooth.ScannedDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * <p>
 * Executes bluetooth activity asynchronously. Unless {@link BleAction#getTimeout()} is
 * overridden, the timeout defaults to 30 seconds.
 * </p>
 */
@SuppressWarnings("ALL")
public abstract class BleAction implements Callable {
    public enum ActionResult {
        COMPLETED, TIMED_OUT, FAILED, PARTIAL_RESULT, SEND_NEXT_CMD, FAILED_NOT_DISCONNECT
    }

    /**
     * Listens to the progress of the action
     */
    public interface ProgressListener {
        public void onProgress(float progress);
    }
    @SuppressWarnings("WeakerAccess")
    protected boolean started = false;
    private boolean skipped = false;

    /**
     * Set from getTimeout while the superclass constructs, before subclass fields exist, so an
     * override must return a constant. ActionTask reads it through getTimeoutMs.
     */
    private int timeoutMs = getTimeout();

    private final float progressWeight;

    protected final ScannedDevice device;
    private ProgressListener progressListener;

    public BleAction(ScannedDevice device, float progressWeight) {
        this.progressWeight = progressWeight;
        this.device = device;
    }

    public abstract ActionResult perform();

    public final void reportProgress(float progress) {
        // Out-of-range values become 100 rather than being rejected, so -5 or 150 is reported as
        // 100.
        if (0 > progress || progress > 100) {
            String msg = String.format(Locale.US,
                    "progress %s is not valid, it can only be between 0 and 100",
                    String.valueOf(progress));
            progress = 100;
        }
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    } 

    /**
     * If other services are needed before this service can be run.
     * 
     * @return  Map<ServiceUUID, List<CharacteristicUUID> of required services needed beforehand
     */

    public HashMap<UUID, List<UUID>> getDependencies() {
        // Returns a fresh map on each call, so subclasses and ActionTask may add to it and to its
        // lists.
        return new HashMap<>();
    }

    @Override
    public Object call() {
        return runAction();
    }
    public int getTimeout() {
        return 30000;
    }

    final int getTimeoutMs() {
        return this.timeoutMs;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public float getProgressWeight() {
        return progressWeight;
    }

    public final ActionResult runAction() {
        started = true;
        
        ActionResult result = ActionResult.COMPLETED;

        // A skipped action returns COMPLETED without calling perform or onFinished, and it reports
        // no progress.
        if (!skipped) {
            result = perform();
            onFinished();
        } else {
            String msg = String.format(Locale.US, "Skipped action %s",
                    getClass().getName());
        }
        return result;
    }

    public void onFinished() {
        
    }
}

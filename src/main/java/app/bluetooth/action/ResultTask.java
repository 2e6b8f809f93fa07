package app.bluetooth.action;

import android.app.Activity;

/**
 * <p>
 * This task executes a series of actions and publishes a result, computed by
 * {@link #computeResult()}, to the {@link TypedResultListener} that has been set.
 * </p>
 */
public abstract class ResultTask extends ActionTask {
    private TypedResultListener listener;

    public ResultTask(Activity context, Long timeoutMs, Long extraTimeoutMs) {
        super(context, timeoutMs, extraTimeoutMs);
    }

    public ResultTask(Activity context, Long timeoutMs) {
        super(context, timeoutMs);
    }

    public ResultTask(Activity context) {
        super(context);
    }

    public abstract Object computeResult();

    @Override
    protected void onResult(ActionOutcome outcome) {
        // The base ResultListener is told first. computeResult runs only if a typed listener is
        // set, and it runs for every outcome, failures included.
        super.onResult(outcome);
        if (listener != null) {
            listener.onResult(outcome, computeResult());
        }
    }
    
    /**
     * Set another result listener that also includes the requested result
     * @param resultListener the listener receiving the outcome and the result
     *
     */
    @SuppressWarnings("unchecked")
    public void setResultListener(TypedResultListener resultListener) {
        // This is stored apart from ActionTask's ResultListener, so both can be set and both
        // receive the outcome.
        this.listener = resultListener;
    }

    @Override
    protected void onPostExecute(ActionOutcome actionOutcome) {
        onResult(actionOutcome);
    }

    public interface TypedResultListener<T> {
        void onResult(ActionOutcome outcome, T result);
    }

}

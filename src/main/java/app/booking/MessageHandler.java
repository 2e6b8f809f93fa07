/*
 * Adapts the typed result listener: onResult splits a SiteOpenResponse into its outcome and
 * response code and passes them, with the action outcome, to handle. onResult is final, so
 * subclasses supply only handle.
 */
package app.booking;

import app.bluetooth.action.ActionTask;
import app.bluetooth.action.ResultTask;

public abstract class MessageHandler implements ResultTask.TypedResultListener<SiteOpenResponse> {
	public abstract void handle(final ActionTask.ActionOutcome outcome, final OpenDoorTask.Outcome responseType, final SiteOpenResponse.ResponseCode code);

	@Override
	public final void onResult(final ActionTask.ActionOutcome outcome, final SiteOpenResponse result) {
		handle(outcome, result.getOutcome(), result.getResponseCode());
	}
}

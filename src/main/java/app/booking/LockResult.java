/*
 * Carries the result of a firmware update run: the action outcome, a status, and three optional
 * data strings.
 */
package app.booking;

import app.bluetooth.action.ActionTask;

public final class LockResult {
    private final ActionTask.ActionOutcome resultType;
    private final String firstData;
    private final String secondData;
    private final String thirdData;
    private final Status status;

    public enum Status {
        FAILED, SUCCESS, INVALID_VERSION_FILE, INVALID_UPDATE_FORMAT, AUTHENTICATION_FAILED, COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN, TIMED_OUT
    }

    /**
     * Takes the status exactly as given, whatever the outcome; this is the only way to get the
     * more specific codes such as INVALID_VERSION_FILE or TIMED_OUT.
     */
    LockResult(ActionTask.ActionOutcome type, Status status, String data1, String data2, String data3) {
        this.resultType = type;
        this.firstData = data1;
        this.secondData = data2;
        this.thirdData = data3;
        this.status = status;
    }

    /**
     * Derives the status from the outcome: COMPLETED gives SUCCESS, and anything else, TIMED_OUT
     * included, gives FAILED.
     */
    LockResult(ActionTask.ActionOutcome type, String data1, String data2, String data3) {
        this.resultType = type;
        this.firstData = data1;
        this.secondData = data2;
        this.thirdData = data3;

        status = resultType == ActionTask.ActionOutcome.COMPLETED ? Status.SUCCESS : Status.FAILED;
    }

    public final Status getStatus() {
        return status;
    }

    public final ActionTask.ActionOutcome getResultType() {
        return resultType;
    }

    public final String getFirstData() {
        return firstData;
    }

    public final String getSecondData() {
        return secondData;
    }

    public final String getThirdData() {
        return thirdData;
    }
}

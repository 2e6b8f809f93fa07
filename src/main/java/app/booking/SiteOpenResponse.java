/*
 * Built only through parse, which copies the reply. The record is filled in later through setData
 * until close seals it. The outcome is read from the reply and its code, and the stored bytes are
 * the reply followed by the record.
 */
package app.booking;

/**
 * The lock's answer to an open. The first reply's first byte is the response code, which also
 * gives the outcome; the data of later replies is the opening record reported to the server.
 */
public final class SiteOpenResponse {
    /**
     * Order matters: parse maps code byte n to the nth constant, so 1 is ACCESS_GRANTED and 5 is
     * LOCK_BUSY, and reordering changes how every reply is read.
     */
    public enum ResponseCode {
        UNKNOWN_RESPONSE(OpenDoorTask.Outcome.FAILED),
        ACCESS_GRANTED(OpenDoorTask.Outcome.OPENED),
        ACCESS_DENIED(OpenDoorTask.Outcome.FAILED),
        // Codes above 2 are followed by a length header and the opening record.
        ACCESS_GRANTED_WITH_RECORD(OpenDoorTask.Outcome.OPENED),
        ACCESS_DENIED_WITH_RECORD(OpenDoorTask.Outcome.FAILED),
        LOCK_BUSY(OpenDoorTask.Outcome.BUSY);

        private final OpenDoorTask.Outcome outcome;

        ResponseCode(OpenDoorTask.Outcome outcome) {
            this.outcome = outcome;
        }
    }

    private final byte[] reply;
    private final ResponseCode responseCode;
    /**
     * Starts empty so toByteArray works before any record arrives.
     */
    private byte[] data = new byte[0];
    private boolean closed = false;

    private SiteOpenResponse(byte[] reply, ResponseCode responseCode) {
        this.reply = reply;
        this.responseCode = responseCode;
    }

    /**
     * A null or empty reply means no answer came, which gives TIMED_OUT. The code byte is the
     * ordinal of the response code; any other value gives UNKNOWN_RESPONSE.
     */
    static SiteOpenResponse parse(byte[] reply) {
        if (reply == null || reply.length == 0) {
            return new SiteOpenResponse(null, ResponseCode.UNKNOWN_RESPONSE);
        }
        ResponseCode[] codes = ResponseCode.values();
        // Masked to 0 to 255, so a byte such as 0xC8 reads as 200 and falls to UNKNOWN_RESPONSE
        // instead of becoming a negative index.
        int code = reply[0] & 0xFF;
        // The clone keeps later changes to the caller's array out of this response.
        return new SiteOpenResponse(reply.clone(), code < codes.length ? codes[code] : ResponseCode.UNKNOWN_RESPONSE);
    }

    /**
     * Ignored once the response is closed.
     */
    void setData(byte[] data) {
        if (!closed) {
            this.data = data;
        }
    }

    /**
     * Seals the response once the door has opened, so its record no longer changes.
     */
    void close() {
        closed = true;
    }

    public OpenDoorTask.Outcome getOutcome() {
        // A null reply only comes from parse given no bytes.
        return reply == null ? OpenDoorTask.Outcome.TIMED_OUT : responseCode.outcome;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    byte[] getPayload() {
        return data;
    }

    /**
     * The first reply followed by the record, as stored in a SiteOpeningReport.
     */
    byte[] toByteArray() {
        // Example: a 3-byte reply and a 10-byte record give 13 bytes with the reply first; with no
        // reply only the record is kept.
        byte[] first = reply == null ? new byte[0] : reply;
        byte[] bytes = new byte[first.length + data.length];
        System.arraycopy(first, 0, bytes, 0, first.length);
        System.arraycopy(data, 0, bytes, first.length, data.length);
        return bytes;
    }
}

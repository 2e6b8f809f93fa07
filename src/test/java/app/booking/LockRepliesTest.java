/*
 * Exercises how a lock's reply to an open request is parsed and gathered. SiteOpenResponse.parse
 * maps the first byte to a response code and an outcome, and reads a null reply as a time-out.
 * WriteKeyCommand feeds notification chunks into one response and hands it to its listener once.
 * From revision 0520 the two bytes after the code give the payload length, and chunks are joined
 * until it is full. Older or unset revisions take the first reply as complete.
 */
package app.booking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.bluetooth.ScannedDevice;
import app.bluetooth.action.BleAction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the lock's answers to an open are read.
 */
@RunWith(RobolectricTestRunner.class)
public class LockRepliesTest {
    @Test
    public void responseCodeByteGivesOutcomeAndNoReplyIsATimeOut() {
        assertEquals(OpenDoorTask.Outcome.OPENED, SiteOpenResponse.parse(new byte[] {1}).getOutcome());
        assertEquals(SiteOpenResponse.ResponseCode.ACCESS_DENIED_WITH_RECORD, SiteOpenResponse.parse(new byte[] {4, 0, 0}).getResponseCode());
        assertEquals(OpenDoorTask.Outcome.BUSY, SiteOpenResponse.parse(new byte[] {5}).getOutcome());
        // 0xF0 matches no known code, so it reads as UNKNOWN_RESPONSE, and the next line expects a
        // FAILED outcome for it.
        assertEquals(SiteOpenResponse.ResponseCode.UNKNOWN_RESPONSE, SiteOpenResponse.parse(new byte[] {(byte) 0xF0}).getResponseCode());
        assertEquals(OpenDoorTask.Outcome.FAILED, SiteOpenResponse.parse(new byte[] {(byte) 0xF0}).getOutcome());
        // A null reply means nothing came back, and it maps to TIMED_OUT instead of failing to
        // parse.
        assertEquals(OpenDoorTask.Outcome.TIMED_OUT, SiteOpenResponse.parse(null).getOutcome());

        SiteOpenResponse response = SiteOpenResponse.parse(new byte[] {3, 0, 2});
        response.setData(new byte[] {9, 8});
        // Once closed, the response ignores further data, so the later one-byte setData leaves the
        // payload at 9, 8.
        response.close();
        response.setData(new byte[] {7});
        assertArrayEquals(new byte[] {9, 8}, response.getPayload());
        // toByteArray puts the three header bytes 3, 0, 2 back in front of the payload.
        assertArrayEquals(new byte[] {3, 0, 2, 9, 8}, response.toByteArray());
    }

    /**
     * Every call builds a new lock and command for the same address, and only the heard list is
     * shared between them; each finished response is appended to it.
     */
    private static WriteKeyCommand command(List<SiteOpenResponse> heard) {
        LockDevice lock = new LockDevice(new ScannedDevice(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:02"));
        WriteKeyCommand command = new WriteKeyCommand(lock, new SiteCredentials("S1", "00AA", null));
        command.setResponseListener(heard::add);
        return command;
    }

    @Test
    public void waitingForAChallengeThatNeverComesEndsWhenInterrupted() throws Exception {
        LockDevice lock = new LockDevice(new ScannedDevice(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:02"));
        // encryptKey waits for a challenge that never arrives here. The interrupt must end that
        // wait so the thread dies within the two-second join, and the daemon flag keeps a hung
        // thread from holding the JVM open.
        Thread waiting = new Thread(() -> lock.encryptKey(new byte[16]));
        waiting.setDaemon(true);
        waiting.start();
        waiting.interrupt();
        waiting.join(2000);
        assertFalse(waiting.isAlive());
    }

    @Test
    public void fromRevision520TheLengthHeaderCollectsTheRecord() {
        List<SiteOpenResponse> heard = new ArrayList<>();
        WriteKeyCommand command = command(heard);
        command.setVersion("0520");
        // Header 3, 0, 5 means code 3 with a five-byte payload. This chunk holds only the header,
        // so the result is partial.
        assertEquals(BleAction.ActionResult.PARTIAL_RESULT, command.handleResponse(new byte[] {3, 0, 5}));
        assertEquals(BleAction.ActionResult.PARTIAL_RESULT, command.handleResponse(new byte[] {1, 2, 3}));
        // Three payload bytes are in and two are still needed, so only 4 and 5 of this chunk are
        // kept and the response completes.
        assertEquals(BleAction.ActionResult.COMPLETED, command.handleResponse(new byte[] {4, 5, 6, 7}));
        // A reply after completion must not produce a second response, and the size check below
        // confirms only one was heard.
        command.handleResponse(new byte[] {8});

        assertEquals(1, heard.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, heard.get(0).getPayload());
        assertEquals(OpenDoorTask.Outcome.OPENED, heard.get(0).getOutcome());
    }

    @Test
    public void beforeRevision520OrWithoutOneTheFirstReplyIsTheAnswer() {
        List<SiteOpenResponse> heard = new ArrayList<>();
        WriteKeyCommand older = command(heard);
        older.setVersion("0510");
        // Before 0520 the length bytes are not read as a header, so 4, 0, 5 completes at once with
        // an empty payload.
        assertEquals(BleAction.ActionResult.COMPLETED, older.handleResponse(new byte[] {4, 0, 5}));
        // A command with no version set behaves the same way, and code 2 reads as ACCESS_DENIED.
        assertEquals(BleAction.ActionResult.COMPLETED, command(heard).handleResponse(new byte[] {2}));

        assertEquals(2, heard.size());
        assertEquals(0, heard.get(0).getPayload().length);
        assertEquals(SiteOpenResponse.ResponseCode.ACCESS_DENIED, heard.get(1).getResponseCode());
    }
}

/*
 * Splits one byte array, read from a file path or given directly, into chunks sized from the link
 * MTU and hands them out one step at a time to the MultiStepAction it extends. countSteps and
 * createPayload both call loadFile first, so whichever runs first reads the file and moves state
 * from STARTING to SENDING; the last chunk moves it to ENDING. Each createPayload call reports a
 * rounded percent and a rate to the optional ProgressListener, timed from the call for step 0.
 */
package app.booking;

import app.bluetooth.ScannedDevice;
import app.bluetooth.action.MultiStepAction;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

final class FileChunkSender2 extends MultiStepAction {
    private static final int BUFFER_SIZE = 4000;
    static final UUID SERVICE_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");
    private ProgressListener listener;
    private long startTime = 0;
    /**
     * STARTING means the data is not loaded yet; loadFile acts only in this state and nothing sets
     * it back, so the file is never read twice.
     */
    private TransferState state = TransferState.STARTING;
    private final String filePath;
    /**
     * Holds the whole transfer; with a path it stays null until loadFile fills it.
     */
    private byte[] data;

    interface ProgressListener {
        void onProgress(int percent, float bitRate);
    }

    enum TransferState {
        STARTING,
        SENDING,
        ENDING
    }

    FileChunkSender2(ScannedDevice scannedDevice, String filePath) {
        super(scannedDevice, 4000.0f, SERVICE_UUID, CHARACTERISTIC_UUID);
        this.filePath = filePath;
    }

    FileChunkSender2(ScannedDevice scannedDevice, byte[] data) {
        super(scannedDevice, 4000.0f, SERVICE_UUID, CHARACTERISTIC_UUID);
        this.filePath = null;
        this.data = data;
    }

    // Largest size not above mtu - 3 that is a multiple of 4.
    private int payloadSize(int mtu) {
        // Example: an MTU of 512 tries 509, then 508, and stops at 508, since each pass lowers the
        // candidate by one.
        int offset = 0;
        int bodySize;
        do {
            bodySize = mtu - 3 - offset;
            offset++;
        } while (bodySize % 4 != 0);
        return bodySize;
    }

    /**
     * The first call that reads the file moves the state past STARTING, so it is read once. A
     * failed read is thrown as an IllegalStateException. With no path, the array given to the
     * constructor is kept.
     */
    private void loadFile() {
        if (this.state == TransferState.STARTING) {
            byte[] bytes = null;
            String path = this.filePath;
            if (path != null) {
                try {
                    File file = new File(path);
                    FileInputStream inputStream = new FileInputStream(file);
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    bytes = buffer;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                this.data = bytes;
            }
            this.state = TransferState.SENDING;
        }
    }

    @Override
    public final int countSteps(int mtu) {
        loadFile();
        int length = this.data.length;
        int size = payloadSize(mtu);
        // Integer division plus one: 1000 bytes at 508 per chunk gives 1 + 1 = 2 steps, the second
        // carrying the 492-byte tail.
        return (length / size) + 1;
    }

    public final void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public final byte[] createPayload(int index, int mtu) {
        float progress;
        int start;
        int end;
        byte[] payload;
        loadFile();
        // Step 0 restarts the clock used for the rate of every later step, so steps must begin at
        // index 0.
        if (index == 0) {
            this.startTime = System.currentTimeMillis();
        }
        int size = payloadSize(mtu);
        int totalBytes = size * index;
        int next = totalBytes + size;
        byte[] source = this.data;
        // The last-chunk branch is taken once the chunk's end reaches the array length: with 1000
        // bytes and size 508, step 1 has next = 1016, past 999, so it copies the remaining 1000 -
        // 508 = 492 bytes.
        if (next > source.length - 1) {
            int remainingBytes = source.length - totalBytes;
            payload = new byte[remainingBytes];
            int position = totalBytes;
            int written = 0;
            while (true) {
                end = totalBytes + remainingBytes;
                if (position >= end) {
                    break;
                }
                byte[] current = this.data;
                if (current.length - 1 < position) {
                    payload[written] = -1;
                } else {
                    payload[written] = current[position];
                }
                written++;
                position++;
            }
            // The last chunk reports 100.
            progress = ((float) end / this.data.length) * 100.0f;
            this.state = TransferState.ENDING;
            start = totalBytes;
        } else {
            payload = new byte[size];
            int written = 0;
            while (true) {
                // When this loop exits, start equals next, so the rate below counts bytes through
                // the end of this chunk; in the last-chunk branch start is the offset where that
                // chunk begins.
                start = totalBytes;
                if (start >= next) {
                    break;
                }
                payload[written] = this.data[start];
                written++;
                totalBytes = start + 1;
            }
            // Example: step 0 of 1000 bytes with size 508 reports 508 / 1000 * 100 = 50.8, rounded
            // to 51.
            progress = ((float) next / source.length) * 100.0f;
        }
        long passedTime = System.currentTimeMillis() - this.startTime;
        // Bits divided by milliseconds equals kilobits per second: 508 bytes after 100 ms gives
        // 4064 / 100 = 40.64.
        float bitRate = (start * 8.0f) / (((float) passedTime) / 1.0f);
        ProgressListener listener = this.listener;
        if (listener != null) {
            listener.onProgress(Math.round(progress), bitRate);
        }
        String.format("%.2fkbit/s", Float.valueOf(bitRate));
        return payload;
    }
}

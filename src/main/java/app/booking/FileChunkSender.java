/*
 * Splits the credential bytes into chunks for a multi-step Bluetooth write to the lock's OTA
 * characteristic. countSteps encrypts the data through the LockDevice and sizes the transfer from
 * the MTU. createPayload is then called once per step to cut the matching chunk and report
 * progress and speed to an optional listener. Data, start time and byte count are state shared
 * across the steps.
 */
package app.booking;

import java.util.Locale;

import app.bluetooth.action.BleAction;
import app.bluetooth.action.MultiStepAction;

final class FileChunkSender extends MultiStepAction {
    private final LockDevice device;
    private byte[] data;
    private FileChunkSender2.ProgressListener listener;
    private long startTime;
    private int bytesSent;

    FileChunkSender(LockDevice device, SiteCredentials credentials) {
        super(device.getDevice(), 4000.0F, LockDevice.SERVICE_UUID, LockDevice.OTA_UUID);
        this.device = device;
        this.data = credentials.getData();
    }

    /**
     * Chunk size is the MTU minus the 3-byte ATT header, rounded down to a multiple of 16. For
     * example, MTU 247 gives 244, then 240.
     */
    private int chunkSize(int mtu) {
        int bleMtu = mtu - 3;
        return bleMtu - bleMtu % 16;
    }


    /**
     * Length rounded up to the next multiple of 16, used as the progress denominator. For example,
     * 1000 bytes gives 1008.
     */
    private int paddedLength() {
        int length = this.data.length;
        if(this.data.length % 16 != 0) {
            length += 16 - this.data.length % 16;
        }

        return length;
    }

    @Override
    public final int countSteps(int mtu) {
        // Replaces data with its encrypted form, so this must run before createPayload reads
        // chunks from it.
        this.data = this.device.encryptKey(this.data);
        double length = this.paddedLength();
        double chunkSize = this.chunkSize(mtu);
        Double.isNaN(length);
        Double.isNaN(chunkSize);
        // Step count is the padded length over the chunk size, rounded up. For example, 960 bytes
        // at chunk size 240 gives 4 steps.
        return (int)Math.ceil(length / chunkSize);
    }

    public final void setProgressListener(FileChunkSender2.ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public final byte[] createPayload(int step, int mtu) {
        // Step 0 resets the timer and byte count, so a transfer must start from step 0.
        if(step == 0) {
            this.startTime = System.currentTimeMillis();
            this.bytesSent = 0;
        }

        int chunkSize = this.chunkSize(mtu);
        byte[] chunk = new byte[chunkSize];
        int i = chunkSize * step;

        float progress;
        int bytesRead;
        // The last chunk takes only the bytes left. For example, with 960 bytes, chunk size 240
        // and step 3, i is 720 and 720+240 reaches 960, so 240 bytes are copied and progress is
        // 960/960, which is 100.
        if(i + chunkSize >= this.data.length) {
            bytesRead = this.data.length - i;
            chunk = new byte[bytesRead];

            for(int j = 0; i + j < i + bytesRead; ++j) {
                chunk[j] = this.data[i + j];
            }

            progress = (float)(i + bytesRead) / (float)this.paddedLength() * 100.0F;
        } else {
            bytesRead = 0;

            for(int j = i; j < i + chunkSize; ++j) {
                chunk[bytesRead] = this.data[j];
                ++bytesRead;
            }

            i += chunkSize;
            progress = (float)(i) / (float)this.paddedLength() * 100.0F;
        }

        // Bits sent over elapsed milliseconds gives kbit/s. An elapsed time of 0 gives an infinite
        // float rather than an exception.
        float speed = (float)(i * 8) / (float)(System.currentTimeMillis() - this.startTime);
        if(this.listener != null) {
            this.listener.onProgress(Math.round(progress), speed);
        }

        this.bytesSent += chunk.length;
        if(step > 0) {
            String.format(Locale.getDefault(), "%.2fkbit/s", new Object[]{Float.valueOf(speed)});
        }

        return chunk;
    }

    @Override
    public final BleAction.ActionResult checkPrecondition() {
        return BleAction.ActionResult.COMPLETED;
    }

    interface ProgressListener {
        void onProgress(int percentage, float speedKbits);
    }
}

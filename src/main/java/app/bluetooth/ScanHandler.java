package app.bluetooth;

/**
 * Implemets a scanCallback to get set onto a ScanManager
 */
interface ScanHandler {
    /**
     * Called per period in this order: start, onDeviceFound as results come in, stop, then clear.
     */
    void start();

    void onDeviceFound(ScannedDevice device);

    void clear();

    void stop();
}

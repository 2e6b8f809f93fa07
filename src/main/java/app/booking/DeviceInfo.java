/*
 * Keeps a copy of a lock's display name, address and RSSI for discovery callbacks; name and
 * address are fixed at construction, and only the RSSI can change later.
 */
package app.booking;

/**
 * Holds the name, RSSI and address of a scanned lock.
 */
final class DeviceInfo {
    private final String name;
    private int rssi;
    private final String address;

    DeviceInfo(LockDevice lock) {
        this.name = lock.getDisplayName();
        this.rssi = lock.getRssi();
        this.address = lock.getAddress();
    }

    DeviceInfo(String address, String name, int rssi) {
        this.name = name;
        this.rssi = rssi;
        this.address = address;
    }

    public final String getName() {
        return name;
    }

    /**
     * Only the RSSI is refreshed; name and address keep the values from construction.
     */
    public final void copyRssiFrom(DeviceInfo other) {
        this.rssi = other.getRssi();
    }

    final String getAddress() {
        return address;
    }

    final int getRssi() {
        return rssi;
    }
}

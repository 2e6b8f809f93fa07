/*
 * An immutable holder whose package-private constructor lets only app.booking code create one,
 * while outside callers can only read it.
 */
package app.booking;

/**
 * A firmware folder or file found by FirmwareFiles: its name, its absolute path and the version
 * of its folder.
 */
public final class FirmwareInfo {
    private final String name;
    private final String path;
    /**
     * Taken from the folder's file names; folders whose files are named R5BLE.2.05 get 205.
     */
    private final String version;

    FirmwareInfo(String name, String path, String version) {
        this.name = name;
        this.path = path;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }
}

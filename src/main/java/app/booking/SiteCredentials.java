/*
 * An immutable value passed from a site to the open steps; OpenDoorTask adds its chunk-sending
 * step only when data is non-null.
 */
package app.booking;

/**
 * What opening a site's door needs: its remote id, its key as hex and its cross-script data, if
 * it has any.
 */
final class SiteCredentials {
    private final String remoteId;
    private final String hexKey;
    /**
     * May be null, meaning the site has no cross-script data.
     */
    private final byte[] data;

    SiteCredentials(String remoteId, String hexKey, byte[] data) {
        this.remoteId = remoteId;
        this.hexKey = hexKey;
        this.data = data;
    }

    String getRemoteId() {
        return remoteId;
    }

    String getHexKey() {
        return hexKey;
    }

    byte[] getData() {
        return data;
    }
}

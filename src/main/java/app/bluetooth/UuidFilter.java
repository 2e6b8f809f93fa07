/*
 * Contract for scan-data pattern filters: pattern equality and search.
 */
package app.bluetooth;

interface UuidFilter {
    boolean matches(UuidFilter other);

    boolean containsPattern(byte[] scanData);

    byte[] getPattern();
}

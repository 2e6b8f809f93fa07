/*
 * Feeds raw advertisement bytes to ScannedDevice to check its name parsing, its signal-code
 * conversions and its smoothing, and to ServiceDataFilter to check masked matching. The device
 * argument is null throughout, so these rules need no real device.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Names and signal codes read from scans, and the service-data filter.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRecordRulesTest {
    private static final byte[] SERVICE_DATA = {5, 0x16, 0x0A, 0x18, 0x42, 0x43};

    /**
     * Prepends the same three bytes as the helper in ManufacturerFilterTest.
     */
    private static byte[] advert(byte[]... structures) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(new byte[] {2, 1, 6}, 0, 3);
        for (byte[] structure : structures) {
            out.write(structure, 0, structure.length);
        }
        return out.toByteArray();
    }

    @Test
    public void nameIsTheFirstCompleteLocalName() {
        assertEquals("Door", new ScannedDevice(null, -50, advert(SERVICE_DATA, new byte[] {5, 9, 'D', 'o', 'o', 'r'})).getName());
        // With no name structure the name is empty, not null.
        assertEquals("", new ScannedDevice(null, -50, advert(SERVICE_DATA)).getName());
        // A first length byte that runs past the end of the bytes also gives an empty name instead
        // of an error.
        assertEquals("", new ScannedDevice(null, -50, new byte[] {(byte) 200, 9, 'x', 'y'}).getName());
    }

    @Test
    public void rssiCodesRoundTripAndSmoothingHalvesTheGap() {
        assertEquals(-60, ScannedDevice.toRssiCode(30));
        // 30 and -60 convert into each other in both directions.
        assertEquals(30, ScannedDevice.fromRssiCode(-60));
        ScannedDevice device = new ScannedDevice(null, -60, new byte[0]);
        device.smoothRssi(-71);
        // -60 moved halfway toward -71 is -65.5, and the asserted value is -65.
        assertEquals(-65, device.getRssi());
    }

    @Test
    public void serviceDataFilterComparesOnlyItsMaskedBytes() {
        byte[] pattern = {5, 0x16, 0x0A, 0x18, 0, 0};
        // The pattern equals SERVICE_DATA in its first four bytes and differs in its last two, so
        // arguments 1 and 3 match while 1 and 4 do not.
        assertTrue(new ServiceDataFilter(pattern, (byte) 1, (byte) 3).containsPattern(advert(SERVICE_DATA)));
        assertFalse(new ServiceDataFilter(pattern, (byte) 1, (byte) 4).containsPattern(advert(SERVICE_DATA)));
        // A pattern that differs only in its first byte is not found.
        assertFalse(new ServiceDataFilter(new byte[] {6, 0x16, 0x0A}, (byte) 1, (byte) 2).containsPattern(advert(SERVICE_DATA)));
        // As with ManufacturerFilter, matches ignores the two arguments.
        assertTrue(new ServiceDataFilter(pattern, (byte) 0, (byte) 0).matches(new ServiceDataFilter(pattern.clone(), (byte) 3, (byte) 3)));
    }
}

/*
 * Builds advertisements from raw structures and checks where ManufacturerFilter finds its pattern:
 * in any structure after the leading one, not when a compared byte differs, and not in bytes its
 * two extra arguments leave out. It also checks that matches compares patterns alone.
 */
package app.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Which advertisements a filter's pattern is found in.
 */
public class ManufacturerFilterTest {
    private static final byte[] LOCK_SERVICE = {17, 7, 10, -75, -74, 120, -62, -50, -60, -85, -25, 17, 65, -59, -84, 82, 8, -102};
    private static final byte[] NAME = {6, 9, 'L', 'o', 'c', 'k', '1'};

    /**
     * Every advertisement starts with the same three bytes, followed by the given structures in
     * order.
     */
    private static byte[] advert(byte[]... structures) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(2);
        out.write(1);
        out.write(6);
        for (byte[] structure : structures) {
            out.write(structure, 0, structure.length);
        }
        return out.toByteArray();
    }

    @Test
    public void patternIsFoundInAnyStructureAfterTheFlags() {
        ManufacturerFilter filter = new ManufacturerFilter(LOCK_SERVICE, (byte) 18, (byte) 0);
        assertTrue(filter.containsPattern(advert(LOCK_SERVICE, NAME)));
        assertTrue(new ManufacturerFilter(NAME).containsPattern(advert(LOCK_SERVICE, NAME)));
        assertFalse(filter.containsPattern(advert(NAME)));
        // Changing one byte of the pattern is enough to stop the match.
        byte[] otherService = LOCK_SERVICE.clone();
        otherService[5] = 0;
        assertFalse(filter.containsPattern(advert(otherService)));
    }

    @Test
    public void maskedBytesAreNotCompared() {
        byte[] otherService = LOCK_SERVICE.clone();
        otherService[5] = 0;
        // The same changed byte is left out of the comparison with arguments 4 and 3, but compared
        // with 6 and 3.
        assertTrue(new ManufacturerFilter(LOCK_SERVICE, (byte) 4, (byte) 3).containsPattern(advert(otherService)));
        assertFalse(new ManufacturerFilter(LOCK_SERVICE, (byte) 6, (byte) 3).containsPattern(advert(otherService)));
    }

    @Test
    public void filtersMatchByPatternAlone() {
        // A cloned pattern with different arguments still matches, so the arguments play no part
        // in matches.
        assertTrue(new ManufacturerFilter(NAME).matches(new ManufacturerFilter(NAME.clone(), (byte) 1, (byte) 1)));
        assertFalse(new ManufacturerFilter(NAME).matches(new ManufacturerFilter(LOCK_SERVICE)));
    }
}

/*
 * Checks HexUtils: hex text to and from bytes, little- and big-endian integer packing, array
 * reversal and the AES helpers. aesE pads a message to whole 16-byte blocks and aesD removes that
 * padding, for 16- and 24-byte keys alike.
 */
package encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Hex text, byte order and the AES helpers the lock cipher is built on.
 */
public class HexUtilsTest {
    @Test
    public void hexAndIntegerConversionsRoundTrip() {
        // Output is upper-case with two digits per byte, and bytes are read unsigned: -1 gives FF
        // and -128 gives 80.
        assertEquals("00FF7F80", HexUtils.toHexString(new byte[] {0, -1, 127, -128}));
        assertArrayEquals(new byte[] {0, -1, 127, -128}, HexUtils.hexToBytes("00ff7F80"));
        // Parsing accepts mixed case and an optional 0x prefix.
        assertArrayEquals(new byte[] {0, -1, 127, -128}, HexUtils.hexToBytes("0x00ff7F80"));
        assertNull(HexUtils.toHexString(null));
        assertEquals("0A", HexUtils.toHexByte((byte) 10));
        assertArrayEquals(new byte[] {1, 0, 0, 0}, HexUtils.intToLeBytes(1));
        assertArrayEquals(new byte[] {0, 0, 0, 1}, HexUtils.intToBeBytes(1));
        // Little-endian 2, 1, 0, 0 is 2 + 1 × 256 = 258. Big-endian reads 0, 0, 1, 2 in the
        // opposite order and gets the same value.
        assertEquals(258, HexUtils.leBytesToInt(new byte[] {2, 1, 0, 0}));
        assertEquals(258, HexUtils.beBytesToInt(new byte[] {0, 0, 1, 2}));
        // The long and short readers also accept two bytes: 2, 1 gives 258.
        assertEquals(258L, HexUtils.leBytesToLong(new byte[] {2, 1}));
        assertEquals(258, HexUtils.leBytesToShort(new byte[] {2, 1}));
        assertArrayEquals(new byte[] {3, 2, 1}, HexUtils.reverseBytes(new byte[] {1, 2, 3}));
        assertArrayEquals(new String[] {"b", "a"}, HexUtils.reverseStrings(new String[] {"a", "b"}));
    }

    @Test
    public void aesPadsToTheKeyLengthAndDecryptionDropsThePadding() throws Exception {
        byte[] key = HexUtils.hexToBytes("000102030405060708090A0B0C0D0E0F");
        byte[] message = {1, 2, 3, 4, 5};
        byte[] encrypted = HexUtils.aesE(key, message);
        // Five bytes pad to one 16-byte block, and 17 bytes need two blocks, 32 in all.
        assertEquals(16, encrypted.length);
        assertArrayEquals(message, HexUtils.aesD(key, encrypted));
        assertEquals(32, HexUtils.aesE(key, new byte[17]).length);
        // A 24-byte key still pads to AES's 16-byte block.
        byte[] key24 = HexUtils.hexToBytes("000102030405060708090A0B0C0D0E0F1011121314151617");
        assertArrayEquals(message, HexUtils.aesD(key24, HexUtils.aesE(key24, message)));
        // FIPS-197 test vector.
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A",
                HexUtils.toHexString(HexUtils.aesE(key, HexUtils.hexToBytes("00112233445566778899AABBCCDDEEFF"))));
    }
}

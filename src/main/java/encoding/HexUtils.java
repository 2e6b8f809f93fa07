/*
 * Static helpers that turn bytes into uppercase hex and back, pack ints into four bytes in either
 * byte order and read them back, reverse arrays in place, and run AES in ECB mode without padding.
 * aesE pads its input with zeros up to the block size, and aesD strips all trailing zero bytes
 * from its output.
 */
package encoding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HexUtils {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexByte(final byte b) {
        char[] chars = new char[(1 * 2)];
        // Masking with 0xFF before the unsigned shift stops a negative byte from sign-extending;
        // for example, (byte) 0xA5 gives indexes 10 and 5, so "A5".
        chars[0] = HEX_DIGITS[(b & 0xFF) >>> 4];
        chars[1] = HEX_DIGITS[b & 0x0F];
        return new String(chars);
    }

    public static String toHexString(final byte[] bytes) {
        // Null in gives null out, and an empty array gives an empty string.
        if (bytes == null) {
            return null;
        }

        final char[] chars = new char[bytes.length * 2]; // each byte is 2 chars
        for (int i = 0; i < bytes.length; i++) {
            final int c = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[c >>> 4]; // >>> operator is unsigned shift
            chars[(i * 2) + 1] = HEX_DIGITS[c & 0x0F];
        }

        return new String(chars);
    }

    /**
     * Example: 1 gives the bytes 01 00 00 00; intToBeBytes gives 00 00 00 01.
     */
    public static byte[] intToLeBytes(int i) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array();
    }

    /**
     * A leading "0x" is dropped and pairs are decoded from the left. With an odd length the last
     * digit is ignored, so "ABC" gives one byte, 0xAB. A pair that is not hex makes Integer.decode
     * throw NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.startsWith("0x")) {
            hex = hex.substring(2);
        }
        int l = hex.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i + 1 < l; i += 2) {
            String sub = hex.substring(i, i + 2);
            if (!sub.equals("0x")) {
                data[i / 2] = Integer.decode("0x" + sub.toString()).byteValue();
            }
        }
        return data;
    }

    /**
     * Decrypts whole 16-byte blocks: an input whose length is not a multiple of 16 makes doFinal
     * throw IllegalBlockSizeException, and the key must be 16, 24 or 32 bytes long.
     */
    public static byte[] aesD(byte[] keyBytes, final byte[] encryptedBytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        byte[] decrypted = cipher.doFinal(encryptedBytes);
        // Removes every trailing zero byte, including any that were part of the message, which
        // undoes the zero padding that aesE adds.
        int i = decrypted.length - 1;
        while (i >= 0 && decrypted[i] == 0) {
            --i;
        }
        decrypted = Arrays.copyOf(decrypted, i + 1);

        return decrypted;
    }

    public static String[] reverseStrings(final String[] array) {
        // Reverses in place and returns the same array; in an odd-length array the middle element
        // stays where it is.
        for (int i = 0; i < array.length / 2; i++) {
            final String temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }
        return array;
    }

    public static byte[] intToBeBytes(int i) {
        return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(i).array();
    }

    public static byte[] reverseBytes(final byte[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            final byte temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }
        return array;
    }

    public static byte[] aesE(byte[] keyBytes, final byte[] messageBytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        final byte[] message;
        final int blockSize = cipher.getBlockSize();
        if (messageBytes.length % blockSize != 0) {
            // Pads with zeros to the next block boundary: with 16-byte AES blocks, 20 bytes become
            // 32.
            message = Arrays.copyOf(messageBytes, messageBytes.length + (blockSize - messageBytes.length % blockSize));
        } else {
            message = messageBytes;
        }
        return cipher.doFinal(message);
    }

    public static int leBytesToInt(byte[] bytes) {
        // Reads only the first four bytes; fewer than four throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static int beBytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public static long leBytesToLong(byte[] bytes) {
        // Copies into an eight-byte zero buffer so that shorter input is zero-extended: 01 02
        // reads as 0x0201, which is 513. More than eight bytes throws
        // ArrayIndexOutOfBoundsException.
        byte[] b = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < bytes.length; i++) {
            b[i] = bytes[i];
        }
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getLong();
    }

    public static short leBytesToShort(byte[] bytes) {
        // Only the first two bytes of the copy are read, so a single byte 05 gives 5; bytes past
        // the second are ignored, up to the eight that fit.
        byte[] b = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < bytes.length; i++) {
            b[i] = bytes[i];
        }
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getShort();
    }

}

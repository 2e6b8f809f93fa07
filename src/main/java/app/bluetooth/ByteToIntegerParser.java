/*
 * Decodes bytes as UTF-8 decimal text into an Integer, so the bytes of "42" give 42, and decode
 * returns the same value untyped. Text that is not an integer makes parseInt throw
 * NumberFormatException; -1 is returned only when UTF-8 is unsupported.
 */
package app.bluetooth;

import java.io.UnsupportedEncodingException;

public abstract class ByteToIntegerParser implements ValueConverter {
    @SuppressWarnings("WeakerAccess")
    public Integer decodeInt(final byte[] bytes) {
        int val = -1;
        try {
            val = Integer.parseInt(new String(bytes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return val;
    }

    @Override
    public Object decode(final byte[] bytes) {
        return decodeInt(bytes);
    }
}

/*
 * Decodes bytes to the string that HexUtils.toHexString produces, returned typed by decodeString
 * and untyped by decode.
 */
package app.bluetooth;

import encoding.HexUtils;

public abstract class StringByteParser implements ValueConverter {
    @SuppressWarnings("WeakerAccess")
    public String decodeString(final byte[] bytes) {
        return HexUtils.toHexString(bytes);
    }

    @Override
    public Object decode(final byte[] bytes) {
        return decodeString(bytes);
    }
}

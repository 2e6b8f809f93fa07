package app.bluetooth;

/**
 * Implements both a preprocessor function on a byte array.
 * And a encoding operation for output value
 */
@SuppressWarnings("unused")
public interface ValueConverter<T> {
    /**
     * Turns raw bytes into T. encode takes a value and returns nothing.
     */
    T decode(final byte[] bytes);

    void encode(final T value);
}

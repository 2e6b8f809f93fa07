/*
 * A checked exception that carries only a message; its package-private constructor means only this
 * package can create it.
 */
package app.bluetooth;

@SuppressWarnings("unused")
public class BleException extends Exception {
    BleException(final String detailMessage) {
        super(detailMessage);
    }
}

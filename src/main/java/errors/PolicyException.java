/*
 * A checked exception that carries only a message; RequestHandler.getPolicyFile declares it.
 */
package errors;

/**
 * Thrown when no policy file can be given for a connection.
 */
public class PolicyException extends Exception {
    public PolicyException(String message) {
        super(message);
    }
}

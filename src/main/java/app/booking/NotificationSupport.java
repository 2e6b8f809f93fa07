/*
 * Static helpers with no instances. Both read the stored token through TokenStore on every call,
 * so nothing is cached here, and isAvailable tells a caller ahead of time whether getKey will find
 * a token.
 */
package app.booking;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cards reach this device by push notification once it is registered, which stores the
 * notification token. The client key that locks are given comes from that token.
 */
final class NotificationSupport {
    private NotificationSupport() {
    }

    /**
     * Thrown when no notification token is stored yet.
     */
    static final class TokenException extends Exception {
        TokenException(String message) {
            super(message);
        }
    }

    static boolean isAvailable(Context context) {
        // Only a null token counts as missing.
        return TokenStore.getNotificationToken(context) != null;
    }

    /**
     * The SHA-256 digest of the stored notification token.
     */
    static byte[] getKey(Context context) throws TokenException {
        String token = TokenStore.getNotificationToken(context);
        if (token == null) {
            throw new TokenException("No notification token has been stored");
        }
        try {
            // Any token gives a 32-byte key hashed from its UTF-8 bytes, so the same token always
            // gives the same key.
            return MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Rewrapped so callers handle a single checked exception type.
            throw new TokenException(e.getMessage());
        }
    }
}

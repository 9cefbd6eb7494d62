package net.sysaza.utilities;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * One-way salted hashes of passwords, with PBKDF2-HMAC-SHA256. A hash is stored as
 * &lt;iterations&gt;$&lt;Base64 salt&gt;$&lt;Base64 hash&gt; (16 bytes of salt, 32 of hash).
 */
public final class PasswordHash {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * The count is written into each stored form, so changing it affects only new hashes. Old ones
     * are checked with their own count.
     */
    private static final int ITERATIONS = 210_000;
    /**
     * 16 bytes give 24 Base64 characters, and the 256-bit hash gives 44.
     */
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHash() {
    }

    /**
     * @return the stored form of the password, with a new random salt
     */
    public static @NonNull String getSaltedHash(@NonNull String password) {
        final byte[] salt = new byte[SALT_BYTES];
        // A new salt on every call means the same password gives a different stored form each
        // time. Compare only through check, never as text.
        RANDOM.nextBytes(salt);
        final Base64.Encoder base64 = Base64.getEncoder();
        return ITERATIONS + "$" + base64.encodeToString(salt) + "$"
                + base64.encodeToString(hash(password, salt, ITERATIONS));
    }

    /**
     * @return whether the password is the one whose stored form is given
     * @throws IllegalArgumentException when the stored form is not a salted hash
     */
    public static boolean check(@NonNull String password, @NonNull String stored) {
        // "$" is escaped because split takes a regular expression. Base64 never holds "$", so a
        // valid form always has three parts.
        final String[] parts = stored.split("\\$");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a salted password hash");
        }
        final Base64.Decoder base64 = Base64.getDecoder();
        // isEqual takes the same time wherever the bytes differ. Bad Base64, or a count that is
        // not a number, also throws IllegalArgumentException.
        return MessageDigest.isEqual(base64.decode(parts[2]),
                hash(password, base64.decode(parts[1]), Integer.parseInt(parts[0])));
    }

    private static byte[] hash(String password, byte[] salt, int iterations) {
        try {
            // PBEKeySpec takes the key length in bits.
            return SecretKeyFactory.getInstance(ALGORITHM)
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS)).getEncoded();
        } catch (GeneralSecurityException ex) {
            // Made unchecked, so callers need not declare a failure they cannot handle.
            throw new IllegalStateException(ALGORITHM + " is not available", ex);
        }
    }
}

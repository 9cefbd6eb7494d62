package net.sysaza.utilities;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Time-based one-time codes (RFC 6238: HMAC-SHA1, 30 second steps, 6 digits) from a Base32 secret,
 * as authenticator apps and SMS codes use them.
 */
public final class MultiFactorHandler {

    private static final long STEP_MILLIS = 30_000L;

    private MultiFactorHandler() {
    }

    /**
     * @param prior whether the code of the previous step is accepted too
     * @return the code of the current step first, then the next step's, then (with prior) the
     * previous step's
     */
    public static @NonNull List<String> generateCurrentNumber(@NonNull String base32Secret, boolean prior) {
        final byte[] key = new Base32().decode(base32Secret);
        // The step counts 30-second periods since the epoch, e.g. 90,000 ms gives step 3.
        final long step = System.currentTimeMillis() / STEP_MILLIS;
        final List<String> codes = new ArrayList<>(List.of(code(key, step), code(key, step + 1)));
        if (prior) {
            codes.add(code(key, step - 1));
        }
        return codes;
    }

    private static String code(byte[] key, long step) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // The counter is hashed as 8 big-endian bytes.
            final byte[] hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(step).array());
            // The low 4 bits of the last byte pick an offset from 0 to 15. With a 20-byte SHA-1
            // hash, the 4 bytes read always fit.
            final int offset = hash[hash.length - 1] & 0x0f;
            // Clearing the sign bit keeps the value non-negative before the modulo.
            final int binary = ByteBuffer.wrap(hash, offset, Integer.BYTES).getInt() & 0x7fffffff;
            // %06d keeps leading zeros, e.g. 42 gives 000042.
            return String.format("%06d", binary % 1_000_000);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("HmacSHA1 is not available", ex);
        }
    }
}

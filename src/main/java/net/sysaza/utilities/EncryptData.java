package net.sysaza.utilities;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reversible encryption of secret field values (passwords of databases and services, client
 * secrets ...), with AES-GCM under the key of the EncryptionKey setting (Base64 of 16, 24 or 32
 * bytes). An encrypted value is stored as the document
 * {"nw_encrypted": true, "iv": &lt;Base64&gt;, &lt;field name&gt;: &lt;Base64&gt;}, its field's name holding the
 * cipher text (AuthenticationHandler.secretIsEmpty looks for it).
 */
public final class EncryptData {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM needs a fresh IV for every encryption under the same key, since a repeated IV exposes
     * both plaintexts. 12 random bytes are drawn per call.
     */
    private static final int IV_BYTES = 12;
    /**
     * doFinal appends the 16-byte tag to the cipher text and checks it on decryption.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptData() {
    }

    private static SecretKeySpec getKey() {
        // The key is read on every call, so a changed key applies at once; values encrypted under
        // the old key then fail to decrypt.
        final String key = ConfigProperties.getProperty(String.class, "EncryptionKey");
        if (StringUtils.isEmpty(key)) {
            throw new IllegalStateException("The EncryptionKey setting is missing");
        }
        // Bad Base64 fails here with IllegalArgumentException. A key that does not decode to 16,
        // 24 or 32 bytes fails later in cipher.init.
        return new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
    }

    /**
     * @param fieldName the field the value belongs to: the key of the cipher text, named in errors
     * @return the encrypted form of the value
     */
    public static @NonNull Document genEncryptedValue(@NonNull String fieldName, @NonNull String value) {
        try {
            final byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            return new Document("nw_encrypted", true)
                    .append("iv", Base64.getEncoder().encodeToString(iv))
                    .append(fieldName, Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException | RuntimeException ex) {
            // RuntimeException is caught too, so a missing or malformed key setting also surfaces
            // as this error code.
            throw new NwSysUtilRuntimeException(ex, true, NwSysUtilErrorCode.ERROR_GETTING_ENCRYPTED_VALUE,
                    new String[] {fieldName});
        }
    }

    public static @Nullable String getDecryptedValue(@NonNull String fieldName, @Nullable Object value) {
        // The field name doubles as the owner named in errors.
        return getDecryptedValue(fieldName, value, fieldName);
    }

    /**
     * @param fieldName the field the value was encrypted for
     * @param owner what the value belongs to (a table field, a database key ...), named in errors
     * @return the plain text of an encrypted value; a value that is not in encrypted form (plain
     * text, null) is returned as it is
     */
    public static @Nullable String getDecryptedValue(@NonNull String fieldName, @Nullable Object value,
            @Nullable String owner) {
        // Only a document carrying nw_encrypted true is decrypted. Anything else, including a
        // document without the flag, comes back through toString.
        if (!(value instanceof Document) || !((Document) value).getBoolean("nw_encrypted", false)) {
            return value == null ? null : value.toString();
        }
        final Document encrypted = (Document) value;
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(),
                    new GCMParameterSpec(TAG_BITS, Base64.getDecoder().decode(encrypted.getString("iv"))));
            // fieldName must be the name given at encryption, because the cipher text sits under
            // it; another name finds none and fails with the decryption error. A changed key or
            // altered text fails the tag check the same way.
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getString(fieldName))),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw new NwSysUtilRuntimeException(ex, true, NwSysUtilErrorCode.ERROR_GETTING_DECRYPTED_VALUE,
                    new String[] {fieldName, StringUtils.defaultString(owner)});
        }
    }
}

/*
 * Carries an authentication error code and its message arguments to NwSysException; the three
 * constructors differ only in whether a cause and a displayCausedBy flag are added, and each
 * passes them on unchanged.
 */
package net.sysaza.authentication;

import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authentication failure (sign-in, tokens, single sign-on); the message comes from its error code.
 */
public class NwSysAuthenticationException extends NwSysException {

    public NwSysAuthenticationException(@NonNull NwSysAuthenticationErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysAuthenticationException(@NonNull Throwable cause, @NonNull NwSysAuthenticationErrorCode errorCode,
            @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * SecretManager uses this form with true when a secret cannot be read, passing the secret name
     * as the only argument.
     */
    public NwSysAuthenticationException(@NonNull Throwable cause, boolean displayCausedBy,
            @NonNull NwSysAuthenticationErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}

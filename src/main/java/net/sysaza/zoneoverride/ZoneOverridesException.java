/*
 * Runtime exception for the package. It either wraps a checked NwException, keeping its arguments
 * and its error code (or DEFAULT when the code is null), or carries a ZoneOverrideErrorCodes code
 * with its message arguments.
 */
package net.sysaza.zoneoverride;

import java.util.Objects;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionErrorCode;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class ZoneOverridesException extends NwRuntimeException {
    ZoneOverridesException(@NonNull NwException ex) {
        super(ex, Objects.requireNonNullElse(ex.getErrorCode(), NwExceptionErrorCode.DEFAULT), ex.getOriginalArgs());
    }

    ZoneOverridesException(ZoneOverrideErrorCodes code, String... args) {
        super(code, args);
    }

}

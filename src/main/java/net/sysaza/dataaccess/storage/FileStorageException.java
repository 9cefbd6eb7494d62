package net.sysaza.dataaccess.storage;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class defines an exception wrapper thrown by FileStorageService which
 * hides the underlying implementation of the service exception.
 *
 */
@SuppressWarnings("serial")
public final class FileStorageException extends NwRuntimeException {

   /**
    * Carries over the error code and original arguments of the wrapped NwException so callers see
    * the same error.
    */
   FileStorageException(final @NonNull NwException ex) {
      super(ex, true, ex.getErrorCode(), ex.getOriginalArgs());
   }

   FileStorageException(final Throwable cause, final ErrorCodeBase errorCode, final @Nullable String... args) {
      super(cause, true, errorCode, args);
   }

   FileStorageException(final ErrorCodeBase errorCode, final @Nullable String... args) {
      super(errorCode, args);
   }

}

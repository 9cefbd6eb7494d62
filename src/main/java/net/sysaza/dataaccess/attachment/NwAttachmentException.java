/*
 * Unchecked exception for attachment failures, wrapping a checked NwException or carrying an error
 * code with arguments; only this package can construct it.
 */
package net.sysaza.dataaccess.attachment;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class NwAttachmentException extends NwRuntimeException {

  NwAttachmentException(@NonNull NwException ex) {
    super(ex);
  }

  NwAttachmentException(ErrorCodeBase errorCode, @Nullable String... args) {
    super(errorCode, args);
  }
}

/*
 * Unchecked exception built from a logic block execution error code and message arguments, with no
 * underlying cause attached.
 */
package net.sysaza.dataaccess.logicblocks.assetusage;

import net.sysaza.logicblocks.LogicBlockExecutionErrorCode;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwAssetUsageRuntimeException extends NwRuntimeException {

  public NwAssetUsageRuntimeException(@NonNull LogicBlockExecutionErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

}

package net.sysaza.customization.validations;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.utils.CustomizationInfo;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This object is used for any metadata changes which do not require validation
 * */
public final class CustomizationNoOpValidation implements CustomizationObjectValidation {
  /**
   * Accepts every change. Input is only required to be non-null, and nothing is changed.
   */
  @Override
  public void validate(@NonNull final NwContext nwCtx, @NonNull final CustomizationDelta delta,
                       @NonNull final CustomizationInfo info) throws NwException {}
}

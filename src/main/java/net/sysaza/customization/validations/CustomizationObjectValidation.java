package net.sysaza.customization.validations;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.utils.CustomizationInfo;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Each metadata type uses its own implementation. An implementation may rewrite info, for example
 * by replacing its custom object, as well as throw.
 */
public interface CustomizationObjectValidation {
  /**
   * This method handles validating a customization object's properties.
   * An exception is thrown if the customization is invalid
  */
  void validate(@NonNull NwContext nwCtx, @NonNull CustomizationDelta delta,
                @NonNull CustomizationInfo info) throws NwException;
}

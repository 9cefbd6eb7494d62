package net.sysaza.customization.validations.applications;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.utils.CustomizationInfo;
import net.sysaza.customization.validations.CustomizationObjectValidation;
import net.sysaza.metadata.listlookups.ApplicationStyle;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Custom pages have to start with the nameSpace, custom rows must not be base
 * rows, and custom rows on custom pages have to be placed separately.
 */
public final class CustomizationApplicationValidationImpl implements
    CustomizationObjectValidation
{

  /**
   * Reads the application style from the base object, not the customized one, so the card checks
   * follow the base application's style.
   */
  @Override
  public void validate(@NonNull final NwContext nwCtx,
      @NonNull final CustomizationDelta inDelta, @NonNull final CustomizationInfo inCustomObject)
      throws NwSysException
  {
    final String nameSpace = nwCtx.getNameSpace();
    final ApplicationStyle style = ApplicationStyle
        .fromString(inCustomObject.getBase().getString("ApplicationStyle"));
    final Document customObject = inCustomObject.getCustomObject();
    new CustomizedApplicationValidator().setCustomApp(customObject)
        .setNameSpace(nameSpace).setDelta(inDelta).setStyle(style).validate();
  }
}

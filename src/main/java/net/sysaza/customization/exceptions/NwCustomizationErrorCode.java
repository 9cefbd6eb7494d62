package net.sysaza.customization.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;

/**
 * Common interface for all customization error codes
 */
public interface NwCustomizationErrorCode extends ErrorCodeBase {

}
